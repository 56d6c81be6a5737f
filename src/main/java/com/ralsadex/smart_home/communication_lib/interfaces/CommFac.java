/*
 * Holds process-wide static state for the library (the current Context, current device and
 * application Context) and the connection-type codes, and hands out the XmppComm singleton.
 */
package com.ralsadex.smart_home.communication_lib.interfaces;

import android.content.Context;

import com.ralsadex.smart_home.communication_lib.impl.XmppComm;

/*****
 * 
 *        功能描述：通讯工厂
 *  
 *******/
public class CommFac {
	// 通讯类型
	public static final int CONN_TYPE_UDP = 1;// udp通讯
	public static final int CONN_TYPE_XMPP = 2;// xmpp通讯
	public static Context currContext; //当前Context
	public static TCLDevice currDevice; //当前设备
	public static Context app; //application

	/*
	 * 获取 xmpp 通讯
	 */
	public static XmppComm getXmppConnection() {
		return XmppComm.getInstance();
	}

}
