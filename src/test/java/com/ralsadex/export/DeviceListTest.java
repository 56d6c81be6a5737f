package com.ralsadex.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.cloudhome.wifi.RouterSet;
import com.ralsadex.export.activity.AboutActivity;
import com.ralsadex.export.activity.ConfigDeviceActivity;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.export.common.FileUtils;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Covers the device list and the screens reached from it: rows with their name, lock icon and
 * state, renaming, locking, deleting after a left fling, taking over a name changed on the LAN,
 * adding a device by Wi-Fi configuration, and the about screen. Each list test stores a
 * CompanyInfo and the given ManageDevice rows before opening DeviceListActivity, so the list
 * starts from the database. Devices the simulated LAN reports appear later, so tests poll for rows
 * or map entries. Outcomes are read from the views, from the ManageDevice DAO and from
 * BaseApplication.mMapManageDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends TestSupport {
	private static final String LIVING_ROOM = "02:00:a0:10:00:01";
	private static final String OFFICE = "02:00:a0:10:00:03";

	/** Starts the app as after activation, with the given devices stored; gives the list. */
	private ListView startList(ManageDevice... stored) throws Exception {
		// launch runs once before the rows are written and again for the list's intent; create,
		// not createOrUpdate, so a repeated mac fails here.
		launch();
		BaseApplication.mDatabaseHelper.getCompanyInfoDao().create(new CompanyInfo());
		for (ManageDevice device : stored) {
			BaseApplication.mDatabaseHelper.getManageDeviceDao().create(device);
		}
		DeviceListActivity activity = open(DeviceListActivity.class, launch());
		return (ListView) activity.findViewById(R.id.lv_device_list);
	}

	/**
	 * Every device built here is a split unit of type 20014 with the given lock flag.
	 */
	private static ManageDevice device(String mac, String name, int lock) {
		ManageDevice device = new ManageDevice();
		device.setDeviceMac(mac);
		device.setDeviceName(name);
		device.setDeviceLock(lock);
		device.setDeviceType((short) 20014);
		return device;
	}

	/**
	 * A row for a device that is not stored appears only once the app has taken it over from the
	 * LAN, so the wait allows up to 10 seconds.
	 */
	private void awaitRow(final ListView list, final String name) throws Exception {
		await("row " + name, new Callable<Boolean>() {
			public Boolean call() {
				return row(list, name) != null;
			}
		}, 10000);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowNameLockAndState() throws Exception {
		// The stored name _tcl/default/name_ is listed as device_default_name, with new_off_remote
		// and the locked icon; "Gone" shows new_off_line and is unlocked.
		ListView list = startList(device(OFFICE, "_tcl/default/name_", 1), device("02:00:a0:99:99:99", "Gone", 0));
		View remote = row(list, string(R.string.device_default_name));
		assertEquals(string(R.string.new_off_remote), text(remote, R.id.tv_state));
		assertEquals(R.drawable.device_lock,
				shadowOf(((ImageView) remote.findViewById(R.id.iv_lock)).getDrawable()).getCreatedFromResId());
		View gone = row(list, "Gone");
		assertEquals(string(R.string.new_off_line), text(gone, R.id.tv_state));
		assertEquals(R.drawable.device_unlock,
				shadowOf(((ImageView) gone.findViewById(R.id.iv_lock)).getDrawable()).getCreatedFromResId());
		// Living room is never stored; it appears later, taken over from the LAN, as
		// new_off_local.
		awaitRow(list, "Living room");
		assertEquals(string(R.string.new_off_local), text(row(list, "Living room"), R.id.tv_state));
	}

	@Test
	public void nameChangedOnTheLanIsTakenOver() throws Exception {
		// The list starts empty; the test waits until Living room is taken over into the map.
		startList();
		await("adoption", new Callable<Boolean>() {
			public Boolean call() {
				return BaseApplication.mMapManageDevice.containsKey(LIVING_ROOM);
			}
		}, 10000);
		// Another phone renames the device on the LAN.
		BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.updateDevice(LIVING_ROOM, "Lounge", 0));
		// The rename is sent straight to the network, and the app must copy it into both the
		// database and the map.
		await("new name", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Lounge".equals(BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId(LIVING_ROOM).getDeviceName());
			}
		}, 10000);
		assertEquals("Lounge", BaseApplication.mMapManageDevice.get(LIVING_ROOM).getDeviceName());
	}

	@Test
	public void renameStoresTheNameOrToastsTheError() throws Exception {
		ListView list = startList(device(OFFICE, "Office AC", 0), device("02:00:a0:99:99:99", "Gone", 0));
		// A successful rename toasts edit_success and updates both the stored record and the row;
		// the row is then found under its new name.
		rename(list, "Office AC", "Office");
		awaitToast(string(R.string.edit_success), 5000);
		assertEquals("Office", BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId(OFFICE).getDeviceName());
		assertEquals("Office", text(row(list, "Office"), R.id.tv_name));

		// The device network does not know this device.
		rename(list, "Gone", "Attic");
		awaitToast(string(R.string.err_not_exist), 5000);
		// The failed rename leaves the stored name as it was.
		assertEquals("Gone", BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId("02:00:a0:99:99:99").getDeviceName());
	}

	@Test
	public void lockTogglesTheDeviceLock() throws Exception {
		ListView list = startList(device(OFFICE, "Office AC", 0));
		// Each click on the lock icon flips the stored lock, 0 to 1 and back to 0.
		row(list, "Office AC").findViewById(R.id.iv_lock).performClick();
		await("locked", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId(OFFICE).getDeviceLock() == 1;
			}
		}, 5000);
		row(list, "Office AC").findViewById(R.id.iv_lock).performClick();
		await("unlocked", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId(OFFICE).getDeviceLock() == 0;
			}
		}, 5000);
	}

	@Test
	public void flingLeftThenDeleteRemovesTheDevice() throws Exception {
		final ListView list = startList(device(OFFICE, "Office AC", 0));
		View row = row(list, "Office AC");
		assertEquals(View.GONE, row.findViewById(R.id.btn_delete).getVisibility());
		// A -300 movement flings the row left and shows the delete button, which is gone until
		// then.
		touch(row.findViewById(R.id.layout_normal), -300);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_delete).getVisibility());
		row.findViewById(R.id.btn_delete).performClick();
		await("row removed", new Callable<Boolean>() {
			public Boolean call() {
				return row(list, "Office AC") == null;
			}
		}, 5000);
		// Delete removes the row, the map entry and the database record.
		assertNull(BaseApplication.mMapManageDevice.get(OFFICE));
		assertNull(BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId(OFFICE));
	}

	@Test
	public void addDeviceJoinsTheWaitingDeviceOnce() throws Exception {
		// The device takes the credentials through routerset first; then both paths succeed.
		System.setProperty("blnetwork.easyconfig.join", "3000");
		try {
			addDevice();
		} finally {
			// Cleared in finally, so the join delay does not reach later tests even when addDevice
			// fails.
			System.clearProperty("blnetwork.easyconfig.join");
		}
	}

	private void addDevice() throws Exception {
		startList();
		final ConfigDeviceActivity config = open(ConfigDeviceActivity.class, null);
		// The SSID field is filled in from the phone's current network; pass_show switches the
		// password field to plain text.
		String ssid = ((EditText) config.findViewById(R.id.ssid)).getText().toString();
		assertTrue(ssid, ssid.contains("HomeNet"));
		EditText password = (EditText) config.findViewById(R.id.password);
		password.setText("secret");
		config.findViewById(R.id.pass_show).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
		config.findViewById(R.id.btn_start).performClick();
		// Configuration takes up to 15 seconds, then toasts config_success and finishes the
		// screen.
		awaitToast(string(R.string.config_success), 15000);
		assertTrue(config.isFinishing());
		// After waiting in case the second path toasts too, the count of 1 proves only one success
		// toast was shown.
		Thread.sleep(1500);
		awaitToast(string(R.string.config_success), 100);
		assertEquals(1, ShadowToast.shownToastCount());
		// The joined device, New dryer, is now in the network's device list.
		assertTrue(BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.listUpdateDevice()).contains("New dryer"));
		// The password is remembered for the network.
		assertEquals("secret", open(ConfigDeviceActivity.class, null).getSharedPreferences("shared_wifi", 0).getString(ssid, null));
	}

	@Test
	public void oneKeyConfigHearsTheDeviceAtThePhonesAddress() throws Exception {
		// doOnkeyConfig blocks, so it runs on its own thread with a 10 second limit; the result 1
		// means the device was heard; cancelOnkeyConfig in finally stops it on a timeout or
		// failure.
		launch();
		final RouterSet routerSet = new RouterSet();
		FutureTask<Integer> config = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() {
				return routerSet.doOnkeyConfig(RuntimeEnvironment.getApplication(), "HomeNet", "secret");
			}
		});
		new Thread(config).start();
		try {
			assertEquals(1, (int) config.get(10, TimeUnit.SECONDS));
		} finally {
			routerSet.cancelOnkeyConfig();
		}
	}

	@Test
	public void addDeviceFailsWithNoDeviceWaitingAndBackCancels() throws Exception {
		startList();
		// No device is left waiting for Wi-Fi once this one joined.
		BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.easyConfig("HomeNet", ""));
		ConfigDeviceActivity config = open(ConfigDeviceActivity.class, null);
		config.findViewById(R.id.btn_start).performClick();
		// While configuring, config_layout is shown; on config_fail the start layout returns and
		// the screen stays open.
		assertEquals(View.VISIBLE, config.findViewById(R.id.config_layout).getVisibility());
		awaitToast(string(R.string.config_fail), 15000);
		assertEquals(View.VISIBLE, config.findViewById(R.id.config_start_layout).getVisibility());
		assertFalse(config.isFinishing());

		ShadowToast.reset();
		config.findViewById(R.id.btn_start).performClick();
		// Back during a second attempt cancels it: the start button shows again, the screen stays
		// open, and a second later no toast has come.
		config.onBackPressed();
		assertEquals(View.VISIBLE, config.findViewById(R.id.btn_start).getVisibility());
		assertFalse(config.isFinishing());
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionAndCompanyLogo() throws Exception {
		launch();
		File logo = new File(Settings.COMPANY_INFO, "aboutIcon.png");
		// The logo is copied into Settings.COMPANY_INFO before the about screen opens, so that
		// screen loads it; its intrinsic width of 48 shows that this file was used.
		FileUtils.copyFile(new File("stubs/companyinfo/DEMO2024/aboutIcon.png"), logo);
		AboutActivity about = open(AboutActivity.class, null);
		assertEquals("version :1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(48, ((ImageView) about.findViewById(R.id.iv_logo)).getDrawable().getIntrinsicWidth());
	}
}
