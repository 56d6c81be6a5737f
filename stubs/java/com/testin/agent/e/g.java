// Stand-in for the crash-report SDK's utilities, as called by d.java.
package com.testin.agent.e;

import android.net.ConnectivityManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class g {
	/** Whether the SDK's context (com.testin.agent.a.h.b) is on Wi-Fi. */
	public static boolean h() {
		return d.f(com.testin.agent.a.h.b) == ConnectivityManager.TYPE_WIFI;
	}

	/** The time given (ms), or now when null, as yyyy-MM-dd HH:mm:ss. */
	public static String a(Long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time == null ? System.currentTimeMillis() : time));
	}

	/** The throwable's stack trace. */
	public static String a(Throwable ex) {
		StringWriter w = new StringWriter();
		ex.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
