package com.ralsadex.export.common;

/**
 * 设备相关状态
 */
public class DeviceState {
	/**将还未查询过的设备状态变成NOT_INIT*/
	public static final String NOT_INIT ="NOT_INIT";
	/**如果查询到了该设备是离线的，则将该设备修改成OFFLINE*/
	public static final String OFFLINE ="OFFLINE";
	/**如果查询到了该设备是内网的，则将该设备修改成LOCAL*/
	public static final String LOCAL ="LOCAL";
	/**如果查询到了该设备是外网的，则将该设备修改成REMOTE*/
	public static final String REMOTE ="REMOTE";
	
}
