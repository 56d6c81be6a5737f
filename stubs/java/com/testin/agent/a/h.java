// Stand-in for the crash-report SDK's settings holder, as read by d.java: a is the configuration,
// b the context used for the SDK's own error reports (null until someone sets it).
package com.testin.agent.a;

import android.content.Context;

public class h {
	public static h a = new h();
	public static Context b;

	/** Setting testin.reportOnlyWifi (default false): send reports over Wi-Fi only. */
	public boolean isReportOnlyWifi() {
		return Boolean.getBoolean("testin.reportOnlyWifi");
	}
}
