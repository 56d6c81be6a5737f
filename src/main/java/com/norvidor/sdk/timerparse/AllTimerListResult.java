/*
 * Holds the timer, delay and period task lists that the native parseAllTimerList returns; each
 * list starts empty rather than null.
 */
package com.norvidor.sdk.timerparse;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTimerListResult implements Serializable {
	private static final long serialVersionUID = 1756621651498465931L;
	
	private ArrayList<TimerInfo> timerList = new ArrayList<TimerInfo>();
	private ArrayList<TimerInfo> delayList = new ArrayList<TimerInfo>();
	private ArrayList<PeriodInfo> periodList = new ArrayList<PeriodInfo>();
	
	/**
	 * Returns the live list, so a caller's changes alter this result.
	 */
	public ArrayList<TimerInfo> getTimerList() {
		return timerList;
	}
	/**
	 * Replaces the reference; passing null makes getTimerList return null.
	 */
	public void setTimerList(ArrayList<TimerInfo> timerList) {
		this.timerList = timerList;
	}
	public ArrayList<TimerInfo> getDelayList() {
		return delayList;
	}
	public void setDelayList(ArrayList<TimerInfo> delayList) {
		this.delayList = delayList;
	}
	public ArrayList<PeriodInfo> getPeriodList() {
		return periodList;
	}
	public void setPeriodList(ArrayList<PeriodInfo> periodList) {
		this.periodList = periodList;
	}
}
