/*
 * Base for the Robolectric tests. Before each test it drops the app's static device maps, the
 * ORMLite helper singleton and the BLNetwork singleton, and it fakes a connected Wi-Fi on
 * loopback; after each test it stops the app's refresh thread. The helpers run the UI as a user
 * would: launch the loader and read the screen it starts, tap or swipe with raw touch events, find
 * a list row by its name, and rename through a row's editor. await runs the main looper between
 * real sleeps, so background threads and queued UI work both move on while a condition is polled.
 */
package com.ralsadex.export;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralsadex.export.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import cn.com.broadlink.blnetwork.BLNetwork;

/**
 * Shared by the tests: each starts from a new app, database and device network, since the
 * sandbox keeps static fields from test to test.
 */
public abstract class TestSupport {

	@Before
	public void resetApp() throws Exception {
		// Nulled so the next launch builds them again. OpenHelperManager's instanceCount goes back
		// to 0 together with its helper, so the two stay in step.
		BaseApplication.mMapManageDevice = null;
		BaseApplication.mMapTclOwnDevice = null;
		setStatic(OpenHelperManager.class, "helper", null);
		setStatic(OpenHelperManager.class, "instanceCount", 0);
		setStatic(BLNetwork.class, "sInstance", null);
		// The app's refresh thread logs on every pass, and here its SystemClock.sleep moves only the
		// sandbox clock: kept, a long test's lines take gigabytes of heap.
		ShadowLog.setCaptureLogsEnabled(false);
		connectWifi();
	}

	@After
	public void stopApp() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// finish() is called only when the refresh thread exists, that is, when the test launched
		// the app.
		if (app.mDeviceRefreshThread != null) {
			app.finish();
		}
	}

	/**
	 * The phone's Wi-Fi: connected to HomeNet, with this machine's loopback address, so that what
	 * the app sends to its own address stays on this machine.
	 */
	public static void connectWifi() {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		// TclCloudTest's USER is this MAC with the colons removed.
		shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Runs the launcher as the system would; gives the screen it opens. */
	protected Intent launch() {
		// setup() creates, starts and resumes the loader. The intent it then started is returned
		// and must not be null.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** A touch on the view: a tap, or with dx < 0 a swipe to the left. */
	public static void touch(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		// Down at x 350, a move halfway, up at 350 + dx, 20 ms apart; with dx -300 the pointer
		// ends at x 50.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350 + dx / 2, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 350 + dx, 10, 0));
	}

	/** The row of the list whose tv_name reads name, scrolled into view; or null. */
	protected static View row(ListView list, String name) {
		for (int position = 0; position < list.getCount(); position++) {
			// setSelection scrolls the position into view and the idle lays it out, because only
			// rows on screen are children; each pass checks every child.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
				if (name.equals(text.getText().toString())) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Renames a row as a user does: long press, type the name, commit. */
	protected static void rename(ListView list, String name, String newName) {
		View row = row(list, name);
		row.findViewById(R.id.layout_normal).performLongClick();
		((EditText) row.findViewById(R.id.et_name)).setText(newName);
		row.findViewById(R.id.btn_commit).performClick();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity to resumed; a null intent starts it with none.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets background work and the main looper run until the condition holds. */
	protected static void await(String what, Callable<Boolean> condition, long ms) throws Exception {
		// Counted in real sleeps: the sandbox's clock moves with the app's SystemClock.sleep.
		for (long waited = 0; waited < ms; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// waited grows by 50 on each pass however long the idle and the condition took, so the
			// real wait can exceed ms.
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	protected static void awaitToast(final String text, long ms) throws Exception {
		await("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// String.valueOf turns a missing toast into "null" rather than throwing, so the
				// wait just goes on.
				return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		}, ms);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// Reflection reaches private statics; the value must fit the field's type, for example 0
		// for an int count.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
