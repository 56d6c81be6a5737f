/*
 * Integer codes for task kinds, passed as taskType to TimerParse.
 */
package com.norvidor.sdk.timerparse;

public class TaskType {

	public final static int TIMER_TASK = 0; //定时任务
	public final static int DELAY_TASK = 1; //延时任务
	public final static int PERIOD_TASK = 2; //周期任务
}
