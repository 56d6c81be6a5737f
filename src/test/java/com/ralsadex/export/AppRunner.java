package com.ralsadex.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs the app in its host, Robolectric: starts the launcher that the manifest names, follows
 * each activity it opens and prints what each screen shows. Not a test (surefire skips it);
 * run it with: mvn -q test -Dtest=AppRunner [-Dsteps="..."]. Its screen is a tall phone's, so
 * that long lists show whole.
 *
 * steps, separated by ';': click:TARGET, longclick:TARGET, tap:TARGET (a touch), fling:TARGET
 * (a left swipe), type:TARGET=text, wait:MS, back, finish. TARGET is a view id name, or
 * LIST#ROW for a list row, or LIST#ROW/ID for a view in that row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AppRunner {
	private final Deque<Activity> mStack = new ArrayDeque<Activity>();
	private String mLastScreen = "";
	private CharSequence mLastToast;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.connectWifi();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		settle(2000);
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			act(step);
			settle(1500);
		}
		settle(3000);
	}

	private void start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		mStack.push(Robolectric.buildActivity(type, intent).setup().get());
	}

	/** Lets the app run for ms, following started activities and printing each change. */
	private void settle(long ms) throws Exception {
		long waited = 0;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null) {
					start(next);
				}
			}
			while (!mStack.isEmpty() && mStack.peek().isFinishing()) {
				Activity done = mStack.pop();
				if (!mStack.isEmpty() && shadowOf(done).getResultCode() != 0) {
					// Hands a result back to the screen that asked for it.
					shadowOf(mStack.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
			}
			print();
			Thread.sleep(100);
			waited += 100;
		} while (waited < ms);
	}

	private void print() {
		StringBuilder screen = new StringBuilder();
		if (mStack.isEmpty()) {
			screen.append("(no screen)");
		} else {
			Activity top = mStack.peek();
			screen.append("[").append(top.getClass().getSimpleName()).append("]");
			texts(top.getWindow().getDecorView(), screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				screen.append("\n  dialog:");
				texts(dialog.getWindow().getDecorView(), screen);
			}
		}
		if (!screen.toString().equals(mLastScreen)) {
			mLastScreen = screen.toString();
			System.out.println(mLastScreen);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != mLastToast) {
			mLastToast = toast;
			System.out.println("  toast: " + toast);
		}
	}

	private void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			out.append("\n  ").append(id).append(view instanceof EditText ? " [" : " \"")
					.append(((TextView) view).getText()).append(view instanceof EditText ? "]" : "\"");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	private void act(String step) {
		Activity top = mStack.peek();
		String[] parts = step.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		if (parts[0].equals("back")) {
			top.onBackPressed();
		} else if (parts[0].equals("finish")) {
			top.finish();
		} else if (parts[0].equals("wait")) {
			try {
				settle(Long.parseLong(arg));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (parts[0].equals("type")) {
			String[] target = arg.split("=", 2);
			((EditText) find(top, target[0])).setText(target[1]);
		} else if (parts[0].equals("click")) {
			find(top, arg).performClick();
		} else if (parts[0].equals("longclick")) {
			find(top, arg).performLongClick();
		} else if (parts[0].equals("tap") || parts[0].equals("fling")) {
			TestSupport.touch(find(top, arg), parts[0].equals("fling") ? -300 : 0);
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private View find(Activity activity, String target) {
		String[] path = target.split("/", 2);
		String[] row = path[0].split("#", 2);
		View view = activity.findViewById(id(activity, row[0]));
		if (view == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			view = dialog == null ? null : dialog.findViewById(id(activity, row[0]));
		}
		if (row.length > 1) {
			ListView list = (ListView) view;
			int position = Integer.parseInt(row[1]);
			view = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		if (path.length > 1) {
			view = view.findViewById(id(activity, path[1]));
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + target);
		}
		return view;
	}

	/** The app's id of that name, else the platform's (a dialog's button1, say). */
	private int id(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
	}
}
