/*
 * Drives the app from the launcher without asserting anything. mStack mirrors the activity back
 * stack as Robolectric controllers, with the shown screen first. start hides the current screen
 * and pushes the new one. settle advances the main looper in 100 ms slices and applies every
 * started or finished activity to the stack. act performs one step on the top screen. surfaces
 * calls the fake surface holders' callbacks itself, so a screen's preview callbacks run when it
 * shows and when it hides.
 */
package com.ralsadex.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Runs the app in its host, Robolectric: starts the launcher that the manifest names, follows
 * each activity it opens through its lifecycle as Android does (a covered screen is paused and
 * stopped, a finished one destroyed, the one shown again restarted and resumed) and prints what
 * each screen shows. Not a test (surefire skips it); run it with:
 * mvn -q test -Dtest=AppRunner [-Dsteps="..."]. Its screen is a tall phone's, so that long lists
 * show whole.
 *
 * steps, separated by ';': click:TARGET, longclick:TARGET (nothing happens on a view that is
 * disabled or not shown), tap:TARGET (a touch), fling:TARGET (a left swipe), type:TARGET=text,
 * wait:MS, back, finish, qr:TEXT (the camera sees a QR code of TEXT), timezone:ZONE (the phone's
 * time zone changes). TARGET is a view id name, or LIST#ROW for a list row, or LIST#ROW/ID for a
 * view in that row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AppRunner {
	/**
	 * The head of the deque is the shown screen; push and peek both work at the head.
	 */
	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
	private String mLastScreen = "";
	/**
	 * Compared by identity, so one toast prints once, while a new toast with the same text prints
	 * again.
	 */
	private CharSequence mLastToast;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLog.setCaptureLogsEnabled(false); // as in the tests: the refresh thread's lines would fill the heap
		// Called before the launcher starts, so the launch already sees its effect.
		TestSupport.connectWifi();
		// The launch intent comes from the package manager, so the manifest's launcher activity is
		// the one that starts.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		settle(2000);
		String steps = System.getProperty("steps", "");
		// An empty steps property splits into one empty string, which the isEmpty check skips;
		// spaces around each step are trimmed.
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			act(step);
			// Each step is followed by 1.5 s of slices, so activities it starts and work it posts
			// settle before the next step.
			settle(1500);
		}
		settle(3000);
	}

	private void start(Intent intent) throws Exception {
		// The intent must name its activity class; this is why settle skips intents without a
		// component.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!mStack.isEmpty()) {
			hide(mStack.peek());
		}
		// setup runs create, start, postCreate, resume and visible, so the new screen is fully
		// resumed before its surfaces are created.
		mStack.push(Robolectric.buildActivity(type, intent).setup());
		surfaces(top(), true);
	}

	private Activity top() {
		return mStack.peek().get();
	}

	/** The top screen is covered or goes: paused and stopped, its surfaces gone. */
	private void hide(ActivityController<? extends Activity> screen) {
		// Surfaces are destroyed before pause and stop, so a screen's surfaceDestroyed runs while
		// it is still resumed.
		surfaces(screen.get(), false);
		screen.pause().stop();
	}

	/** The host's preview surfaces of a screen that shows (created) or hides. */
	private void surfaces(View view, boolean created) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			// Calls the callbacks registered on the fake holder directly, passing each one the
			// view's real holder.
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				if (created) {
					callback.surfaceCreated(holder);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i), created);
			}
		}
	}

	private void surfaces(Activity activity, boolean created) {
		surfaces(activity.getWindow().getDecorView(), created);
	}

	/** Lets the app run for ms, following started activities and printing each change. */
	private void settle(long ms) throws Exception {
		long waited = 0;
		do {
			// Runs the main-looper tasks due within the next 100 ms of simulated time; for
			// example, DeviceListActivity's 3 s refresh comes after thirty slices.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next;
			// Starts every activity requested since the last slice, in order; an intent without a
			// component is dropped.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null) {
					start(next);
				}
			}
			boolean shownAgain = false;
			// Pops finished screens off the top; for example, a QR screen that calls finish is
			// popped and destroyed, and its result goes to the screen below.
			while (!mStack.isEmpty() && top().isFinishing()) {
				ActivityController<? extends Activity> done = mStack.pop();
				if (!shownAgain) {
					// The one resumed screen; those below it are stopped already.
					hide(done);
				}
				done.destroy();
				// Result code 0 is RESULT_CANCELED, so only a screen that set a non-zero code,
				// such as RESULT_OK (-1), delivers a result; leaving with back delivers nothing.
				if (!mStack.isEmpty() && shadowOf(done.get()).getResultCode() != 0) {
					// Hands a result back to the screen that asked for it.
					shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				// Records that a screen below must be resumed at the end of this slice.
				shownAgain = true;
			}
			// The iterator's remove allows deleting while walking, which a for-each over the deque
			// would not.
			for (Iterator<ActivityController<? extends Activity>> it = mStack.iterator(); it.hasNext();) {
				ActivityController<? extends Activity> covered = it.next();
				if (covered.get().isFinishing()) {
					// Finished under another screen (a launcher that opened the next one): stopped.
					it.remove();
					covered.destroy();
				}
			}
			// Only the new top is restarted and resumed, and only once, however many screens were
			// popped above it.
			if (shownAgain && !mStack.isEmpty()) {
				mStack.peek().restart().resume();
				surfaces(top(), true);
			}
			print();
			// The real sleep gives the app's background threads 100 ms of real time between
			// slices.
			Thread.sleep(100);
			// settle(ms) therefore takes ms/100 slices; for example, 2000 gives 20, and any ms up
			// to 100 still gives one, because the loop checks its condition after each slice.
			waited += 100;
		} while (waited < ms);
	}

	private void print() {
		StringBuilder screen = new StringBuilder();
		if (mStack.isEmpty()) {
			screen.append("(no screen)");
		} else {
			Activity top = top();
			screen.append("[").append(top.getClass().getSimpleName()).append("]");
			texts(top.getWindow().getDecorView(), screen);
			// Only the latest dialog is checked, and only while it is showing.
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
		// A hidden view hides all of its children, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Views without an id print with an empty name; EditText values print in brackets,
			// other texts in quotes.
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

	private void act(String step) throws Exception {
		Activity top = top();
		// Splits at the first colon only, so an argument may contain colons itself; for example,
		// qr:a:b shows a code of a:b.
		String[] parts = step.split(":", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		if (parts[0].equals("back")) {
			top.onBackPressed();
		} else if (parts[0].equals("finish")) {
			top.finish();
		} else if (parts[0].equals("wait")) {
			settle(Long.parseLong(arg));
		} else if (parts[0].equals("type")) {
			// Everything after the first = is typed, so the text may contain = itself.
			String[] target = arg.split("=", 2);
			((EditText) find(top, target[0])).setText(target[1]);
		} else if (parts[0].equals("click") || parts[0].equals("longclick")) {
			View view = find(top, arg);
			// isShown also requires every ancestor to be visible, so a view inside a hidden part
			// is reported and skipped.
			if (!view.isEnabled() || !view.isShown()) {
				System.out.println("  (" + arg + " is not enabled or not shown)");
			} else if (parts[0].equals("click")) {
				view.performClick();
			} else {
				view.performLongClick();
			}
		} else if (parts[0].equals("qr")) {
			showQrCode(top, arg);
		} else if (parts[0].equals("timezone")) {
			// The default zone is changed before the broadcast, so receivers that read
			// TimeZone.getDefault see the new zone.
			TimeZone.setDefault(TimeZone.getTimeZone(arg));
			top.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", arg));
		} else if (parts[0].equals("tap") || parts[0].equals("fling")) {
			TestSupport.touch(find(top, arg), parts[0].equals("fling") ? -300 : 0);
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** Hands the camera that the screen opened a preview frame (NV21) showing a QR code of text. */
	private void showQrCode(Activity activity, String text) throws Exception {
		// Searches only the fields declared by the activity's own class, and uses the first
		// non-null Camera field it finds.
		for (Field field : activity.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			if (field.getType() == Camera.class && field.get(activity) != null) {
				Camera camera = (Camera) field.get(activity);
				Camera.Size size = camera.getParameters().getPreviewSize();
				// The code is drawn as a square with the shorter side, at the frame's top-left;
				// for example, a 640x480 preview gets a 480x480 code.
				int side = Math.min(size.width, size.height);
				BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
				// An NV21 frame is a full-size luminance plane followed by a quarter-size
				// interleaved chroma plane: width*height*3/2 bytes, for example 640*480*3/2 =
				// 460800.
				byte[] frame = new byte[size.width * size.height * 3 / 2];
				// 128 is neutral chroma, so the frame carries no colour; every luminance byte is
				// overwritten below.
				Arrays.fill(frame, (byte) 128);
				for (int y = 0; y < size.height; y++) {
					for (int x = 0; x < size.width; x++) {
						boolean dark = x < side && y < side && code.get(x, y);
						// Only the luminance plane is written: 0 for dark modules, and 255 for
						// everything else, including the area outside the square.
						frame[y * size.width + x] = (byte) (dark ? 0 : 255);
					}
				}
				// Passes the frame to the preview callback the screen registered, as if the camera
				// had produced it.
				shadowOf(camera).invokePreviewCallback(frame);
				return;
			}
		}
		System.out.println("  (no camera open)");
	}

	private View find(Activity activity, String target) {
		String[] path = target.split("/", 2);
		// For example, LIST#2/ID splits into the list id, row 2 and the id of a view inside that
		// row.
		String[] row = path[0].split("#", 2);
		View view = activity.findViewById(id(activity, row[0]));
		if (view == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Falls back to the latest dialog for ids that are not in the activity's window, such
			// as a dialog's buttons.
			view = dialog == null ? null : dialog.findViewById(id(activity, row[0]));
		}
		if (row.length > 1) {
			ListView list = (ListView) view;
			int position = Integer.parseInt(row[1]);
			// Only visible rows exist as child views, so the position is made relative to the
			// first visible row; for example, row 5 with row 3 first is child 2.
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
		// getIdentifier gives 0 for an unknown name, which sends the lookup to the platform's ids.
		return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
	}
}
