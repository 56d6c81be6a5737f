package com.ralsadex.smart_home.communication_lib.common;

/**
 * 该类用于管理在通讯库中发送广播用的常量
 */
public class LibConsts {

	// 收到UDP 调用接口返回的广播接收者
	public final static String UDP_NOTIFY_RECEIVER = "com.ralsadex.udp.UDP_NOTIFY_RECEIVER";
	// 本地更新设备列表广播接收者
	public final static String UDP_DEVICE_CHANGED = "com.ralsadex.udp.UDP_DEVICE_CHANGED";
	// UDP Ping 包广播接收者
	public final static String UDP_PING_MESSAGE = "com.ralsadex.udp.UDP_PING_MESSAGE";

	// 收到XMPP 调用接口返回的广播接收者
	public final static String XMPP_NOTIFY_RECEIVER = "com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER";
	// XMPP 返回设备状态码完全备切换时广播接收者
	public final static String XMPP_DEVICE_CHANGED = "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED";
	// XMPP 连接中断广播接收者
	public final static String XMPP_ERROR_CLOSED = "com.ralsadex.xmpp.XMPP_ERROR_CLOSED";
	// XMPP查看设备状态超时
	public final static String XMPP_DEVICE_TIMEOUT = "com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT";
	
	// UDP/xmpp 重试超时
	public final static String XMPP_UDP_TIMEOUT_NOTIFY_RECEIVER = "com.ralsadex.XMPP_UDP_TIMEOUT";

	// 升级安装包的下载目录
	public static final String UPGRADE_DIR = "tcl_ac_upgrade";	
}
