/*
 * Holds one period task's settings as plain properties; Java serialization carries the whole task,
 * arrays included.
 */
package com.norvidor.sdk.timerparse;

import java.io.Serializable;

/**
 * A period (weekly or one-time) task: when it runs, on which week days, and the device command it
 * sends. week holds 7 flags, [0] is Sunday; all 0 means a one-time task.
 */
public class PeriodInfo implements Serializable {
	private static final long serialVersionUID = 2713316420786417561L;

	private int index;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Starts as seven zero flags, so a new task is one-time until a day flag is set; setWeek may
	 * replace it with an array of any length.
	 */
	private int[] week = new int[7];
	private int enable;
	private byte[] cmd;
	private int describe;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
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
	public int getSecond() {
		return second;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public int[] getWeek() {
		// Hands out the stored array itself, not a copy, so writing through it changes this task.
		return week;
	}
	public void setWeek(int[] week) {
		this.week = week;
	}
	public int getEnable() {
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	/**
	 * The command bytes are kept and returned as given, with no copy in either direction.
	 */
	public byte[] getCmd() {
		return cmd;
	}
	public void setCmd(byte[] cmd) {
		this.cmd = cmd;
	}
	public int getDescribe() {
		return describe;
	}
	public void setDescribe(int describe) {
		this.describe = describe;
	}
}
