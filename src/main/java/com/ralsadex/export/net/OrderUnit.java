/*
 * Shared command codes and state values for device messages, kept as plain constants. Command
 * codes are grouped by device family, so one number can mean different commands. For example, 0x66
 * is both RM1_INTO_STUDY and SP1_SWITCH_CONTROL, so compare codes only within the matching family.
 */
package com.ralsadex.export.net;

public class OrderUnit {
	
	public static final String GET_HTTP_SERVER = "1200";
	public static final String GET_HTTP_SERVER_RES = "1300";
	
	public static final short GET_V1_VERSION = 0x74;
	public static final short GET_V1_AUTO_UPDATE = 0x75;
	public static final short GET_V1_FOCE_UPDATE = 0x76;

	//RM
	public static final short RM1_SEND_CODE = 0x65;
	public static final short RM1_INTO_STUDY = 0x66;  //进入学习模式 
	public static final short RM1_QUERY_STUDY_CODE = 0x67;  //查询是否学习到码
	
	//SP
	public static final short SP1_SWITCH_CONTROL = 0x66 ;
	public static final short SP1_EDIT_TIMER = 0x68 ;

	public static final short OLD_EDIT_NAME = 0x08;
	
	public static final int DEVICE_LOCK_OFF = 0;
	public static final int DEVICE_LOCK_ON = 1;

	public static final int MODULE_LOCAL = 1;
	public static final int MODULE_REMOTE = 2;
	public static final int MODULE_OFFLINE = 3;
	
	public static final String DEVICE_TYPE_REMOTE = "01000000";
	  
}
