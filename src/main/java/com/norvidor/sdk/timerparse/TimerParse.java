package com.norvidor.sdk.timerparse;

/**
 * Native code builds the command bytes for timer, delay and period tasks and parses the device's
 * list reply.
 */
public class TimerParse {
	
	private static TimerParse mTimerParse;
	
	private TimerParse() {
	}
	
	public static synchronized TimerParse getInstance() {
		
		if (mTimerParse == null) {
			mTimerParse = new TimerParse();
		}
		return mTimerParse;
	}
	
	/**
	 * 查询全部定时任务
	 * 
	 */
	public native byte[] queryAllTimerList();
	
	/**
	 * 解析查询全部定时任务结果
	 * 
	 * @param buf 设备返回的指令
	 */
	public native AllTimerListResult parseAllTimerList(byte[] buf);
	
	/**
	 * 添加定时任务
	 * 
	 * @param taskType 0 定时任务，1 延时任务
	 * @param timerInfo 定时任务信息
	 */
	public native byte[] addTimerTask(int taskType, TimerInfo timerInfo);
	
	/**
	 * 编辑定时任务
	 * 
	 * @param taskType 0 定时任务，1 延时任务
	 * @param timerInfo 定时任务信息
	 */
	public native byte[] editTimerTask(int taskType, TimerInfo timerInfo);
	
	/**
	 * 删除定时任务信息
	 * 
	 * @param taskType 0 定时任务，1 延时任务
	 * @param taskId 任务的id
	 */
	public native byte[] deleteTask(int taskType, int taskId);
	
	/**
	 * 查询定时任务信息
	 * 
	 * @param taskType 0 定时任务，1 延时任务
	 * @param taskId 任务的id
	 */
	public native byte[] queryTaskCmd(int taskType, int taskId);
	
	
	/**
	 * 添加周期任务
	 * 
	 * @param periodInfo 周期任务内容
	 */
	public native byte[] addPeriodTask(PeriodInfo periodInfo);
	
	/**
	 * 编辑周期任务
	 * 
	 * @param periodInfo 周期任务内容
	 */
	public native byte[] editPeriodTask(PeriodInfo periodInfo);
	
	static {
		// Runs on class initialization; if this library cannot be loaded, none of the native
		// methods above can be called.
		System.loadLibrary("TimerParse");
	}

}
