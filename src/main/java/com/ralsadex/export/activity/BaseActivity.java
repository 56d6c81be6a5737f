/*
 * Base class for the app's screens. Each instance adds itself to the application's activity list
 * in onCreate and removes itself in onDestroy. It opens the ORMLite database helper only when
 * asked and releases it in onDestroy. If the device map is not loaded yet it starts
 * LoadingActivity. While the screen is resumed it listens for storage broadcasts and shows a
 * dialog that cannot be cancelled when the temp path is on the sdcard and that storage goes away.
 * Subclasses call startTCLReceiver and stopTCLReceiver as a pair, and override the four empty
 * hooks to react to UDP and XMPP device and message broadcasts.
 */
package com.ralsadex.export.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.db.data.dao.DatabaseHelper;

public class BaseActivity extends Activity {

	/**
	 * Volatile, so a helper set by getHelper is visible to other threads; null means no helper has
	 * been taken from OpenHelperManager yet.
	 */
	private volatile DatabaseHelper mHelper;
	protected BaseApplication mApplication;
	private BroadcastReceiver mReceiver = new BaseReceiver();
	private TCLReceiver mTCLReceiver = new TCLReceiver();
	
	/**
	 * Obtains the helper on the first call only, so each activity takes at most one helper, and
	 * onDestroy releases exactly that one.
	 */
	public DatabaseHelper getHelper() {
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mHelper;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication=(BaseApplication) getApplication();
		mApplication.mActivityList.add(this);
		
		// A null device map means the data is not loaded yet; LoadingActivity is started on top,
		// and this activity is not finished.
		if (BaseApplication.mMapManageDevice == null) {
			Intent intent=new Intent(BaseActivity.this,LoadingActivity.class);
			startActivity(intent);
		}
	}
	
	protected void back() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (mHelper != null) {
	        OpenHelperManager.releaseHelper();
	        mHelper = null;
	    }
	    
	    mApplication.mActivityList.remove(this);
	}
	
	@Override
	protected void onResume() {
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// screen is in the foreground; the two calls must stay paired, or unregisterReceiver
		// throws.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	private class BaseReceiver extends BroadcastReceiver {
		/**
		 * Null while no warning is showing; it is checked before building a dialog, so repeated
		 * unmount events never stack a second dialog.
		 */
		private AlertDialog mDialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			//当boot为sdcard，并且sdcard被卸载后之前的应用资源不删除时，报错
			if (Settings.TEMP_PATH.contains("sdcard")) {
				// Every other action in the filter (unmounted, eject, removed, shared, bad
				// removal) is treated as the storage going away.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
				} else {
					if (mDialog == null) {
						mDialog = new AlertDialog.Builder(BaseActivity.this)
								.setTitle(R.string.app_name)
								.setMessage(R.string.warn_sdcard_miss)
								.setCancelable(false)
								.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Exit is the only button and the dialog cannot be
										// cancelled, so the user either remounts the storage or
										// quits the whole application.
										mApplication.finish();
									}
								}).show();
					}
				}
			}
		}
		
	}
	
	private class TCLReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Sends each action to its overridable hook; actions in the filter without a branch
			// here, such as the ping and timeout ones, are only logged.
			String action = intent.getAction();
			Log.i("_broadlink", "Action:" + action);
			if (action.equals("com.ralsadex.udp.UDP_DEVICE_CHANGED")) { 			// 有UDP设备更新设备状态
				String mac = intent.getStringExtra("DEVICE_ID");
				onUDPDeviceChanged(mac);
			} else if (action.equals("com.ralsadex.udp.UDP_NOTIFY_RECEIVER")) { 	// 有UDP消息返回
				String message = intent.getStringExtra("Message");
				onUDPNotifyReceiver(message);
			} else if (action.equals("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED")) { 	// 有Xmpp设备返回
				String device = intent.getStringExtra("DEVICE_ID");
				onXmppDeviceChanged(device);
			} else if (action.equals("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER")) { 	// 有Xmpp消息返回
				String mac = intent.getStringExtra("DEVICE_ID");
				String message = intent.getStringExtra("Message");
				onXmppNotifyReceiver(message);
			} else if (action.equals("com.ralsadex.xmpp.XMPP_ERROR_CLOSED")) { 	// Xmpp异常断开
				
			} else if (action.equals("reconnectionSuccessful")) {
				Log.i("_broadlink", "重新登录成功");
			}
		}
	}

	/**
	 * The default hooks do nothing; they run on the main thread with the extra read from the
	 * broadcast, which is null if the sender left it out.
	 */
	protected void onUDPDeviceChanged(String mac) { 
		
	}
	
	protected void onUDPNotifyReceiver(String message) { 
		
	}
	
	protected void onXmppDeviceChanged(String mac) { 
		
	}

	protected void onXmppNotifyReceiver(String message) {
		
	}
	
	/**
	 * A subclass that calls this must call stopTCLReceiver exactly once before the activity is
	 * destroyed.
	 */
	protected void startTCLReceiver() {
		IntentFilter filter = new IntentFilter("com.ralsadex.udp.UDP_DEVICE_CHANGED");
		filter.addAction("com.ralsadex.udp.UDP_NOTIFY_RECEIVER");
		filter.addAction("com.ralsadex.udp.UDP_PING_MESSAGE");
		filter.addAction("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
		filter.addAction("com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT");
		filter.addAction("com.ralsadex.xmpp.XMPP_ERROR_CLOSED");
		filter.addAction("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER");
		filter.addAction("com.ralsadex.XMPP_UDP_TIMEOUT");
		registerReceiver(mTCLReceiver, filter);
		Log.i("_broadlink", "startTCLReceiver");
	}
	
	protected void stopTCLReceiver() {
		unregisterReceiver(mTCLReceiver);
		Log.i("_broadlink", "stopTCLReceiver");
	}
	
}
