/*
 * Sends a device the home Wi-Fi name and password. On submit it saves the password under the SSID,
 * then starts two setup paths at once: a request through the app's network unit, and a one-key
 * setup through RouterSet on a worker thread. The first path to report success waits three
 * seconds, cancels both paths, shows a toast and closes the screen. A failure on either path shows
 * an error if setup is still running, then cancels both. mInConfig decides whether back cancels
 * the running setup or leaves the screen, and onResume fills the fields from the current Wi-Fi
 * network and its saved password.
 */
package com.ralsadex.export.activity;

import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralsadex.cloudhome.wifi.RouterSet;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.net.AsyncTaskCallBack;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.view.OnSingleClickListener;

public class ConfigDeviceActivity extends TitleDeviceActivity {
	private LinearLayout mConfigStartLayout;
	private FrameLayout mConfigingLayout;
	private EditText mSsidValue;
	private EditText mPassWord;
	private CheckBox mShowPassword;
	private Button mSubmitButton;
	/**
	 * Maps each SSID to the last password submitted for it; checkWifi reads it to fill the form.
	 */
	private SharedPreferences mWifiSharedPreferences;
	private RouterSet mRouterSet;
	/**
	 * True from submit until cancelConfig; back() and onConfigFailed read it.
	 */
	private boolean mInConfig = false;
	/**
	 * Set by the first success, so that the other path's success does not end the session again.
	 */
	private boolean mConfigSucceeded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_device_layout);
		setTitle(R.string.add_device);
		
		mWifiSharedPreferences = getSharedPreferences("shared_wifi", MODE_PRIVATE);
		findView();
		init();
		initView();
	}
	
	private void findView() {
		mConfigingLayout = (FrameLayout)findViewById(R.id.config_layout);
		mConfigStartLayout = (LinearLayout)findViewById(R.id.config_start_layout);
		mSsidValue = (EditText)findViewById(R.id.ssid);
		mPassWord = (EditText)findViewById(R.id.password);
		mShowPassword = (CheckBox)findViewById(R.id.pass_show);
		mSubmitButton = (Button)findViewById(R.id.btn_start);
	}
	
	private void init() {
		mRouterSet = new RouterSet();
		
	}
	
	private void initView() {
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPassWord.setSelection(mPassWord.getText().length());
				} else {
					mPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					mPassWord.setSelection(mPassWord.getText().length());
				}
			}
		});
		mSubmitButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Hides the form and shows the progress layout before either setup path starts.
				mInConfig = true;
				mConfigingLayout.setVisibility(View.VISIBLE);
				mConfigStartLayout.setVisibility(View.GONE);
				mSubmitButton.setVisibility(View.GONE);
				startConfig();
			}
		});
		
		setBackVisible();
	}
	
	private void startConfig() {
    	SharedPreferences.Editor editor = mWifiSharedPreferences.edit();
		// Stored before setup begins, so the password is kept even if setup fails; submitting the
		// same SSID again overwrites it.
		editor.putString(mSsidValue.getText().toString(), mPassWord.getText().toString());
		editor.commit();
		
		// First path: the current Wi-Fi gateway is sent with the credentials, and the callback
		// treats a result code of 0 as success and anything else as failure.
		BaseApplication.mNetUnit.sendData(BLNetworkParser.easyConfig(mSsidValue.getText().toString(), mPassWord.getText().toString(), getGateway()), new AsyncTaskCallBack() {
			
			@Override
			public void onPreExecute() {
				
			}
			
			@Override
			public void onPostExecute(String returnMSG) {
				// The screen may have closed while the request ran; in that case nothing is shown.
				if (isFinishing()) {
					return;
				}
				int code = BLNetworkParser.getResultCode(returnMSG);
				if (code == 0) {
					onConfigSuccess();
				} else {
					onConfigFailed();
				}
			}
		});
		
		// Second path, on its own thread, because doOnkeyConfig returns its result only when the
		// setup is done.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String pwd = mPassWord.getText().toString();
					int result = mRouterSet.doOnkeyConfig(ConfigDeviceActivity.this, mSsidValue.getText().toString(),pwd);
					if (isFinishing()) {
						return;
					}
					
					// A result of 1 means success; onConfigSuccess is called straight from this
					// thread because it is synchronized and posts its view work, while failure is
					// posted since onConfigFailed touches views.
					if (result == 1) {
						onConfigSuccess();
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onConfigFailed();
							}
						});
					}
				} catch (Exception e) {
					// An exception here is only printed, and the screen stays in the configuring
					// state until the other path answers or the user presses back.
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	@Override
	public void back() {
		// While setup runs, back only cancels and returns to the form; a second back leaves the
		// screen.
		if (mInConfig) {
			cancelConfig();
		} else {
			super.back();
		}
	}
	
	private void cancelConfig() {
		mInConfig = false;
		// The cancel request's reply is ignored, and the views are reset at once without waiting
		// for it.
		BaseApplication.mNetUnit.sendData(BLNetworkParser.cancelConfig(), new AsyncTaskCallBack() {
			
			@Override
			public void onPreExecute() {
				
			}
			
			@Override
			public void onPostExecute(String returnMSG) {
				
			}
		});
		mRouterSet.cancelOnkeyConfig();
		mConfigingLayout.setVisibility(View.GONE);
		mSubmitButton.setVisibility(View.VISIBLE);
		mConfigStartLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Synchronized because the network callback and the worker thread can both report success; the
	 * flag lets only the first through and is never reset, since this screen closes after success.
	 */
	private synchronized void onConfigSuccess() {
		if (mConfigSucceeded) {
			return;
		}
		mConfigSucceeded = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// A separate thread does the three-second wait, so neither the reporting path
					// nor the UI thread is blocked.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// cancelConfig stops the other path and clears mInConfig, so back() below
						// leaves the screen instead of only cancelling.
						cancelConfig();
						CommonUnit.toastShow(ConfigDeviceActivity.this, R.string.config_success);
						mInConfig = false;
						back();
					}
				});
				
			}
		}).start();
	}
	
	private void onConfigFailed() {
		// The toast shows only while setup is active, and cancelConfig clears mInConfig, so when
		// both paths fail only the first failure shows it.
		if (mInConfig) {
			CommonUnit.toastShow(this, R.string.config_fail);
		}
		cancelConfig();
	}
	
	public void checkWifi() {
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		
		String ssid = "";
		try {
			WifiInfo info = wifi.getConnectionInfo();
			// If the SSID string appears as-is in the connection info text it is kept; otherwise
			// every double quote is removed, so "\"Home\"" becomes "Home".
			String CurInfoStr = info.toString()+ "";
			String CurSsidStr = info.getSSID().toString() + "";
			if (CurInfoStr.contains(CurSsidStr)) { // SSID is used as reported
			} else {// strip the quote marks around the SSID
				CurSsidStr = CurSsidStr.replaceAll("\"",
						"")+ "";
			}
	
			// Any exception, such as a missing Wi-Fi service, leaves ssid empty, and then nothing
			// is filled in.
			ssid = CurSsidStr;
		} catch (Exception e) {
		}
		
		if (CommonUnit.isWifiConnect(this) && !TextUtils.isEmpty(ssid)) {
			mSsidValue.setText(ssid);
			// When no password was saved for this SSID, null is passed, which leaves the field
			// empty.
			mPassWord.setText(mWifiSharedPreferences.getString(ssid, null));
		}
	}
	
	private String getGateway() {
		WifiManager wm = 
	    (WifiManager)getSystemService(WIFI_SERVICE);
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		// The gateway holds the IPv4 address with its first octet in the lowest byte, so the bytes
		// are read from low to high: 0x0101A8C0 gives 192.168.1.1. Widening to long keeps the
		// sign, but each & 0xff keeps only one byte.
		long ip = dhcpInfo.gateway;
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf( (int)(ip & 0xff)));
		sb.append('.');
		sb.append( String.valueOf((int)((ip >> 8) & 0xff)) );
		sb.append('.');
		sb.append( String.valueOf((int)((ip >> 16) & 0xff)) );
		sb.append('.');
		sb.append( String.valueOf((int)((ip >> 24) & 0xff)) );
		return sb.toString();
	}
	
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// A touch that no view handled hides the keyboard on ACTION_DOWN, and the event still goes
		// on to the default handler.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeInputMethod();
		}
		
		return super.onTouchEvent(event);
	};
	
	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Nothing is hidden when no view has focus or the focused view has no window.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a network change made while the screen was hidden shows up when
		// it returns; when Wi-Fi is connected it overwrites anything typed before.
		checkWifi();
	}
}
