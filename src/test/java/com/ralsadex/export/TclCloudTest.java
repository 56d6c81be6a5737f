package com.ralsadex.export;

import static com.ralsadex.export.TclLanTest.awaitRow;
import static com.ralsadex.export.TclLanTest.awaitTag;
import static com.ralsadex.export.TclLanTest.awaitText;
import static com.ralsadex.export.TclLanTest.setOnLan;
import static com.ralsadex.export.TclLanTest.tap;
import static com.ralsadex.export.TclLanTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.ralsadex.export.account.AccountManager;
import com.ralsadex.export.activity.DesiccantControlActivity;
import com.ralsadex.export.activity.DesiccantModeActivity;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.smart_home.communication_lib.common.UpgradeInfo;
import com.ralsadex.smart_home.communication_lib.common.UpgradeUtil;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.tcl.Device;
import standin.tcl.TclStandIn;

/** The TCL cloud (XMPP at 127.0.0.1:5222, the stand-in in this process) with one LAN device and one remote one. */
@RunWith(RobolectricTestRunner.class)
public class TclCloudTest extends TestSupport {
	private static final String USER = "020000aabbcc"; // the phone's Wi-Fi MAC
	private TclStandIn tcl;
	private Device flat;
	private ListView list;

	@Before
	public void startCloud() throws Exception {
		UDPDevice.devicesMap.clear();
		tcl = new TclStandIn();
		tcl.devicePort = 0;
		tcl.httpPort = 0;
		tcl.driftSeconds = 0;
		tcl.addDevice("a0b1c2d3e401", "aircond", "Hall split", "lan");
		// Only the remote dryer is kept in a field; the LAN split is reached through
		// tcl.device(mac) where a test needs it.
		flat = tcl.addDevice("a0b1c2d3e404", "dehumidifier", "Flat dryer", "remote");
		tcl.start();
	}

	@After
	public void stopCloud() {
		XmppComm.getInstance().login(null, null, null); // drops a pending reconnect
		XmppComm.getInstance().logout();
		tcl.stop();
	}

	/**
	 * launch() runs the first-start path, which registers with the cloud; the list then opens with
	 * no intent. Both devices must appear before a test goes on, and the remote one is only
	 * reachable through the cloud.
	 */
	private void startList() throws Exception {
		launch();
		list = (ListView) open(DeviceListActivity.class, null).findViewById(R.id.lv_device_list);
		awaitRow(list, "Hall split");
		awaitRow(list, "Flat dryer");
	}

