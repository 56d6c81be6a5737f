package com.ralsadex.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.activity.DesiccantControlActivity;
import com.ralsadex.export.activity.DesiccantModeActivity;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.export.activity.MoveAirconControlActivity;
import com.ralsadex.export.activity.MoveAirconModeActivity;
import com.ralsadex.export.activity.SplitAirconControlActivity;
import com.ralsadex.export.activity.SplitAirconModeActivity;
import com.ralsadex.export.activity.SplitAirconSwingActivity;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.TclOwnDevice;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import standin.tcl.Device;
import standin.tcl.TclStandIn;

/** TCL devices on the LAN (the stand-in runs in this process). */
@RunWith(RobolectricTestRunner.class)
public class TclLanTest extends TestSupport {
	private TclStandIn tcl;
	private Device split, portable, dryer;
	private ListView list;

	@Before
	public void startDevices() throws Exception {
		// Cleared for the same reason as in TclCloudTest: the static map keeps devices from
		// earlier tests.
		UDPDevice.devicesMap.clear();
		tcl = new TclStandIn();
		tcl.devicePort = 0;
		tcl.httpPort = 0;
		tcl.driftSeconds = 0;
		tcl.xmppPort = 0; // the cloud out of the app's reach
		split = tcl.addDevice("a0b1c2d3e401", "aircond", "Hall split", "lan");
		portable = tcl.addDevice("a0b1c2d3e402", "mobileaircond", "Den portable", "lan@127.0.0.2");
		dryer = tcl.addDevice("a0b1c2d3e403", "dehumidifier", "Cellar dryer", "lan@127.0.0.3");
		tcl.start();
	}

	@After
	public void stopDevices() {
		XmppComm.getInstance().login(null, null, null); // drops a pending reconnect
		XmppComm.getInstance().logout();
		tcl.stop();
	}

	/** The device list after activation, with the given TCL devices stored; waits for the LAN devices. */
	private ListView startList(TclOwnDevice... stored) throws Exception {
		// The first launch creates the database, so the CompanyInfo row (the mark of activation)
		// and the stored devices can be written before a second launch gives the list's intent.
		launch();
		BaseApplication.mDatabaseHelper.getCompanyInfoDao().create(new CompanyInfo());
		for (TclOwnDevice device : stored) {
			BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().create(device);
		}
		list = (ListView) open(DeviceListActivity.class, launch()).findViewById(R.id.lv_device_list);
		// Only the three LAN devices are waited for; a stored device that is not on the LAN gets
		// no wait.
		for (String name : new String[] { "Hall split", "Den portable", "Cellar dryer" }) {
			awaitRow(list, name);
		}
		return list;
	}

	/**
	 * Polls for up to 30 s. row() scrolls through the whole list each time, so rows may arrive in
	 * any order.
	 */
	static void awaitRow(final ListView list, final String name) throws Exception {
		await("row " + name, new Callable<Boolean>() {
			public Boolean call() {
				return row(list, name) != null;
			}
		}, 30000);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the row; gives the screen it opens. */
	static Intent tap(ListView list, String name) throws Exception {
		// dx 0 makes the touch a plain tap on layout_normal.
		touch(row(list, name).findViewById(R.id.layout_normal), 0);
		final Intent[] next = new Intent[1];
		await("screen of " + name, new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it is read once and
				// kept in next[0].
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		}, 10000);
		return next[0];
	}

