/*
 * A plain holder of a time of day and one week-day number, with no range checks on any field.
 */
package com.ralsadex.export.common;

/**
 * A time of day with its week day (0 is Sunday).
 */
public class TimeInfo {
	private int hour;
	private int minute;
	private int seconds;
	/**
	 * A single day number, unlike PeriodInfo's seven day flags.
	 */
	private int week;

	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
	public int getWeek() {
		return week;
	}
	public void setWeek(int week) {
		this.week = week;
	}
}
