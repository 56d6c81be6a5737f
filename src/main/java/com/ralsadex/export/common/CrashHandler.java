/*
 * A process-wide singleton that init installs, after first remembering the previous default
 * handler. On an uncaught exception it appends a timestamped header and the stack trace to the log
 * file, then passes the exception on, so the usual crash handling still runs.
 */
package com.ralsadex.export.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to crash.log under Settings.BASE_PATH, then hands it on to the
 * handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String LOG_FILE = "crash.log";
	private static CrashHandler mInstance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		// Saved before being replaced, so that uncaughtException can chain to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The file is opened in append mode, so each crash adds to the earlier entries; if
			// writing fails, the failure is only logged and the exception still reaches the
			// previous handler.
			PrintWriter writer = new PrintWriter(new FileWriter(new File(Settings.BASE_PATH, LOG_FILE), true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
					+ " " + mContext.getPackageName() + " thread " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e("_broadlink", "crash log not written", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
