// Stand-in for the crash-report SDK's device helper, as called by d.java: the network status.
package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class d {
	/** The connected network's type (ConnectivityManager.TYPE_*), -1 when none. */
	public static int f(Context context) {
		if (context == null)
			return -1;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
