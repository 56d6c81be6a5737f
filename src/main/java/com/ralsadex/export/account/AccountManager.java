/*
 * Keeps the logged-in user name in a static field and runs an XMPP auto-login on a background
 * thread. The first run registers a generated account, and every run then logs in. A successful
 * login saves the credentials in the settings preferences and sends one bind request covering
 * every device the UDP layer knows. isLogin and getLoginUserName read only the name that a
 * successful login sets, so both report no user until that thread has finished.
 */
package com.ralsadex.export.account;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountManager {
	/**
	 * Static, so one value is shared by the whole process; it is null until a login returns 1 and
	 * is never cleared here.
	 */
	private static String mUserName;

	public static String getLoginUserName() {
		return mUserName;
	}
	
	public static boolean isLogin() {
		return !TextUtils.isEmpty(mUserName);
	}
	
	/**
	 * Runs on a new thread so the network calls stay off the caller's thread. On the first run
	 * (auto-regist flag false) it registers an account named after the Wi-Fi MAC address, or after
	 * the phone's id where the system reports the same dummy MAC on every phone. Later runs reuse
	 * the saved credentials.
	 */
	public static void autoLogin(final Context context) {
		new Thread() {
			public void run() {
				String username = null;
				String password = null;
				if (!BaseApplication.mSettingPreference.isAutoRegist()) {
					// 获取mac地址做为账号注册
					try {
						WifiManager wifiMg = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiinfo = wifiMg == null ? null : wifiMg.getConnectionInfo();
						if (wifiinfo != null && !TextUtils.isEmpty(wifiinfo.getMacAddress())) {
							// Colons are stripped and letters lowercased, so a six-byte MAC
							// becomes a 12-character lowercase hex name.
							username = wifiinfo.getMacAddress().replace(":", "").toLowerCase();
						}
						if ("020000000000".equals(username)) {
							username = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// With no usable name the thread ends without registering or logging in, and
					// the auto-regist flag stays false, so the next call tries again.
					if (TextUtils.isEmpty(username)) {
						return;
					}
					
					password = "<PASSWORD_PLACEHOLDER>";
					// The registration result is only logged; login below is attempted whatever it
					// returned.
					int result = XmppComm.getInstance().regist(context, username, password, "auto@vendor.example", "00000000000", "isAutoRegist");
					Log.d("_broadlink", "regist:" + result);
				} else {
					username = BaseApplication.mSettingPreference.getAutoUsername();
					password = BaseApplication.mSettingPreference.getAutoPassword();
				}
				
				// 注册完毕后开始登录
				int result = XmppComm.getInstance().login(context, username, password);
				Log.d("_broadlink", "login:" + result);
				
				// Only a result of 1 counts as success, and only then are the flag and credentials
				// saved, so a failed first run registers again on the next call.
				if (result == 1) {
					mUserName = username;
					BaseApplication.mSettingPreference.setAutoRegist(true);
					BaseApplication.mSettingPreference.setAutoUsername(username);
					BaseApplication.mSettingPreference.setAutoPassword(password);
					
					// Copies the map's values into a list, because the bind message takes a list.
					List<UDPDevice> listDevice = new ArrayList<UDPDevice>();
					Map<String, UDPDevice> mapDevice = UdpComm.getInstance().getDevices();
					for (String key : mapDevice.keySet()) {
						listDevice.add(mapDevice.get(key));
					}
					
					// The bind request is sent only when at least one device is known and the user
					// name has just been set.
					if (listDevice.size() != 0 
							&& isLogin() 
							&& listDevice != null 
							&& listDevice.size() != 0) {
						XmppComm.getInstance().sendMessageForResult(TclDeviceSendTool.bindDevice(AccountManager.getLoginUserName(), listDevice), null);
					}
					
				}
				
			}
		}.start();
	}
}
