/*
 * Abstract base for a device that holds id, name, type, connection-type code and lock and online
 * flags, and leaves the transport to subclasses through send. setFreindName builds a SetMessage
 * control message with an escaped name and a fresh sequence number. It then sends the message on a
 * new thread, so the caller does not wait for the reply.
 */
package com.ralsadex.smart_home.communication_lib.interfaces;

import com.ralsadex.smart_home.communication_lib.impl.UdpComm;

import java.io.Serializable;

/*****
 * 
 * 		功能描述：用于各类设备的扩展
 *  
 * *****/
public abstract class TCLDevice implements Serializable {
	private static final long serialVersionUID = -428668648507171333L;
	private String deviceId;	
	private String deviceName;
	private int commType;
	private String deviceType;
	private boolean deviceLock;
	private boolean isOnline;
	
	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isDeviceLock() {
		return deviceLock;
	}

	public void setDeviceLock(boolean deviceLock) {
		this.deviceLock = deviceLock;
	}

	public TCLDevice(String deviceId, String deviceName, String deviceType, int commType) {
		super();
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.deviceType = deviceType;
		this.commType = commType;
	}
	
	
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getCommType() {
		return commType;
	}

	public void setCommType(int commType) {
		this.commType = commType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/*
	 * 发送数据 （向设备发送指令）
	 */
	public abstract String send(final String msg);

	/*
	 * 修改设备Name
	 */
	public void setFreindName(final String deviceName){
		// Null, empty or blank names are ignored and nothing is sent.
		if(deviceName==null||deviceName.trim().equals("")){
			return;
		}
		// 转义 XML 特殊字符
		String safeName = deviceName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Example: the name "A&B" yields <DeviceName>A&amp;B</DeviceName>.
		final String msg = "<msg  msgid=\"SetMessage\" type=\"Control\" seq=\"" + Integer.toString(UdpComm.getSeqPlus()) + "\" >" + "<SetMessage>" + "<DeviceName>" + safeName + "</DeviceName>" + "</SetMessage></msg>";
		new Thread(new Runnable() {
			public void run() {
				send(msg);
			}
		}).start();
	}

}
