/*
 * Drives the split air conditioner, portable air conditioner and dehumidifier control screens
 * through Robolectric, starting from the device list. Each test stores devices, taps a row and
 * follows the activity the app starts. It then clicks controls and waits until two things agree:
 * the state the app holds in BaseApplication.mControlInfo, and the simulated device's own answer
 * to a status query. Every opened ActivityController goes on a stack so teardown closes screens
 * newest first; the control screen's controller is also kept apart, because a sub-screen pauses it
 * and coming back resumes it. Device state is changed from outside by sending set frames directly,
 * by a JSON devices file named in a system property, or by reflection on the network's device
 * list.
 */
package com.ralsadex.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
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
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;

import cn.com.broadlink.blnetwork.BLNetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The control screens, driven from the device list against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest extends TestSupport {
	/**
	 * MAC addresses of simulated devices: LIVING and OFFICE are opened below as type 20014 split
	 * units, STUDY as a 20166 portable and BASEMENT as a 20167 dehumidifier.
	 */
	private static final String LIVING = "02:00:a0:10:00:01", OFFICE = "02:00:a0:10:00:03",
			STUDY = "02:00:a0:20:00:01", BASEMENT = "02:00:a0:30:00:01";
	/**
	 * Every controller started through show, in opening order; close always takes the last one, so
	 * screens are torn down newest first.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
	/**
	 * Controller of the current control screen, set by control; follow pauses it when a sub-screen
	 * opens and back resumes it.
	 */
	private ActivityController<?> mControl;
	/**
	 * Whether mControl is paused right now, so close does not pause it a second time before
	 * stopping it.
	 */
	private boolean mPaused;
	/**
	 * The control screen that click, text, shown and enabled look their views up in.
	 */
	private Activity a;

	/**
	 * Clearing the devices-file property keeps one test's devices from reaching the next; then
	 * every screen still open is closed, newest first.
	 */
	@After
	public void closeScreens() throws Exception {
		System.clearProperty("blnetwork.devices");
		while (!mOpened.isEmpty()) {
			close();
		}
	}

	/**
	 * setup takes the activity through create, start and resume; recording the controller is what
	 * lets teardown close it.
	 */
	private <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		mOpened.add(c);
		return c.get();
	}

	/** The device list after activation, with the devices (mac, name, type, ...) stored. */
	private ListView list(Object... devices) throws Exception {
		// launch runs once before the rows are written and again to build the intent the list is
		// opened with.
		launch();
		BaseApplication.mDatabaseHelper.getCompanyInfoDao().create(new CompanyInfo());
		// The arguments are read in triples of mac, name and type; a count that is not a multiple
		// of three fails with an index exception, and a wrong element type fails with a cast
		// exception.
		for (int i = 0; i < devices.length; i += 3) {
			ManageDevice d = new ManageDevice();
			d.setDeviceMac((String) devices[i]);
			d.setDeviceName((String) devices[i + 1]);
			d.setDeviceType(((Integer) devices[i + 2]).shortValue());
			// Every device is stored with an empty public key.
			d.setPublicKey("");
			try {
				BaseApplication.mDatabaseHelper.getManageDeviceDao().createOrUpdate(d);
			} catch (SQLException e) {
				// Adopted from the LAN meanwhile by the last test's refresh thread, on its last pass.
				BaseApplication.mDatabaseHelper.getManageDeviceDao().createOrUpdate(d);
			}
		}
		return (ListView) show(DeviceListActivity.class, launch()).findViewById(R.id.lv_device_list);
	}

	/**
	 * Touches the row's normal layout with a movement of 0, a plain tap, where DeviceListTest
	 * passes -300 to fling a row left.
	 */
	private static void tap(ListView list, String name) {
		touch(row(list, name).findViewById(R.id.layout_normal), 0);
	}

	/** The activity the app started next, opened; the control screen it covers is paused. */
	private <T extends Activity> T follow(Class<T> type) throws Exception {
		// A one-element array lets the lambda keep the intent it polled, since a lambda may only
		// capture effectively final locals.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity hands each started intent out once, so the poll keeps the first
		// one found within 5 seconds.
		await("started " + type.getSimpleName(), () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		// mControl stays null when following from the device list, so only a control screen that
		// opens a sub-screen is paused here.
		if (mControl != null) {
			mControl.pause();
			mPaused = true;
		}
		return show(type, next[0]);
	}

	/** Taps the device's row in the list and opens the control screen it starts. */
	private void control(String mac, String name, int type, Class<? extends Activity> screen) throws Exception {
		// The controller follow just opened is the last one in mOpened, and it becomes mControl.
		tap(list(mac, name, type), name);
		a = follow(screen);
		mControl = mOpened.get(mOpened.size() - 1);
	}

	/** Back from a sub-screen that finished itself: the control screen is shown again. */
	private void back(Activity sub) throws Exception {
		// Sub-screens finish themselves once a choice is made; resuming only after that keeps the
		// control screen from running alongside a live sub-screen.
		await("sub-screen done", () -> sub.isFinishing(), 5000);
		mControl.resume();
		mPaused = false;
	}

	/** Leaves the screen opened last; its refresh thread ends after one more pass. */
	private void close() throws Exception {
		// Pops the newest controller; a control screen that is already paused goes straight to
		// stop and destroy.
		ActivityController<?> c = mOpened.remove(mOpened.size() - 1);
		(c == mControl && mPaused ? c : c.pause()).stop().destroy();
		// The sleep leaves time for the screen's refresh thread to make its last pass; idling the
		// main looper then runs whatever that pass posted before the next screen or test.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a raw frame to the simulated device through the BLNetwork singleton, without going
	 * through the app, and returns the data bytes of the reply; used both to read state and to
	 * change it from outside.
	 */
	private static byte[] ask(String mac, byte[] frame) {
		return BLNetworkParser.getByteResult(BLNetwork.getInstanceBLNetwork(null).requestDispatch(BLNetworkParser.setData(mac, (short) 0, frame))).getData();
	}

	/** The split device's state as it answers a status query. */
	private static TCLSplitAirconInfo split(String mac) {
		// The query frame and the parsing of its reply come from the same parser singleton, so
		// split gives the device's state with no involvement from the screen.
		BLTclSplitAirconParse parse = BLTclSplitAirconParse.getInstance();
		return parse.parseSplitAirconInfo(ask(mac, parse.getSplitAirconInfoBytes()));
	}

	private static TCLMoveAirconInfo move(String mac) {
		BLTclMoveAirconParse parse = BLTclMoveAirconParse.getInstance();
		return parse.parseMoveAirconInfo(ask(mac, parse.getMoveAirconInfoBytes()));
	}

	private static TCLDesiccantInfo dryer(String mac) {
		BLTclDesiccantParse parse = BLTclDesiccantParse.getInstance();
		return parse.parseDesiccantInfo(ask(mac, parse.getDesiccantInfoBytes()));
	}

	/** What the app holds as the device's state: the last answer it took. */
	private static TCLSplitAirconInfo splitShown() {
		// The cast fails if the open screen holds another device type's info, so each test uses
		// the helper matching its screen.
		return (TCLSplitAirconInfo) BaseApplication.mControlInfo;
	}

	private static TCLMoveAirconInfo moveShown() {
		return (TCLMoveAirconInfo) BaseApplication.mControlInfo;
	}

	private static TCLDesiccantInfo dryerShown() {
		return (TCLDesiccantInfo) BaseApplication.mControlInfo;
	}

	/** A devices file of devices on the LAN: mac, type, name and state, for the next start. */
	private static void devices(String... devices) throws Exception {
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < devices.length; i += 4) {
			// Each group of four strings becomes one object. Type and state go in unquoted, so
			// type must be a number and state a list of JSON members. Example:
			// ("02:00:a0:20:00:03", "20166", "Hall portable", "\"power\":1") gives
			// [{"mac":"02:00:a0:20:00:03","type":20166,"name":"Hall
			// portable","net":"lan","state":{"power":1}}].
			json.append(json.length() == 0 ? "[" : ",").append("{\"mac\":\"").append(devices[i]).append("\",\"type\":")
					.append(devices[i + 1]).append(",\"name\":\"").append(devices[i + 2]).append("\",\"net\":\"lan\",\"state\":{")
					.append(devices[i + 3]).append("}}");
		}
		File file = File.createTempFile("devices", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.append("]").toString().getBytes("UTF-8"));
		// Tests call this before opening the list, so the file is in place when the devices are
		// next loaded.
		System.setProperty("blnetwork.devices", file.getPath());
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		await("state", condition, 8000);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * The clicks run back to back on the test thread, so the display can be checked right after
	 * the last step, while its command is still due.
	 */
	private void click(int id, int times) {
		for (int i = 0; i < times; i++) {
			click(id);
		}
	}

	/** Clicks and waits for the toast, and for a command sent 500 ms after a temperature click. */
	private void refused(int id, int toast) throws Exception {
		// Clearing earlier toasts keeps one left over from a previous click from satisfying the
		// wait.
		ShadowToast.reset();
		click(id);
		awaitToast(string(toast), 3000);
		// 700 ms outlasts the 500 ms delay; waiting for any dialog to close means the next step
		// starts with no command in flight.
		Thread.sleep(700);
		await("command done", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	/** A step whose command comes due while another is pending is dropped: the device's value shows again. */
	private void stepMeetsAPendingCommand(int step, int shown) throws Exception {
		String before = text(shown);
		click(step);
		Thread.sleep(1500); // the step's command comes due before the next tap is handled
		// This tap meets the step's pending command; the wait passes once the shown value is back
		// to what it was before the step.
		click(R.id.btn_fan_speed);
		until(() -> before.equals(text(shown)));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean enabled(int id) {
		return a.findViewById(id).isEnabled();
	}

	@Test
	public void tappingADeviceOpensItsScreenOrToastsTheError() throws Exception {
		// The MAC of "Gone" is not known to the simulated network, so tapping it toasts
		// err_not_exist and starts nothing; Living room then opens with its stored state, 23 in
		// cool with auto fan.
		ListView list = list(LIVING, "Living room", 20014, "02:00:a0:99:99:99", "Gone", 20014);
		tap(list, "Gone");
		awaitToast(string(R.string.err_not_exist), 5000);
		tap(list, "Living room");
		a = follow(SplitAirconControlActivity.class);
		assertEquals("23", text(R.id.tv_temp));
		assertEquals(string(R.string.mode_cool), text(R.id.tv_mode));
		assertEquals(string(R.string.wind_auto), text(R.id.btn_fan_speed));
	}

	@Test
	public void splitPowerOffAndOn() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		// Power off shows layout_close, whose iv_close powers the unit on again; each step checks
		// both the held state and the device's own answer.
		click(R.id.btn_power);
		until(() -> splitShown().power == 0 && shown(R.id.layout_close));
		assertEquals(0, split(LIVING).power);
		click(R.id.iv_close);
		until(() -> splitShown().power == 1 && shown(R.id.layout_open));
		assertEquals(1, split(LIVING).power);
	}

	@Test
	public void splitCelsiusRunsFrom16To31() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		// From 23, eight steps reach 31 and the last two are held there. The device stores 31 as 0
		// and, further down, 16 as 15: the value sent is 31 minus the shown degrees.
		click(R.id.iv_control_right, 10);
		assertEquals("31", text(R.id.tv_temp));
		until(() -> splitShown().temp == 0);
		assertEquals(0, split(LIVING).temp);
		refused(R.id.iv_control_right, R.string.max_value);
		assertEquals("31", text(R.id.tv_temp));
		// Sixteen steps down from 31 reach 16 after fifteen; the last one is held.
		click(R.id.iv_control_left, 16);
		assertEquals("16", text(R.id.tv_temp));
		until(() -> splitShown().temp == 15);
		assertEquals(15, split(LIVING).temp);
		refused(R.id.iv_control_left, R.string.min_value);
		stepMeetsAPendingCommand(R.id.iv_control_right, R.id.tv_temp);
	}

	@Test
	public void splitFahrenheitLimitsThenFanModeSetOnTheDevice() throws Exception {
		// OFFICE is powered on from outside first, so the screen opens on a running unit showing
		// 77.
		TCLSplitAirconInfo office = split(OFFICE);
		office.power = 1;
		ask(OFFICE, BLTclSplitAirconParse.getInstance().setSplitAirconInfo(office));
		control(OFFICE, "Office AC", 20014, SplitAirconControlActivity.class);
		assertEquals("77", text(R.id.tv_temp));
		// In Fahrenheit the top is 88, reached after eleven of the twelve steps and stored as 0;
		// one step down gives 87, stored as 1, and the device keeps its fahrenheit flag at 1.
		click(R.id.iv_control_right, 12);
		assertEquals("88", text(R.id.tv_temp));
		until(() -> splitShown().temp == 0);
		assertEquals(0, split(OFFICE).temp);
		click(R.id.iv_control_left);
		until(() -> splitShown().temp == 1 && "87".equals(text(R.id.tv_temp)));
		assertEquals(1, split(OFFICE).fahrenheit);
		// Switched to fan mode from outside: the screen follows, showing the room temperature.
		office = split(OFFICE);
		// Mode 7 set directly on the device brings mode_fan onto the screen, and tv_temp then
		// shows the room temperature 75.
		office.mode = 7;
		ask(OFFICE, BLTclSplitAirconParse.getInstance().setSplitAirconInfo(office));
		until(() -> string(R.string.mode_fan).equals(text(R.id.tv_mode)));
		assertEquals("75", text(R.id.tv_temp));
		// In fan mode the temperature, eco and sleep buttons all toast forbidden.
		refused(R.id.iv_control_right, R.string.forbidden);
		refused(R.id.btn_eco, R.string.forbidden);
		refused(R.id.btn_sleep, R.string.forbidden);
	}

	@Test
	public void splitFanCyclesAndIsLockedBySleep() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		// Each tap moves the fan one step, from auto through 2, 3 and 5 and back to 0, which is
		// shown as wind_auto again.
		for (int wind : new int[] { 2, 3, 5, 0 }) {
			click(R.id.btn_fan_speed);
			until(() -> splitShown().wind == wind);
			assertEquals(wind, split(LIVING).wind);
		}
		assertEquals(string(R.string.wind_auto), text(R.id.btn_fan_speed));
		// With sleep on, the fan button toasts forbidden.
		click(R.id.btn_sleep);
		until(() -> splitShown().sleepMode == 1 && a.findViewById(R.id.btn_sleep).isSelected());
		refused(R.id.btn_fan_speed, R.string.forbidden);
	}

	@Test
	public void splitSuperEcoAndSleepExcludeEachOther() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		// Super sets the device to 15 (16 degrees), up-down swing 7 and left-right 1, and tags the
		// screen with super_mode; sleep is refused while it is on.
		click(R.id.btn_super);
		until(() -> splitShown().powerful == 1);
		TCLSplitAirconInfo s = split(LIVING);
		assertEquals(15, s.temp);
		assertEquals(7, s.updownPan);
		assertEquals(1, s.leftRightPan);
		assertEquals(string(R.string.super_mode), text(R.id.tv_spec_tag));
		refused(R.id.btn_sleep, R.string.forbidden);
		// Eco clears super and stores 8 (23 degrees); sleep then clears eco, and super is refused
		// while sleep is on.
		click(R.id.btn_eco);
		until(() -> splitShown().econemy == 1);
		s = split(LIVING);
		assertEquals(0, s.powerful);
		assertEquals(8, s.temp);
		assertEquals(string(R.string.eco), text(R.id.tv_spec_tag));
		click(R.id.btn_sleep);
		until(() -> splitShown().sleepMode == 1);
		assertEquals(0, split(LIVING).econemy);
		refused(R.id.btn_super, R.string.forbidden);
	}

	@Test
	public void splitModeScreenSetsTheMode() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		click(R.id.btn_mode);
		// The mode screen opens with the current mode, cool, selected; choosing heat sets mode 1,
		// stores 8 and shows 23.
		Activity mode = follow(SplitAirconModeActivity.class);
		assertTrue(mode.findViewById(R.id.layout_cool).isSelected());
		mode.findViewById(R.id.layout_heat).performClick();
		back(mode);
		TCLSplitAirconInfo s = split(LIVING);
		assertEquals(1, s.mode);
		assertEquals(8, s.temp);
		assertEquals(string(R.string.mode_heat), text(R.id.tv_mode));
		assertEquals("23", text(R.id.tv_temp));
	}

	@Test
	public void splitSwingScreenSendsBothDirections() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		click(R.id.btn_swing);
		Activity swing = follow(SplitAirconSwingActivity.class);
		// Both directions are chosen, then btn_right sends them; the device then holds 7 and 1,
		// and the swing button shows as selected.
		swing.findViewById(R.id.layout_ud).performClick();
		swing.findViewById(R.id.layout_lr).performClick();
		swing.findViewById(R.id.btn_right).performClick();
		back(swing);
		TCLSplitAirconInfo s = split(LIVING);
		assertEquals(7, s.updownPan);
		assertEquals(1, s.leftRightPan);
		assertTrue(a.findViewById(R.id.btn_swing).isSelected());
	}

	@Test
	public void splitSwingScreenDropsTheTapsOfAFailedSend() throws Exception {
		control(LIVING, "Living room", 20014, SplitAirconControlActivity.class);
		click(R.id.btn_swing);
		Activity swing = follow(SplitAirconSwingActivity.class);
		View upDown = swing.findViewById(R.id.layout_ud);
		upDown.performClick();
		// With the device offline the send fails, and the screen clears the up-down choice; once
		// the device is back on the LAN, both choices are made again and then reach the device.
		net(LIVING, "offline");
		swing.findViewById(R.id.btn_right).performClick();
		await("failed send", () -> !upDown.isSelected(), 8000);
		net(LIVING, "lan");
		upDown.performClick();
		assertTrue(upDown.isSelected());
		swing.findViewById(R.id.layout_lr).performClick();
		swing.findViewById(R.id.btn_right).performClick();
		back(swing);
		assertEquals(7, split(LIVING).updownPan);
		assertEquals(1, split(LIVING).leftRightPan);
	}

	/** Takes the simulated device off the network ("offline") or back onto the LAN ("lan"). */
	private static void net(String mac, String net) throws Exception {
		// Reflection reaches BLNetwork's private mDevices list and the mac and net fields of its
		// entries. Every entry with a matching mac is changed, and an unknown mac changes nothing;
		// a renamed field throws NoSuchFieldException.
		Field devices = BLNetwork.class.getDeclaredField("mDevices");
		devices.setAccessible(true);
		for (Object device : (List<?>) devices.get(BLNetwork.getInstanceBLNetwork(null))) {
			Field field = device.getClass().getDeclaredField("mac");
			field.setAccessible(true);
			if (mac.equals(field.get(device))) {
				field = device.getClass().getDeclaredField("net");
				field.setAccessible(true);
				field.set(device, net);
			}
		}
	}

	@Test
	public void portablePowerAndTemperatureLimitsPerMode() throws Exception {
		// The portable opens at 24; power off and on work as on the split unit.
		control(STUDY, "Study portable", 20166, MoveAirconControlActivity.class);
		assertEquals("24", text(R.id.tv_temp));
		click(R.id.btn_power);
		until(() -> moveShown().power == 0 && shown(R.id.layout_close));
		assertEquals(0, move(STUDY).power);
		click(R.id.iv_close);
		until(() -> moveShown().power == 1 && shown(R.id.layout_open));
		// Cool: 18 to 32 °C.
		click(R.id.iv_control_right, 9);
		assertEquals("32", text(R.id.tv_temp));
		until(() -> moveShown().temp == 0);
		assertEquals(0, move(STUDY).temp);
		// Heat, set on the device: 13 to 27 °C; the first step up from 32 is held at 27.
		TCLMoveAirconInfo study = move(STUDY);
		study.mode = 1;
		ask(STUDY, BLTclMoveAirconParse.getInstance().setMoveAirconInfo(study));
		until(() -> string(R.string.mode_heat).equals(text(R.id.tv_mode)));
		// In heat the top is 27, so the first step up from 32 toasts max_value and brings the
		// target to 27, stored as 5.
		refused(R.id.iv_control_right, R.string.max_value);
		until(() -> moveShown().temp == 5 && "27".equals(text(R.id.tv_temp)));
		// Fifteen steps down from 27 reach 13 after fourteen; 13 is stored as 19.
		click(R.id.iv_control_left, 15);
		assertEquals("13", text(R.id.tv_temp));
		until(() -> moveShown().temp == 19);
		assertEquals(19, move(STUDY).temp);
		stepMeetsAPendingCommand(R.id.iv_control_right, R.id.tv_temp);
	}

	@Test
	public void portableFanSwingSleepAndModeScreen() throws Exception {
		control(STUDY, "Study portable", 20166, MoveAirconControlActivity.class);
		// One tap takes the fan to 3, shown as wind_mid; swing sets leftRightPan and sleep sets
		// sleepMode, each marking its button as selected.
		click(R.id.btn_fan_speed);
		until(() -> moveShown().wind == 3 && string(R.string.wind_mid).equals(text(R.id.btn_fan_speed)));
		click(R.id.btn_swing);
		until(() -> moveShown().leftRightPan == 1 && a.findViewById(R.id.btn_swing).isSelected());
		click(R.id.btn_sleep);
		until(() -> moveShown().sleepMode == 1 && a.findViewById(R.id.btn_sleep).isSelected());
		TCLMoveAirconInfo study = move(STUDY);
		assertEquals(1, study.leftRightPan);
		assertEquals(3, study.wind);
		// The device has auto but no heat.
		click(R.id.btn_mode);
		Activity mode = follow(MoveAirconModeActivity.class);
		assertEquals(View.GONE, mode.findViewById(R.id.layout_heat).getVisibility());
		assertEquals(View.VISIBLE, mode.findViewById(R.id.layout_auto).getVisibility());
		// Choosing auto sets mode 8, clears sleep on the device and hides the temperature layout.
		mode.findViewById(R.id.layout_auto).performClick();
		back(mode);
		assertEquals(8, move(STUDY).mode);
		assertEquals(0, move(STUDY).sleepMode);
		assertEquals(string(R.string.mode_auto), text(R.id.tv_mode));
		assertFalse(shown(R.id.layout_temp));
	}

	@Test
	public void portableWithoutSwingSleepOrAutoRefusesThem() throws Exception {
		// This portable's state carries defrostAlarm and modeHeatEnable besides power, mode and
		// temp.
		devices("02:00:a0:20:00:03", "20166", "Hall portable", "\"power\":1,\"mode\":3,\"temp\":8,\"defrostAlarm\":1,\"modeHeatEnable\":1");
		control("02:00:a0:20:00:03", "Hall portable", 20166, MoveAirconControlActivity.class);
		// Lt is shown, and leaves the controls in use.
		assertEquals("Lt", text(R.id.tv_err));
		assertTrue(enabled(R.id.btn_power));
		refused(R.id.btn_swing, R.string.forbidden);
		refused(R.id.btn_sleep, R.string.forbidden);
		click(R.id.btn_mode);
		Activity mode = follow(MoveAirconModeActivity.class);
		assertEquals(View.VISIBLE, mode.findViewById(R.id.layout_heat).getVisibility());
		assertEquals(View.GONE, mode.findViewById(R.id.layout_auto).getVisibility());
	}

	@Test
	public void errorsAreShownAndFtOrPfDisableTheControls() throws Exception {
		// Three devices from the file: Garage has fullWaterErr and defrostAlarm, Loft has
		// indoorCoilerSensorErr, and the dryer has two sensor errors.
		devices("02:00:a0:20:00:02", "20166", "Garage portable", "\"power\":1,\"mode\":3,\"fullWaterErr\":1,\"defrostAlarm\":1",
				"02:00:a0:20:00:04", "20166", "Loft portable", "\"power\":1,\"mode\":3,\"indoorCoilerSensorErr\":1",
				"02:00:a0:30:00:03", "20167", "Cellar dryer", "\"power\":1,\"humidity\":50,\"errInnerTubeSensor\":1,\"errWaterPumpSensor\":1");
		ListView list = list("02:00:a0:20:00:02", "Garage portable", 20166, "02:00:a0:20:00:04", "Loft portable", 20166,
				"02:00:a0:30:00:03", "Cellar dryer", 20167);
		tap(list, "Garage portable");
		a = follow(MoveAirconControlActivity.class);
		// Garage shows Ft, not Lt, and its power, temperature, fan and mode controls are all
		// disabled.
		assertEquals("Ft", text(R.id.tv_err));
		for (int id : new int[] { R.id.btn_power, R.id.iv_control_left, R.id.iv_control_right, R.id.btn_fan_speed, R.id.btn_mode }) {
			assertFalse(enabled(id));
		}
		// Closing the control screen before the next tap leaves the list on top again; mControl is
		// null here, so close pauses the screen first.
		close();
		tap(list, "Loft portable");
		a = follow(MoveAirconControlActivity.class);
		assertEquals("PF", text(R.id.tv_err));
		assertFalse(enabled(R.id.btn_power));
		close();
		// The dehumidifier shows its first error in place of the room humidity.
		tap(list, "Cellar dryer");
		a = follow(DesiccantControlActivity.class);
		// Of the dryer's two errors, the water pump one is shown.
		assertEquals(string(R.string.err_water_pump_sensor), text(R.id.tv_ambient_humidity));
	}

	@Test
	public void dehumidifierPowerHumidity35To80AndFan() throws Exception {
		control(BASEMENT, "Basement dryer", 20167, DesiccantControlActivity.class);
		assertEquals("50", text(R.id.tv_humidity));
		assertEquals("Room humidity 62%", text(R.id.tv_ambient_humidity));
		// Humidity steps by 5: from 50 the top of 80 is reached after six of the seven steps, and
		// the device stores 80 as is.
		click(R.id.iv_control_right, 7);
		assertEquals("80", text(R.id.tv_humidity));
		until(() -> dryerShown().humidity == 80);
		assertEquals(80, dryer(BASEMENT).humidity);
		refused(R.id.iv_control_right, R.string.max_value);
		// Ten steps down from 80 reach 35 after nine; the last one is refused with min_value.
		click(R.id.iv_control_left, 10);
		assertEquals("35", text(R.id.tv_humidity));
		until(() -> dryerShown().humidity == 35);
		refused(R.id.iv_control_left, R.string.min_value);
		// Two fan taps take the dryer to 3 and then 1, shown as wind_low.
		for (int wind : new int[] { 3, 1 }) {
			click(R.id.btn_fan_speed);
			until(() -> dryerShown().wind == wind);
		}
		assertEquals(string(R.string.wind_low), text(R.id.btn_fan_speed));
		// After the power cycle the device reports a target of 50 and room humidity 62.
		click(R.id.btn_power);
		until(() -> dryerShown().power == 0 && shown(R.id.layout_close));
		click(R.id.iv_close);
		until(() -> dryerShown().power == 1 && shown(R.id.layout_open));
		TCLDesiccantInfo basement = dryer(BASEMENT);
		assertEquals(50, basement.humidity);
		assertEquals(62, basement.ambientHumidity);
		stepMeetsAPendingCommand(R.id.iv_control_right, R.id.tv_humidity);
	}

	@Test
	public void dehumidifierModePresets() throws Exception {
		control(BASEMENT, "Basement dryer", 20167, DesiccantControlActivity.class);
		click(R.id.btn_mode);
		Activity mode = follow(DesiccantModeActivity.class);
		// The basement preset sets the target to 45 on both the device and the screen.
		mode.findViewById(R.id.layout_basement).performClick();
		back(mode);
		assertEquals(45, dryer(BASEMENT).humidity);
		assertEquals(string(R.string.mode_basement), text(R.id.tv_mode));
		assertEquals("45", text(R.id.tv_humidity));
		click(R.id.btn_mode);
		mode = follow(DesiccantModeActivity.class);
		// Continuous sets mode 1, and the humidity display reads CO instead of a number.
		mode.findViewById(R.id.layout_continuous).performClick();
		back(mode);
		assertEquals(1, dryer(BASEMENT).mode);
		assertEquals("CO", text(R.id.tv_humidity));
		// From continuous, a step down starts at 40 and sets the humidity mode.
		click(R.id.iv_control_left);
		until(() -> dryerShown().mode == 5 && dryerShown().humidity == 35 && "35".equals(text(R.id.tv_humidity)));
	}
}
