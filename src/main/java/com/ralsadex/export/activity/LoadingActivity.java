/*
 * Runs the app's start-up once, in a fixed order on the UI thread, and then hands over to the
 * first real screen. Settings, the network unit and the database come first, because the device
 * maps are read from the database. The refresh thread, which writes those maps, starts only after
 * both are published. A database that cannot be read stops start-up with an IllegalStateException.
 * LAN listening and discovery start after the context is handed to CommFac.
 */
package com.ralsadex.export.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.account.AccountManager;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.db.data.TclOwnDevice;
import com.ralsadex.export.net.NetUnit;
import com.ralsadex.export.preference.SettingsPreference;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher. It starts the app's parts (settings, database, device network, device lists,
 * refresh thread, LAN discovery, cloud login), then opens activation when no company is stored
 * yet, else the device list. It is no BaseActivity, whose check would start it again.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_layout);
		// The image is only set when that file exists; otherwise the view keeps what the layout
		// gives it.
		File oem = new File(Settings.COMPANY_INFO, "loading_640x960.png");
		if (oem.exists()) {
			((ImageView) findViewById(R.id.v_oem)).setImageBitmap(BitmapFactory.decodeFile(oem.getPath()));
		}

		BaseApplication application = (BaseApplication) getApplication();
		BaseApplication.mSettingPreference = new SettingsPreference(this);
		BaseApplication.mNetUnit = new NetUnit();
		application.initDataBaseDao();
		application.initBLNetWork();
		boolean activated = false;
		try {
			// Both maps are written by the refresh thread and the UI.
			ConcurrentHashMap<String, ManageDevice> manageDevices = new ConcurrentHashMap<String, ManageDevice>();
			for (ManageDevice device : BaseApplication.mDatabaseHelper.getManageDeviceDao().queryAllDevices()) {
				manageDevices.put(device.getDeviceMac(), device);
			}
			ConcurrentHashMap<String, TclOwnDevice> tclDevices = new ConcurrentHashMap<String, TclOwnDevice>();
			for (TclOwnDevice device : BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().queryForAll()) {
				tclDevices.put(device.getDeviceId(), device);
			}
			// Both maps are filled completely before they are published to the static fields, so
			// no reader ever sees a half-loaded map.
			BaseApplication.mMapTclOwnDevice = tclDevices;
			BaseApplication.mMapManageDevice = manageDevices;
			// Activation depends only on whether any company info row exists; for example, an
			// empty table opens the QR scan screen.
			activated = BaseApplication.mDatabaseHelper.getCompanyInfoDao().countOf() > 0;
		} catch (Exception e) {
			throw new IllegalStateException("database not readable", e);
		}
		// Started only after both maps are set.
		application.startRefreshDevice();

		// The application context is stored, not the activity, so the static field does not keep
		// this short-lived activity alive.
		CommFac.app = getApplicationContext();
		UdpComm.getInstance().doListenerDeviceBroadcast();
		UdpComm.getInstance().doFindDeviceBroadcast();
		AccountManager.autoLogin(this);

		startActivity(new Intent(this, activated ? DeviceListActivity.class : StartScanQrActivity.class));
		// Finishing removes the launcher from the back stack, so back from the next screen leaves
		// the app instead of returning here.
		finish();
	}
}
