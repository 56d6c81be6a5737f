// Stand-in for the crash-report SDK's network helper, as called by d.java. The report server can't
// be had: setting testin.url (default none) names a base URL, e.g. a local server.
package com.testin.agent.e;

import android.content.Context;

public class c {
	/** Whether a network is connected. */
	public static boolean a(Context context) {
		return d.f(context) != -1;
	}

	/** The report server's URL for a path, or null when no server is set. */
	public static String a(String path) {
		String base = System.getProperty("testin.url");
		return base == null || base.length() == 0 ? null : base + path;
	}
}
