/*
 * Listens for system broadcasts and, when the time-zone-changed action arrives, raises a static
 * flag and logs the new default zone. The flag lives on the class, so any code can poll it through
 * getTimeZoneChange and clear it with setTimeZoneChange(false), while onReceive only ever sets it
 * to true.
 */
package com.ralsadex.export.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

public class DateTimeReceiver extends BroadcastReceiver {
	private static final String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
	/**
	 * @return the timeZoneChange
	 */
	public static boolean getTimeZoneChange() {
		return TimeZoneChange;
	}

	/**
	 * @param timeZoneChange the timeZoneChange to set
	 */
	public static void setTimeZoneChange(boolean timeZoneChange) {
		TimeZoneChange = timeZoneChange;
	}

	public static boolean TimeZoneChange = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Calling equals on the constant keeps a null action from throwing.
		if (ACTION_TIMEZONE_CHANGED.equals(action)) {
			setTimeZoneChange(true);
	        TimeZone tz = TimeZone.getDefault();
	        String fullname = "TimeZone   "+tz.getDisplayName(false, TimeZone.SHORT)+" Timezon id :: "+tz.getID();
            String timeZoneOffset = CurrentTimeZone.getCurrentTimeZone();
            Log.e("DateTimeReceiver....", "ACTION_TIMEZONE_CHANGED......" + fullname);
            Log.e("DateTimeReceiver....", "ACTION_TIMEZONE_CHANGED......" + timeZoneOffset);
        }		
	}

}
