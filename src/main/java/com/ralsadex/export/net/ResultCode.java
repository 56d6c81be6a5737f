/*
 * Numeric result and status codes returned by the network library.
 */
package com.ralsadex.export.net;

public class ResultCode {

	/**
	 * Zero means success and negative values are failures.
	 */
	public static final int SUCCESS = 0;
	public static final int AUTH_FAIL = -1;
	public static final int NOT_AUTH = -2; // 未认证
	public static final int NOT_ACCESS = -3;
	public static final int NOT_SUPPORT = -4;
	public static final int DEVICE_RESET = -7; // 设备重置
	public static final int DEVICE_FULL = -5;
	public static final int STRUCT_FAIL = -6;
	/**
	 * TCLControlTask also reports this when a reply is empty or unreadable.
	 */
	public static final int TIME_OUT = -100;
	public static final int NOT_EXIST = -101; //通道不存在
	public static final int NO_MEMORY = -102; //内存不足
	public static final int NOT_INIT = -103;//没初始化
	public static final int NETWORK_PAUSE = -104;//未联网暂停服务，请检查网络，连接完成后，服务恢复

    /**
     * These are device online states, not request results. DEVICE_NOT_INIT shares 0 with SUCCESS.
     */
    public static final int DEVICE_OFF_LINE = 8;
    public static final int DEVICE_ON_LINE = 7 ;
    public static final int DEVICE_NOT_INIT = 0 ;

}