	/**
	 * A 30 s wait used for every cloud-side condition; await counts it in 50 ms sleeps between
	 * looper runs.
	 */
	private static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
		await(what, condition, 30000);
	}

	private static void awaitLogin(String what) throws Exception {
		awaitTrue(what, new Callable<Boolean>() {
			public Boolean call() {
				return XmppComm.getInstance().isLogin();
			}
		});
	}

	@Test
	public void firstStartRegistersLaterStartsLogInAndBindTheLanDevices() throws Exception {
		startList();
		awaitTrue("account stored", new Callable<Boolean>() {
			public Boolean call() {
				return BaseApplication.mSettingPreference.isAutoRegist();
			}
		});
		assertEquals(USER, BaseApplication.mSettingPreference.getAutoUsername());
		assertEquals(tcl.password(USER), BaseApplication.mSettingPreference.getAutoPassword());
		assertEquals(USER, AccountManager.getLoginUserName());

		XmppComm.getInstance().logout(); // the app's process ends
		launch();
		awaitTrue("logged in again, LAN device bound", new Callable<Boolean>() {
			public Boolean call() {
				return XmppComm.getInstance().isLogin() && tcl.roster(USER).contains("a0b1c2d3e401");
			}
		});
	}

	@Test
	public void aPhoneWithTheSystemsDummyMacRegistersUnderItsOwnId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The dummy MAC 02:00:00:00:00:00 must not become the account name; the app has to fall
		// back to the ANDROID_ID set just below, before launch.
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c2e3f4a5b6c7d");
		launch();
		awaitTrue("account stored", new Callable<Boolean>() {
			public Boolean call() {
				return BaseApplication.mSettingPreference.getAutoUsername() != null;
			}
		});
		assertEquals("5d1c2e3f4a5b6c7d", BaseApplication.mSettingPreference.getAutoUsername());
	}

	@Test
	public void aQuietCloudKeepsTheSessionWhileDeviceNewsArrives() throws Exception {
		// The cloud sends no pings and the app nothing: only the split's news comes, every 5 s.
		tcl.stop();
		tcl.pingSeconds = 0;
		tcl.start();
		startList();
		awaitLogin("logged in");
		// The split may have been found after the login: it is bound as a later start would.
		XmppComm.getInstance().sendMessageForResult(TclDeviceSendTool.bindDevice(USER,
				new ArrayList<UDPDevice>(UdpComm.getInstance().getDevices().values())), null);
		// bindDevice builds the bind request from the devices UdpComm has found; after it, the
		// roster must hold the split.
		assertTrue(tcl.roster(USER).contains("a0b1c2d3e401"));
		// xmpp is a private static of XmppComm. Its object identity marks the session, so a
		// reconnect would put a new object there and fail the assertSame below.
		Field field = XmppComm.class.getDeclaredField("xmpp");
		field.setAccessible(true);
		Object session = field.get(null);
		// 11 rounds of 5 s make 55 s. In each round another LAN phone sets SetTemp to 70, 71, … 80
		// on the split, which is the only traffic the session carries.
		for (int i = 0; i < 11; i++) { // past the second check of the 25 s session timer
			Thread.sleep(5000);
			setOnLan(tcl.device("a0b1c2d3e401"), "127.0.0.1", "<SetTemp>" + (70 + i) + "</SetTemp>");
		}
		assertSame(session, field.get(null));
	}

	@Test
	public void aChangedPasswordServesTheLoginAfterTheCloudDropsTheSession() throws Exception {
		startList();
		awaitLogin("logged in");
		assertTrue(XmppComm.getInstance().changePWD("n3w-pass"));
		assertEquals("n3w-pass", tcl.password(USER));
		tcl.stop();
		// Only 5 s: the app has to notice the dropped connection on its own.
		await("session dropped", new Callable<Boolean>() {
			public Boolean call() {
				return !XmppComm.getInstance().isLogin();
			}
		}, 5000);
		tcl.start();
		awaitLogin("logged in again");
	}

	@Test
	public void remoteDeviceOpensAndIsControlledOverTheCloud() throws Exception {
		startList();
		// new_off_remote is the list's state text for a device that is off and reached through the
		// cloud.
		assertEquals(string(R.string.new_off_remote), text(row(list, "Flat dryer"), R.id.tv_state));
		Intent intent = tap(list, "Flat dryer");
		assertEquals(DesiccantControlActivity.class.getName(), intent.getComponent().getClassName());
		// The intent from the tap builds the screen, so it opens on the dryer's reported state of
		// 75% room humidity.
		Activity screen = open(DesiccantControlActivity.class, intent);
		assertEquals("Room humidity 75%", text(screen.getWindow().getDecorView(), R.id.tv_ambient_humidity));
		screen.findViewById(R.id.btn_power).performClick();
		awaitTag(flat, "TurnOn", "on");
		// The mode screen opens without an intent and works from BaseApplication.mControlInfo,
		// which awaitTag has just seen replaced by the device's reply.
		open(DesiccantModeActivity.class, null).findViewById(R.id.layout_bedroom).performClick();
		awaitTag(flat, "RunMode", "bedroom");
		// Pushed: the room dries by itself.
		Thread.sleep(3000); // the screen skips pushes right after its own command
		// After drift() the screen must show 74% instead of 75%, and only a push from the cloud
		// can bring that.
		tcl.drift();
		awaitText(screen, R.id.tv_ambient_humidity, "Room humidity 74%");
	}

	@Test
	public void remoteRowRenamedAndLockedOverTheCloud() throws Exception {
		startList();
		rename(list, "Flat dryer", "Flat");
		awaitRow(list, "Flat");
		assertEquals("Flat", flat.getName());
		assertEquals("Flat", BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e404").getDeviceName());

		// The stored lock is the one the device took, whether or not its roster push came first.
		for (boolean locked : new boolean[] { true, false, true, false }) {
			// Each click toggles the lock, so the array alternates. Up to 50 × 100 ms = 5 s is
			// allowed for the device to take each state.
			row(list, "Flat").findViewById(R.id.iv_lock).performClick();
			for (int i = 0; i < 50 && flat.isLocked() != locked; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(500); // the task stores it; the list, not refreshed meanwhile, does not
			assertEquals(locked, flat.isLocked());
			assertEquals(locked, BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e404").isDeviceLock());
		}
	}

	@Test
	public void deletingARemoteRowUnbindsIt() throws Exception {
		startList();
		View row = row(list, "Flat dryer");
		// dx -300 swipes the row to the left, which brings out btn_delete.
		touch(row.findViewById(R.id.layout_normal), -300);
		row.findViewById(R.id.btn_delete).performClick();
		awaitTrue("unbound and gone", new Callable<Boolean>() {
			public Boolean call() {
				return !tcl.roster(USER).contains("a0b1c2d3e404") && row(list, "Flat dryer") == null;
			}
		});
		assertNull(BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e404"));
		// getDevices(null) is the app's device list from the cloud; its text must no longer name
		// the dryer.
		assertFalse(XmppComm.getInstance().getDevices(null).toString().contains("a0b1c2d3e404"));
	}

	@Test
	public void upgradeCheckHandsTheCloudsAnswerOn() throws Exception {
		startList();
		UpgradeUtil upgrade = UpgradeUtil.getInstance(RuntimeEnvironment.getApplication());
		// AppInfo is an inner class, so it is built from the UpgradeUtil instance.
		UpgradeUtil.AppInfo app = upgrade.new AppInfo();
		app.deviceType = "AirCondition";
		app.versionName = "1.0";
		final List<UpgradeInfo> answers = new ArrayList<UpgradeInfo>();
		upgrade.doUpgrade(new UpgradeUtil.UpgradeCallBack() {
			public void onNeedUpgrade(UpgradeInfo info) {
				answers.add(info);
			}
		}, app);
		// The size is checked right after doUpgrade returns, so the callback must already have run
		// by then.
		assertEquals(1, answers.size());
		assertEquals("Air conditioner app 2.1.0", answers.get(0).getDescription());
		// The caller's part: the download.
		String path = upgrade.download1(answers.get(0));
		// download1 returns a local path; that file must be exactly as long as
		// stubs/tcl/files/tcl_ac_upgrade.apk.
		assertEquals(new File("stubs/tcl/files/tcl_ac_upgrade.apk").length(), new File(path).length());
	}
}
