/*
 * Exercises the timer screens of the split, portable and dryer against the device network set up
 * by stubs/devices.json, with the server zone forced through the blnetwork.timezone property.
 * start stores a ManageDevice and opens the list. timers() taps the device's row and then the
 * control screen's btn_timer. add, time and save drive the editor and hand its result back to the
 * list. The device's tasks are read and written directly through BLNetwork with TimerParse frames,
 * so a test can seed tasks in server time and check what the UI sent, down to the command bytes
 * and the describe value.
 */
package com.ralsadex.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.export.activity.SplitAirconControlActivity;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.timer.DesiccantTimerTool;
import com.ralsadex.export.timer.MoveAirconTimerTool;
import com.ralsadex.export.timer.SplitAirconTimerTool;
import com.ralsadex.export.tool.DateTimeReceiver;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The timer jobs, from a control screen's btn_timer on. The phone runs in UTC and the device
 * network's server 5:30 ahead, so a task the device keeps at 15:30 shows at 10:00.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest extends TestSupport {
	/**
	 * Type codes that start a split, a portable and a dryer. SPLIT_ON below is 1 + 6 + 160 = 167;
	 * adding 1 << 12, which is 4096, sets the half step the Fahrenheit tests use.
	 */
	private static final int SPLIT = 20014, PORTABLE = 20166, DRYER = 20167;
	/** A split on-timer: cool, 26 °C (31 - 5), auto fan; and an off-timer. */
	private static final int SPLIT_ON = 1 + (3 << 1) + (5 << 5), OFF = 0;
	/**
	 * Week arrays begin with Sunday at index 0, so this is Monday only; adding Sunday later in the
	 * file gives {1, 1, 0, …}.
	 */
	private static final int MONDAY[] = { 0, 1, 0, 0, 0, 0, 0 };

	/**
	 * Saved when the test object is built, so that phoneZone can undo the zone that
	 * timeZoneChangeQueriesTheDeviceAgainOnResume sets.
	 */
	private final TimeZone mPhoneZone = TimeZone.getDefault();
	private DeviceListActivity mDevices;
	private ManageDevice mDevice;
	private ActivityController<? extends Activity> mList;

	@Before
	public void serverZone() {
		System.setProperty("blnetwork.timezone", "GMT+05:30");
		// The server runs 5:30 ahead. DateTimeReceiver's zone-change state is static, so it is
		// reset before each test.
		DateTimeReceiver.setTimeZoneChange(false);
	}

	@After
	public void phoneZone() {
		System.clearProperty("blnetwork.timezone");
		TimeZone.setDefault(mPhoneZone);
	}

	/** Starts the app with the device of stubs/devices.json stored, as after activation. */
	private void start(String mac, String name, int type) throws Exception {
		// As in TclLanTest: the first launch makes the database, CompanyInfo marks activation, the
		// device is stored with createOrUpdate, and the second launch's intent opens the list.
		launch();
		BaseApplication.mDatabaseHelper.getCompanyInfoDao().create(new CompanyInfo());
		mDevice = new ManageDevice();
		mDevice.setDeviceMac(mac);
		mDevice.setDeviceName(name);
		mDevice.setDeviceType((short) type);
		BaseApplication.mDatabaseHelper.getManageDeviceDao().createOrUpdate(mDevice);
		mDevices = open(DeviceListActivity.class, launch());
	}

	/** Taps the device's row, then btn_timer on its control screen; gives the timer list. */
	private Activity timers() throws Exception {
		touch(row((ListView) mDevices.findViewById(R.id.lv_device_list), mDevice.getDeviceName()).findViewById(R.id.layout_normal), 0);
		ActivityController<? extends Activity> control = next(mDevices);
		control.get().findViewById(R.id.btn_timer).performClick();
		mList = next(control.get());
		// The control screen is paused so that only the timer list is in front.
		control.pause();
		return mList.get();
	}

	/** Builds the screen that from started, as the system would. */
	private static ActivityController<? extends Activity> next(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in next[0]
		// for the build below.
		await("a started screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
		// The class is loaded from the name in the intent, so whichever screen the app chose gets
		// built and taken to resumed.
		return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup();
	}

	/** Opens the on or off tab and its add button's editor. */
	private Activity add(boolean on) throws Exception {
		mList.get().findViewById(on ? R.id.tv_timer_on : R.id.tv_timer_off).performClick();
		mList.get().findViewById(R.id.iv_timer_add).performClick();
		return next(mList.get()).get();
	}

	/** Steps the editor's minutes, then its hours, until it shows hhmm. */
	private static void time(Activity editor, String hhmm) {
		// Each click steps one unit, and the loops end only when the shown value matches. hhmm
		// must therefore use values the steppers reach, written as the display writes them, for
		// example "07:45".
		while (!hhmm.endsWith(":" + text(editor, R.id.tv_time_min))) {
			editor.findViewById(R.id.iv_time_min_add).performClick();
		}
		while (!hhmm.startsWith(text(editor, R.id.tv_time_hour) + ":")) {
			editor.findViewById(R.id.iv_time_hour_add).performClick();
		}
	}

	/** Saves the editor and hands its result back to the list, as the system would. */
	private void save(Activity editor) throws Exception {
		// An earlier save's toast must not meet this save's wait.
		ShadowToast.reset();
		// btn_right saves. The editor must toast saving_succ and finish, and its result is then
		// passed to the list as onActivityResult would receive it.
		editor.findViewById(R.id.btn_right).performClick();
		awaitToast(string(R.string.saving_succ), 5000);
		assertTrue(editor.isFinishing());
		shadowOf(mList.get()).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private static View row(Activity list, int id, int position) {
		// The idle lets the adapter lay out its rows before the child is read; position counts
		// visible children.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) list.findViewById(id)).getChildAt(position);
	}

	private static String text(Activity in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private byte[] send(byte[] frame) {
		// Wraps a TimerParse frame for mDevice, dispatches it through BLNetwork, and returns the
		// data bytes of the reply.
		return BLNetworkParser.getByteResult(BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, frame))).getData();
	}

	/** The device's tasks, in server time. */
	private ArrayList<PeriodInfo> tasks() {
		// Tasks come back in server time and in the device's order, so get(0) is the first one
		// stored.
		return TimerParse.getInstance().parseAllTimerList(send(TimerParse.getInstance().queryAllTimerList())).getPeriodList();
	}

	/** Stores a task on the device, as another phone would: at server time h:m. */
	private void seed(int h, int m, int describe, int[] week) {
		PeriodInfo task = new PeriodInfo();
		task.setHour(h);
		task.setMinute(m);
		task.setEnable(1);
		task.setDescribe(describe);
		// A fixed command {7, 8, 9}, which enableSwitchFlipsAWeeklyTimer expects back unchanged
		// after the switch.
		task.setCmd(new byte[] { 7, 8, 9 });
		// Cloned so that the shared MONDAY array is never changed through a task.
		task.setWeek(week.clone());
		send(TimerParse.getInstance().addPeriodTask(task));
	}

	@Test
	public void timerButtonListsTheDeviceTimersInPhoneTime() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		// 15:30 server time on Monday is 10:00 phone time on Monday. 2:00 server time is 20:30
		// phone time, and with OFF and an empty week it lands in the one-time off list.
		seed(15, 30, SPLIT_ON, MONDAY);
		seed(2, 0, OFF, new int[7]);
		Activity list = timers();
		View week = row(list, R.id.lv_on_week, 0);
		assertEquals("10:00", text(week, R.id.tv_time));
		// week_pre, then each day's short name followed by a space.
		assertEquals(string(R.string.week_pre) + string(R.string.week_mon_s) + " ", text(week, R.id.tv_week));
		list.findViewById(R.id.tv_timer_off).performClick();
		View once = row(list, R.id.lv_off_once, 0);
		assertEquals("20:30", text(once, R.id.tv_time));
		assertEquals(string(R.string.power_off), text(once, R.id.tv_right));
	}

	@Test
	public void onTimerIsAddedWithItsCommandAndDescribe() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		Activity list = timers();
		Activity editor = add(true);
		// 07:45 phone time is 13:15 server time.
		time(editor, "07:45");
		// One step up from the editor's default of 26 gives 27, which is sent as temp 4 (31 - 27).
		editor.findViewById(R.id.iv_temp_add).performClick();
		editor.findViewById(R.id.tv_mode_heat).performClick();
		editor.findViewById(R.id.tv_fan_high).performClick();
		save(editor);
		View row = row(list, R.id.lv_on_once, 0);
		assertEquals("07:45", text(row, R.id.tv_time));
		assertEquals("27℃", text(row, R.id.tv_center));
		assertEquals(string(R.string.mode_heat_s), text(row, R.id.tv_mid_right));
		assertEquals(string(R.string.wind_high), text(row, R.id.tv_right));
		PeriodInfo task = tasks().get(0);
		assertEquals("13:15", task.getHour() + ":" + task.getMinute());
		TCLSplitAirconInfo sent = BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(task.getCmd());
		assertEquals("1 1 4 5", sent.power + " " + sent.mode + " " + sent.temp + " " + sent.wind);
		// The describe stored with the task must equal what SplitAirconTimerTool derives from the
		// same sent info.
		assertEquals(SplitAirconTimerTool.setTimerDescribe(sent), task.getDescribe());

		// A second one-time timer at the same time is refused.
		editor = add(true);
		time(editor, "07:45");
		// btn_right is clicked directly: the refusal must leave the editor open and the device
		// still holding one task.
		editor.findViewById(R.id.btn_right).performClick();
		assertEquals(string(R.string.has_same_timer), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(1, tasks().size());
	}

	@Test
	public void offTimerSendsPowerOffOnItsWeekDays() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		Activity list = timers();
		Activity editor = add(false);
		// 20:00 phone time plus 5:30 is 01:30 on the next day, so the week shifts as asserted
		// below.
		time(editor, "20:00");
		editor.findViewById(R.id.tv_week_mon).performClick();
		editor.findViewById(R.id.tv_week_fri).performClick();
		save(editor);
		View row = row(list, R.id.lv_off_week, 0);
		assertEquals("20:00", text(row, R.id.tv_time));
		assertEquals(string(R.string.week_pre) + string(R.string.week_mon_s) + " " + string(R.string.week_fri_s) + " ",
				text(row, R.id.tv_week));
		// 20:00 on Monday and Friday is 01:30 on Tuesday and Saturday on the server.
		PeriodInfo task = tasks().get(0);
		assertEquals("1:30", task.getHour() + ":" + task.getMinute());
		// Monday at index 1 moves to Tuesday at 2, and Friday at 5 moves to Saturday at 6.
		assertArrayEquals(new int[] { 0, 0, 1, 0, 0, 0, 1 }, task.getWeek());
		assertEquals(0, BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(task.getCmd()).power);
		// Both the command and its describe must carry power 0.
		assertEquals(0, SplitAirconTimerTool.getTimerDescribe(task.getDescribe()).power);
	}

	@Test
	public void tapEditsTheTimerOnItsIndex() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		// Index 0 is the one-time 6:00 task; index 1 is the Monday 15:30 task, the only row in the
		// weekly list.
		seed(6, 0, SPLIT_ON, new int[7]);
		seed(15, 30, SPLIT_ON, MONDAY);
		Activity list = timers();
		touch(row(list, R.id.lv_on_week, 0), 0);
		Activity editor = next(list).get();
		// 15:30 server time shows as 10:00, and SPLIT_ON's offset of 5 shows as 26.
		assertEquals("10:00 26", text(editor, R.id.tv_time_hour) + ":" + text(editor, R.id.tv_time_min) + " " + text(editor, R.id.tv_temp));
		// 26 becomes 25, which is sent as 6 (31 - 25), and Sunday joins Monday.
		editor.findViewById(R.id.iv_temp_minus).performClick();
		editor.findViewById(R.id.tv_week_sun).performClick();
		save(editor);
		assertEquals(string(R.string.week_pre) + string(R.string.week_mon_s) + " " + string(R.string.week_sun_s) + " ",
				text(row(list, R.id.lv_on_week, 0), R.id.tv_week));
		ArrayList<PeriodInfo> tasks = tasks();
		assertEquals(2, tasks.size());
		// The edit must rewrite index 1 in place, leaving the count at 2.
		assertEquals(1, tasks.get(1).getIndex());
		assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 0 }, tasks.get(1).getWeek());
		assertEquals(6, BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(tasks.get(1).getCmd()).temp);
		// A one-time timer keeps its own time while its temperature changes.
		touch(row(list, R.id.lv_on_once, 0), 0);
		editor = next(list).get();
		editor.findViewById(R.id.iv_temp_add).performClick();
		save(editor);
		// 26 stepped up to 27 is sent as 4.
		assertEquals(4, BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(tasks().get(0).getCmd()).temp);
	}

	@Test
	public void swipeAndConfirmDeletesTheTimer() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		// These show as 10:00 and 11:00; the first row is the one deleted.
		seed(15, 30, SPLIT_ON, new int[7]);
		seed(16, 30, SPLIT_ON, new int[7]);
		final Activity list = timers();
		View row = row(list, R.id.lv_on_once, 0);
		touch(row, -300);
		row.findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("row removed", () -> ((ListView) list.findViewById(R.id.lv_on_once)).getCount() == 1, 5000);
		assertEquals("11:00", text(row(list, R.id.lv_on_once, 0), R.id.tv_time));
		// The remaining task keeps index 1; the delete does not renumber it.
		assertEquals(1, tasks().get(0).getIndex());
		assertEquals(1, tasks().size());
	}

	@Test
	public void enableSwitchFlipsAWeeklyTimer() throws Exception {
		start("02:00:a0:10:00:01", "Living room", SPLIT);
		seed(15, 30, SPLIT_ON, MONDAY);
		Activity list = timers();
		row(list, R.id.lv_on_week, 0).findViewById(R.id.iv_enable).performClick();
		// Only the enable flag may change; the command, time and week are checked against what was
		// seeded.
		await("disabled", () -> tasks().get(0).getEnable() == 0, 5000);
		PeriodInfo task = tasks().get(0);
		assertArrayEquals(new byte[] { 7, 8, 9 }, task.getCmd());
		assertEquals("15:30", task.getHour() + ":" + task.getMinute());
		assertArrayEquals(MONDAY, task.getWeek());
		ImageView icon = (ImageView) row(list, R.id.lv_on_week, 0).findViewById(R.id.iv_enable);
		// getCreatedFromResId tells which drawable the icon was set from.
		assertEquals(R.drawable.timer_switch_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fahrenheitSplitEditsItsTimersInFahrenheit() throws Exception {
		// A second split MAC. Timers seeded with the half step must read 80℉ in the list and in
		// both editors.
		start("02:00:a0:10:00:03", "Office AC", SPLIT);
		// 80 °F is sent as 26 (31 - 5) with the half step set.
		int on80 = SPLIT_ON + (1 << 12);
		// on80 is 167 + 4096 = 4263.
		seed(15, 30, on80, new int[7]);
		seed(16, 30, on80, MONDAY);
		Activity list = timers();
		View once = row(list, R.id.lv_on_once, 0);
		assertEquals("80℉", text(once, R.id.tv_center));
		touch(once, 0);
		Activity editor = next(list).get();
		assertEquals("80℉", text(editor, R.id.tv_temp) + text(editor, R.id.tv_temp_unit));
		touch(row(list, R.id.lv_on_week, 0), 0);
		editor = next(list).get();
		assertEquals("80℉", text(editor, R.id.tv_temp) + text(editor, R.id.tv_temp_unit));
	}

	@Test
	public void portableTimerIsAddedAndEditedInItsUnit() throws Exception {
		start("02:00:a0:20:00:01", "Study portable", PORTABLE);
		TCLMoveAirconInfo state = new TCLMoveAirconInfo();
		state.power = 1;
		state.tempUit = 1;
		// The portable is set through a plain set command to power 1 and tempUit 1 before the
		// timer list opens. Its editor then reaches 80℉ after one step up.
		BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setData(mDevice, BLTclMoveAirconParse.getInstance().setMoveAirconInfo(state)));
		Activity list = timers();
		Activity editor = add(true);
		time(editor, "09:00");
		editor.findViewById(R.id.iv_temp_add).performClick();
		save(editor);
		View row = row(list, R.id.lv_on_once, 0);
		assertEquals("80℉", text(row, R.id.tv_center));
		// 80 °F is sent as 26 (32 - 6) with the half step set.
		TCLMoveAirconInfo sent = BLTclMoveAirconParse.getInstance().parseMoveAirconInfo(tasks().get(0).getCmd());
		// The sent values must be temp 6, fahrenheit 1 and tempUit 1.
		assertEquals("6 1 1", sent.temp + " " + sent.fahrenheit + " " + sent.tempUit);
		touch(row, 0);
		editor = next(list).get();
		assertEquals("80℉", text(editor, R.id.tv_temp) + text(editor, R.id.tv_temp_unit));
	}

	@Test
	public void seventeenthTimerIsRefused() throws Exception {
		start("02:00:a0:20:00:01", "Study portable", PORTABLE);
		// 16 one-time off tasks, at 0:00 through 15:00 server time, fill the device.
		for (int i = 0; i < 16; i++) {
			seed(i, 0, OFF, new int[7]);
		}
		Activity list = timers();
		list.findViewById(R.id.iv_timer_add).performClick();
		// The add button must refuse at once with max_value and start no editor.
		assertEquals(string(R.string.max_value), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void dehumidifierTimersCarryHumidityOrPowerOff() throws Exception {
		start("02:00:a0:30:00:01", "Basement dryer", DRYER);
		Activity list = timers();
		Activity editor = add(true);
		time(editor, "08:00");
		// Bedroom mode with high fan; the row must show 55%, and the command must carry power 1,
		// mode 4, humidity 55 and wind 3.
		editor.findViewById(R.id.tv_mode_bedroom).performClick();
		editor.findViewById(R.id.tv_fan_high).performClick();
		save(editor);
		View row = row(list, R.id.lv_on_once, 0);
		assertEquals("55% " + string(R.string.mode_bedroom), text(row, R.id.tv_center) + " " + text(row, R.id.tv_mid_right));
		// An off timer at 09:00 becomes the second task, with power 0 in both its command and its
		// describe.
		editor = add(false);
		time(editor, "09:00");
		save(editor);
		assertEquals(string(R.string.power_off), text(row(list, R.id.lv_off_once, 0), R.id.tv_right));
		ArrayList<PeriodInfo> tasks = tasks();
		TCLDesiccantInfo on = BLTclDesiccantParse.getInstance().parseDesiccantInfo(tasks.get(0).getCmd());
		assertEquals("1 4 55 3", on.power + " " + on.mode + " " + on.humidity + " " + on.wind);
		assertEquals(0, BLTclDesiccantParse.getInstance().parseDesiccantInfo(tasks.get(1).getCmd()).power);
		assertEquals(0, DesiccantTimerTool.getTimerDescribe(tasks.get(1).getDescribe()).power);
	}

	@Test
	public void timeZoneChangeQueriesTheDeviceAgainOnResume() throws Exception {
		start("02:00:a0:30:00:01", "Basement dryer", DRYER);
		// A one-time dryer task at 15:30 server time, which shows as 10:00 on a UTC phone.
		seed(15, 30, 1 + (3 << 1) + (50 << 5) + (1 << 12), new int[7]);
		final Activity list = timers();
		assertEquals("10:00", text(row(list, R.id.lv_on_once, 0), R.id.tv_time));
		// The phone moves to GMT+01:00: 15:30 at +5:30 is 10:00 UTC, so it should now show 11:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// After the pause and resume the list must query the device again and show 11:00 within 5
		// s.
		mList.pause().resume();
		await("new time", () -> "11:00".equals(text(row(list, R.id.lv_on_once, 0), R.id.tv_time)), 5000);
	}

	@Test
	public void tclDeviceHasNoTimers() throws Exception {
		launch();
		// A TCL device whose send always returns null, with a blank split state; the control
		// screen opens without an intent.
		BaseApplication.mControlDevice = new TCLDevice("tcl-1", "Bedroom", "14", 1) {
			public String send(String msg) {
				return null;
			}
		};
		BaseApplication.mControlInfo = new TCLSplitAirconInfo();
		ActivityController<SplitAirconControlActivity> control = Robolectric.buildActivity(SplitAirconControlActivity.class).setup();
		control.get().findViewById(R.id.btn_timer).performClick();
		// The timer button must toast not_supported and start no screen.
		assertEquals(string(R.string.not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(control.get()).getNextStartedActivity());
		control.pause();
	}

	/** Phone time to server time and back: hours, minutes and, across midnight, the week days. */
	@Test
	public void serverTimeShiftsTimeAndWeekDays() throws Exception {
		launch();
		// A zone 12 hours off in which it is the phone's day now; a timer at 23:00 (or 01:00)
		// then falls on the server's next (or previous) day, one at 05:00 (or 20:00) does not.
		boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
		// Morning, at +12: 23:30 Monday becomes 11:30 Tuesday and 5:30 becomes 17:30. Afternoon,
		// at -12: 1:30 Monday becomes 13:30 Sunday and 20:30 becomes 8:30.
		System.setProperty("blnetwork.timezone", morning ? "GMT+12:00" : "GMT-12:00");
		PeriodInfo crossing = period(morning ? 23 : 1, MONDAY);
		PeriodInfo same = period(morning ? 5 : 20, MONDAY);
		ServerTimeUtils.parseToServerPeriodInfo(crossing);
		ServerTimeUtils.parseToServerPeriodInfo(same);
		assertEquals(morning ? 11 : 13, crossing.getHour());
		assertArrayEquals(morning ? new int[] { 0, 0, 1, 0, 0, 0, 0 } : new int[] { 1, 0, 0, 0, 0, 0, 0 }, crossing.getWeek());
		assertEquals(morning ? 17 : 8, same.getHour());
		assertArrayEquals(MONDAY, same.getWeek());

		AllTimerListResult back = new AllTimerListResult();
		back.getPeriodList().add(crossing);
		back.getPeriodList().add(same);
		// Converting back must restore the phone hours and Monday for both tasks.
		ServerTimeUtils.parseToLocalTimerList(back);
		assertEquals(morning ? 23 : 1, crossing.getHour());
		assertArrayEquals(MONDAY, crossing.getWeek());
		assertEquals(morning ? 5 : 20, same.getHour());
		assertArrayEquals(MONDAY, same.getWeek());

		// Half-hour zones shift the minutes too.
		System.setProperty("blnetwork.timezone", "GMT+05:30");
		// 23:30 plus 5:30 is 05:00, so the minute wraps to 0.
		PeriodInfo half = ServerTimeUtils.parseToServerPeriodInfo(period(23, new int[7]));
		assertEquals("5:0", half.getHour() + ":" + half.getMinute());
		// A phone zone that the date text names in letters (AEDT, AEST) converts as well.
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		// The list returned must equal the one given, with no failure on a zone the date text
		// names in letters.
		assertEquals(back, ServerTimeUtils.parseToLocalTimerList(back));
	}

	private static PeriodInfo period(int hour, int[] week) {
		// The minute is always 30; the week is cloned so MONDAY stays unchanged.
		PeriodInfo p = new PeriodInfo();
		p.setHour(hour);
		p.setMinute(30);
		p.setWeek(week.clone());
		return p;
	}

	@Test
	public void describeKeepsEveryFieldOfEachKind() {
		TCLSplitAirconInfo split = new TCLSplitAirconInfo();
		split.power = 1;
		split.mode = 8;
		split.temp = 15;
		split.wind = 5;
		split.fahrenheit = 1;
		// Each kind's describe must round-trip every field. The portable's power comes back 0
		// because it is never set.
		SplitAirconTimerTool.SplitAirconTimerInfo s = SplitAirconTimerTool.getTimerDescribe(SplitAirconTimerTool.setTimerDescribe(split));
		assertEquals("1 8 15 5 1", s.power + " " + s.mode + " " + s.temp + " " + s.wind + " " + s.fahrenheit);
		TCLMoveAirconInfo move = new TCLMoveAirconInfo();
		move.mode = 7;
		move.temp = 19;
		move.wind = 5;
		move.fahrenheit = 1;
		MoveAirconTimerTool.MoveAirconTimerInfo m = MoveAirconTimerTool.getTimerDescribe(MoveAirconTimerTool.setTimerDescribe(move));
		assertEquals("0 7 19 5 1", m.power + " " + m.mode + " " + m.temp + " " + m.wind + " " + m.fahrenheit);
		TCLDesiccantInfo dryer = new TCLDesiccantInfo();
		dryer.power = 1;
		dryer.mode = 5;
		dryer.humidity = 80;
		dryer.wind = 3;
		DesiccantTimerTool.DesiccantTimerInfo d = DesiccantTimerTool.getTimerDescribe(DesiccantTimerTool.setTimerDescribe(dryer));
		assertEquals("1 5 80 3", d.power + " " + d.mode + " " + d.humidity + " " + d.wind);
	}
}
