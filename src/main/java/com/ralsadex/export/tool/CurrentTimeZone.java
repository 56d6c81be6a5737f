/*
 * Formats the default zone's current offset as a GMT string.
 */
package com.ralsadex.export.tool;

import java.util.TimeZone;

/**
 * The phone's current time zone as an offset string.
 */
public class CurrentTimeZone {

	/**
	 * The offset of the default zone now, daylight saving included, e.g. "GMT+08:00".
	 */
	public static String getCurrentTimeZone() {
		// The offset in milliseconds is cut to whole minutes; for example, -12600000 ms is -210
		// minutes, which gives the sign '-', 3 hours and 30 minutes: GMT-03:30.
		int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		char sign = minutes < 0 ? '-' : '+';
		minutes = Math.abs(minutes);
		return String.format("GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
	}
}
