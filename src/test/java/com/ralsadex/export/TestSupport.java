package com.ralsadex.export;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralsadex.export.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cn.com.broadlink.blnetwork.BLNetwork;

/**
 * Shared by the tests: each starts from a new app, database and device network, since the
 * sandbox keeps static fields from test to test.
 */
public abstract class TestSupport {

	@Before
	public void resetApp() throws Exception {
		BaseApplication.mMapManageDevice = null;
		BaseApplication.mMapTclOwnDevice = null;
		setStatic(OpenHelperManager.class, "helper", null);
		setStatic(OpenHelperManager.class, "instanceCount", 0);
		setStatic(BLNetwork.class, "sInstance", null);
	}

	@After
	public void stopApp() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		if (app.mDeviceRefreshThread != null) {
			app.finish();
		}
	}

	/** Runs the launcher as the system would; gives the screen it opens. */
	protected Intent launch() {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets background work and the main looper run until the condition holds. */
	protected static void await(String what, Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	protected static void awaitToast(final String text, long ms) throws Exception {
		await("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		}, ms);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