	/** Waits for the device to take the command and the app its reply, the new shared state, which the next screen copies. */
	static void awaitTag(final Device device, final String tag, final String value) throws Exception {
		final Object sent = BaseApplication.mControlInfo; // the reply's callback runs on this thread, so not before here
		await(tag + " " + value, new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold within 6 s: the tag on the device and a new mControlInfo object
				// in the app.
				return value.equals(device.get(tag)) && BaseApplication.mControlInfo != sent;
			}
		}, 6000);
	}

	/**
	 * 12 s leaves room for the poll of up to 10 s that the split test waits for after a resume.
	 */
	static void awaitText(final Activity screen, final int id, final String value) throws Exception {
		await(value, new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(screen.getWindow().getDecorView(), id));
			}
		}, 12000);
	}

	/** Another phone on the LAN sets the device: a SetMessage from outside the app. */
	static void setOnLan(Device device, String address, String tags) throws Exception {
		// The tags go to the device's port, wrapped in a Control SetMessage with seq 9. The call
		// then blocks up to 3 s for any reply, so the set has landed before it returns; without a
		// reply, receive throws and the test fails.
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(3000);
		byte[] b = ("<msg msgid=\"SetMessage\" type=\"Control\" seq=\"9\"><SetMessage>" + tags + "</SetMessage></msg>").getBytes("UTF-8");
		socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(address), device.getPort()));
		socket.receive(new DatagramPacket(new byte[1024], 1024));
		socket.close();
	}

	private static TclOwnDevice gone() {
		TclOwnDevice gone = new TclOwnDevice();
		gone.setDeviceId("a0b1c2d3e4ff");
		gone.setDeviceName("Old attic");
		gone.setDeviceType("aircond");
		return gone;
	}

	@Test
	public void lanDevicesListedAndStoredGoneOnesOffline() throws Exception {
		startList(gone());
		// new_off_local is the list state of a LAN device that is off. The portable must also be
		// stored with the name and type it reported.
		assertEquals(string(R.string.new_off_local), text(row(list, "Den portable"), R.id.tv_state));
		TclOwnDevice stored = BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e402");
		assertEquals("Den portable", stored.getDeviceName());
		assertEquals("mobileaircond", stored.getDeviceType());
		assertEquals(string(R.string.new_off_line), text(row(list, "Old attic"), R.id.tv_state));
		// A tap on the offline row must toast err_network within 3 s.
		touch(row(list, "Old attic").findViewById(R.id.layout_normal), 0);
		awaitToast(string(R.string.err_network), 3000);
	}

	@Test
	public void splitOpensWithItsStateAndIsControlledOnTheLan() throws Exception {
		// Set before the list starts, so the screen opens with it: SetTemp 68 on the device reads
		// 20 in tv_temp.
		setOnLan(split, "127.0.0.1", "<TurnOn>on</TurnOn><SetTemp>68</SetTemp><Opt_antiMildew>on</Opt_antiMildew>");
		startList();
		Intent intent = tap(list, "Hall split");
		assertEquals(SplitAirconControlActivity.class.getName(), intent.getComponent().getClassName());
		// Built by hand through a controller, so the test can pause and resume it while the mode
		// and swing screens are in front.
		ActivityController<SplitAirconControlActivity> controller = Robolectric.buildActivity(SplitAirconControlActivity.class, intent).setup();
		SplitAirconControlActivity screen = controller.get();
		assertEquals("Hall split", text(screen.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("20", text(screen.getWindow().getDecorView(), R.id.tv_temp));

		screen.findViewById(R.id.btn_fan_speed).performClick();
		awaitTag(split, "WindSpeed", "Low");
		// Paused the way a screen behind the mode screen would be; it is resumed again before the
		// power click.
		controller.pause();
		open(SplitAirconModeActivity.class, null).findViewById(R.id.layout_heat).performClick();
		awaitTag(split, "BaseMode", "heat");
		Activity swing = open(SplitAirconSwingActivity.class, null);
		swing.findViewById(R.id.layout_ud).performClick();
		swing.findViewById(R.id.btn_right).performClick();
		// Turning up/down swing on and then pressing btn_right must set WindDirection_V on the
		// device and leave updownPan at 7 in mControlInfo.
		awaitTag(split, "WindDirection_V", "on");
		await("swing state kept", new Callable<Boolean>() {
			public Boolean call() {
				return ((TCLSplitAirconInfo) BaseApplication.mControlInfo).updownPan == 7;
			}
		}, 5000);
		controller.resume();
		screen.findViewById(R.id.btn_power).performClick();
		awaitTag(split, "TurnOn", "off");
		// Powering off must also leave Opt_antiMildew off on the device, although the first set
		// had turned it on.
		assertEquals("off", split.get("Opt_antiMildew"));

		// Pushed: another phone turns it on again.
		Thread.sleep(3000); // the screen skips pushes right after its own command
		setOnLan(split, "127.0.0.1", "<TurnOn>on</TurnOn><SetTemp>72</SetTemp>");
		// SetTemp 72, pushed from outside, must read 22.
		awaitText(screen, R.id.tv_temp, "22");
		// Polled: a change made while the screen is away shows within 10 s of its return.
		controller.pause();
		Thread.sleep(1000); // the poll under way ends its pass
		setOnLan(split, "127.0.0.1", "<SetTemp>75</SetTemp>");
		Thread.sleep(500); // its push finds no screen
		controller.resume();
		// The looper is idled right after the resume and the screen still shows 22, so the 24 that
		// follows comes from the poll and not from the push that found no screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("22", text(screen.getWindow().getDecorView(), R.id.tv_temp));
		awaitText(screen, R.id.tv_temp, "24");
	}

	@Test
	public void setReplyWithoutAResultGivesNone() {
		// getSetMessageResult returns the text of Return inside ACKSetMessage. It gives null when
		// there is no Return or when Return is empty.
		assertEquals("ok", TclDeviceSendTool.getSetMessageResult("<msg><ACKSetMessage><Return>ok</Return></ACKSetMessage></msg>"));
		assertNull(TclDeviceSendTool.getSetMessageResult("<msg msgid=\"ACKSetMessage\"><Busy/></msg>"));
		assertNull(TclDeviceSendTool.getSetMessageResult("<msg><ACKSetMessage><Return/></ACKSetMessage></msg>"));
	}

	@Test
	public void portableAndDehumidifierSendTheirOwnTags() throws Exception {
		// The portable and the dryer each get their own control screen, and each command must land
		// as a tag on the matching device.
		startList();
		Intent intent = tap(list, "Den portable");
		assertEquals(MoveAirconControlActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MoveAirconControlActivity> screen = Robolectric.buildActivity(MoveAirconControlActivity.class, intent).setup();
		screen.get().findViewById(R.id.btn_power).performClick();
		awaitTag(portable, "TurnOn", "on");
		open(MoveAirconModeActivity.class, null).findViewById(R.id.layout_fan).performClick();
		awaitTag(portable, "BaseMode", "fan");
		// Paused before the next tap, so that only the dryer's screen is in front.
		screen.pause();

		intent = tap(list, "Cellar dryer");
		assertEquals(DesiccantControlActivity.class.getName(), intent.getComponent().getClassName());
		Activity dryerScreen = open(DesiccantControlActivity.class, intent);
		dryerScreen.findViewById(R.id.btn_power).performClick();
		awaitTag(dryer, "TurnOn", "on");
		// After power on, the dryer screen must show target humidity 50 from the device's reply.
		awaitText(dryerScreen, R.id.tv_humidity, "50");
		assertEquals("Room humidity 75%", text(dryerScreen.getWindow().getDecorView(), R.id.tv_ambient_humidity));
		open(DesiccantModeActivity.class, null).findViewById(R.id.layout_basement).performClick();
		awaitTag(dryer, "RunMode", "basement");
	}

	@Test
	public void renameAndLockATclRow() throws Exception {
		startList();
		rename(list, "Den portable", "Den");
		awaitRow(list, "Den");
		assertEquals("Den", portable.getName());
		assertEquals("Den", BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e402").getDeviceName());

		row(list, "Den").findViewById(R.id.iv_lock).performClick();
		await("locked", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e402").isDeviceLock();
			}
		}, 6000);
		assertTrue(portable.isLocked());
	}

	@Test
	public void deleteForgetsAStoredDevice() throws Exception {
		startList(gone());
		View row = row(list, "Old attic");
		// The swipe brings out btn_delete. Deleting the stored-only device removes it from both
		// the DAO and mMapTclOwnDevice.
		touch(row.findViewById(R.id.layout_normal), -300);
		row.findViewById(R.id.btn_delete).performClick();
		await("row removed", new Callable<Boolean>() {
			public Boolean call() {
				return row(list, "Old attic") == null;
			}
		}, 5000);
		assertNull(BaseApplication.mDatabaseHelper.getTclOwnDeviceDao().getDeviceByMac("a0b1c2d3e4ff"));
		assertFalse(BaseApplication.mMapTclOwnDevice.containsKey("a0b1c2d3e4ff"));
	}
}
