/*
 * Merges three device sources into one list for the adapter: first the managed devices of the
 * device network, then the TCL devices found on the LAN and in the cloud, then the stored TCL
 * devices that neither reported. A device seen both on the LAN and in the cloud is listed once, as
 * its LAN object, because every id already listed goes into a set that later sources check. The
 * refresh runs only while the screen is resumed: onResume starts the TCL receiver and the
 * self-posting runnable, and onPause removes both.
 */
package com.ralsadex.export.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.adapter.DeviceAdapter;
import com.ralsadex.export.db.data.TclOwnDevice;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppDevice;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home screen: the device network's devices, the TCL devices on the LAN and in the cloud, and
 * the stored TCL devices that are offline. It refreshes every few seconds, since the refresh
 * thread adopts devices without telling the UI, and whenever a TCL device changes.
 */
public class DeviceListActivity extends BaseActivity {
	/**
	 * Milliseconds between list rebuilds while the screen is resumed.
	 */
	private static final long REFRESH_INTERVAL = 3000;
	private DeviceAdapter mDeviceAdapter;
	private Handler mHandler = new Handler();
	/**
	 * Rebuilds the list and then posts itself again, so one call to run starts a loop that only
	 * removeCallbacks ends.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			freshDeviceList();
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_layout);
		mDeviceAdapter = new DeviceAdapter(this);
		((ListView) findViewById(R.id.lv_device_list)).setAdapter(mDeviceAdapter);
		findViewById(R.id.btn_add_device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceListActivity.this, ConfigDeviceActivity.class));
			}
		});
		findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceListActivity.this, AboutActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTCLReceiver();
		// Runs the first rebuild at once, on the UI thread, instead of after one interval.
		mRefreshRunnable.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending runnable ends the loop; otherwise the list would keep rebuilding
		// every 3 s while the screen is paused.
		mHandler.removeCallbacks(mRefreshRunnable);
		stopTCLReceiver();
	}

	@Override
	protected void onUDPDeviceChanged(String mac) {
		freshDeviceList();
	}

	@Override
	protected void onXmppDeviceChanged(String mac) {
		freshDeviceList();
	}

	private void freshDeviceList() {
		// The map is set by the launcher; until then there is nothing to show.
		if (BaseApplication.mMapManageDevice == null) {
			return;
		}
		// The values are copied into a new list, so writes to the map made during the rebuild do
		// not change this list.
		List<Object> list = new ArrayList<Object>(BaseApplication.mMapManageDevice.values());
		Set<String> online = new HashSet<String>();
		for (UDPDevice device : UdpComm.getInstance().getDevices().values()) {
			online.add(recordTCLDevice(device));
			list.add(device);
		}
		for (XmppDevice device : XmppComm.getInstance().getDevices(this).values()) {
			// A cloud device is matched by its converted id; for example, a device already listed
			// from the LAN has its stored id in online and is skipped here.
			if (!online.contains(TclOwnDevice.transId(device.getDeviceId()))) {
				online.add(recordTCLDevice(device));
				list.add(device);
			}
		}
		// Stored devices whose id neither source put into online are still listed, as the offline
		// entries.
		for (TclOwnDevice device : BaseApplication.mMapTclOwnDevice.values()) {
			if (!online.contains(device.getDeviceId())) {
				list.add(device);
			}
		}
		mDeviceAdapter.freshDevice(list);
	}

	/**
	 * Stores a TCL device that is shown, for the adapter's rename and lock; gives its stored id.
	 */
	private String recordTCLDevice(TCLDevice device) {
		// The in-memory map is updated before the database, so a failed database write is only
		// logged: the device still shows, and its id still counts as online in freshDeviceList.
		TclOwnDevice ownDevice = TclOwnDevice.parseFromUDPDevice(device);
		BaseApplication.mMapTclOwnDevice.put(ownDevice.getDeviceId(), ownDevice);
		try {
			BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().createOrUpdate(ownDevice);
		} catch (Exception e) {
			Log.e("_broadlink", "TCL device not stored", e);
		}
		return ownDevice.getDeviceId();
	}
}
