/*
 * Represents a device found on the local network over UDP. Every live device is kept in the static
 * devicesMap, keyed by device ID, and is dropped after repeated missed replies. parseXmlToDevice
 * creates or refreshes instances from Declaration XML; the constructor registers the device,
 * broadcasts UDP_DEVICE_CHANGED and starts a keep-alive timer. Both send and the timer talk
 * through UdpComm: a reply resets timeoutTimes, silence increments it, and checkTimeout then
 * cancels the timer, removes the device and broadcasts the change once the count passes the limit.
 * Replies to send are rebroadcast as UDP_NOTIFY_RECEIVER with the device's IP.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UDPDevice extends TCLDevice implements Serializable {
	private static final long serialVersionUID = 1493646618404950788L;

	private static final String TAG = "UDPDevice";

	// 静态Map - 以设备ID(MAC)为key，以UDPDevice 为value
	public static volatile Map<String, UDPDevice> devicesMap = new ConcurrentHashMap<String, UDPDevice>(); // the listener thread adds while the UI reads

	private boolean devHidden;
	private InetAddress inetAddress;
	private int port;
	private boolean presence;

	/**
	 * The device is dropped when timeoutTimes exceeds this, i.e. on the third consecutive
	 * unanswered send or ping.
	 */
	private final int TIMEOUT_LIMIT = 2;
	private final int PING_INTERVAL = 10 * 1000;
	/**
	 * Counts consecutive unanswered sends and pings. It is written from caller threads and from
	 * the Timer thread, and increments are done while holding this object's lock.
	 */
	public volatile int timeoutTimes;
	/**
	 * Being transient, the timer is not serialized, so a deserialized copy starts with no timer.
	 */
	private transient Timer timer;
	/**
	 * Time of the last send(); the keep-alive task skips its ping while less than PING_INTERVAL
	 * has passed since then.
	 */
	private long sendTime = System.currentTimeMillis();

	/**
	 * An unresolvable ip throws IllegalArgumentException before the device is registered, and a
	 * null or non-numeric port throws NumberFormatException. Each flag is true only for the exact
	 * text "on"; null or any other value gives false.
	 */
	public UDPDevice(String deviceId, String deviceName, String deviceType, int commType, String ip, String port, String devlock, String hidden, String presence) {
		super(deviceId, deviceName, deviceType, commType);
		super.setOnline(true);
		try {
			this.inetAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		this.port = Integer.valueOf(port);

		if (devlock != null) {
			setDeviceLock("on".equals(devlock));
		} else {
			setDeviceLock(false);
		}

		if (hidden != null) {
			devHidden = "on".equals(hidden);
		} else {
			devHidden = false;
		}

		// presence is still false at this point, so setPresence can never trigger a device removal
		// from the constructor.
		if (presence != null) {
			setPresence("on".equals(presence));
		} else {
			this.presence = false;
		}

		// Registering replaces any existing entry with the same ID.
		devicesMap.put(deviceId, this);
		if (CommFac.app != null) {
			Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
			intent.putExtra("DEVICE_ID", deviceId);
			CommFac.app.sendBroadcast(intent);
		}
		// The first ping runs PING_INTERVAL after construction.
		devicePing();
	}

	@Override
	public boolean isDeviceLock() {
		return super.isDeviceLock();
	}

	/**
	 * Only a change from true to false asks the XMPP connection to remove the device by ID; every
	 * other combination just stores the value.
	 */
	public void setPresence(boolean presence) {
		if (this.presence && !presence) {
			// 如果 this.presence == true 同时参数presence == fasle ，需要删除设备
			CommFac.getXmppConnection().removeDevice(this.getDeviceId());
		}

		this.presence = presence;
	}

	public boolean isDevHidden() {
		return devHidden;
	}

	public void setDevHidden(boolean devHidden) {
		this.devHidden = devHidden;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void clearTimeoutTimes() {
		this.timeoutTimes = 0;
	}

	@Override
	public String send(String msg) {
		// Each ":::" becomes the next sequence number, e.g. seq=":::" turns into seq="100" on the
		// first call. The send allows resends.
		String msgWithSeq = msg.replace(":::", Integer.toString(UdpComm.getSeqPlus()));
		sendTime = System.currentTimeMillis();
		String sendBackMsg = UdpComm.getInstance().send(this, msgWithSeq, true);
		// A null reply means every try went unanswered, so the miss is counted and the device may
		// be dropped.
		if (sendBackMsg == null) {
			synchronized (this) {
				timeoutTimes++;
			}
			checkTimeout();
		} else {
			timeoutTimes = 0;
		}
		// The broadcast is also sent when there was no reply, carrying a null Message extra.
		doMessageBroadcast(sendBackMsg);
		return sendBackMsg;
	}

	private void doMessageBroadcast(String msg) {
		if (CommFac.app != null) {
			Intent intent = new Intent("com.ralsadex.udp.UDP_NOTIFY_RECEIVER");
			intent.putExtra("IP", inetAddress.getHostAddress());
			intent.putExtra("Message", msg);

			CommFac.app.sendBroadcast(intent);
		}
	}

	/**
	 * 解析xml字符串
	 */
	public static UDPDevice parseXmlToDevice(String xmlString) throws Exception {
		UDPDevice udpDevice = null;
		XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullFactory.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new ByteArrayInputStream(xmlString.getBytes()), "UTF-8");
		int eventType = parser.next();
		String deviceType = null;
		String deviceId = null;
		String deviceName = null;
		String deviceIP = null;
		String devicePort = null;
		String devLock = null;
		String devHidden = null;
		String devPresence = null;

		String nodeName = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				nodeName = parser.getName();
				for (int i = 0, size = parser.getAttributeCount(); i < size; i++) {
				}
				break;

			case XmlPullParser.TEXT:
				String value = parser.getText();
				if (nodeName.equals("DevName")) {
					deviceName = value;
				} else if (nodeName.equals("DevType")) {
					deviceType = value;
				} else if (nodeName.equals("DevMAC")) {
					deviceId = value;
				} else if (nodeName.equals("DevIP")) {
					deviceIP = value;
				} else if (nodeName.equals("DevPort")) {
					devicePort = value;
				} else if (nodeName.equals("DevLock")) {
					devLock = value;
				} else if (nodeName.equals("DevHidden")) {
					devHidden = value;
				} else if (nodeName.equals("Presence")) {
					devPresence = value;
				}

				break;
			}

			eventType = parser.next();
		}
		// Without an ID the message is ignored and null is returned.
		if (deviceId != null) {
			if (devicesMap.containsKey(deviceId)) {
				if (deviceId != null && !deviceId.contains("@")) {
					// 已经存在
					udpDevice = devicesMap.get(deviceId);
					udpDevice.setParams(deviceName, deviceIP, devicePort, devLock, devHidden, devPresence);
					// 收到declaration msg，把timeoutTimes 置为 0
					udpDevice.clearTimeoutTimes();

				}
			} else {
				Log.i(TAG, "Mac : " + deviceId + " , type : " + deviceType + " , ip : " + deviceIP + " , port : " + devicePort + " , name : " + deviceName + " , lock : "
						+ devLock + " , hidden : " + devHidden + " , presence :" + devPresence);
				// 还未创建
				udpDevice = new UDPDevice(deviceId, deviceName, deviceType, CommFac.CONN_TYPE_UDP, deviceIP, devicePort, devLock, devHidden, devPresence);
			}
		}

		return udpDevice;
	}

	/**
	 * The timer is created only once per instance and fires every 10 s after a first 10 s delay.
	 */
	private void devicePing() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// 获得控制后，多长时间间隔发起ping
					int timeInterval = PING_INTERVAL;
					long sendInterval = System.currentTimeMillis() - sendTime;
					// For example, a send at t=0 and a tick at t=7 s: the tick is skipped, because
					// the send already served as the heartbeat.
					if (sendInterval < timeInterval) {
						// send过后不需要在多少秒内不需要发起ping ， 因为心跳包是由send() 触发的，此时不需要额外的ping，只在这个condition 保持（timeInterval / 1000） 秒.
						Log.i(TAG, getDeviceId() + " ping time not enough! " + sendInterval / 1000);
						return;
					}

					String sequence = Integer.toString(UdpComm.getSeqPlus());
					// While ping broadcasting is switched off in UdpComm, the tick neither pings
					// nor counts a miss.
					if (!UdpComm.getInstance().isRunDevicePingBC()) {
						return;
					}
					// A ping is a single try without resend, so it waits at most one UdpComm
					// receive timeout.
					String resStr = UdpComm.getInstance().send(UDPDevice.this, UdpComm.keepAliveMsg.replace(":::", sequence), false);
					Log.i(TAG, getDeviceId() + " UDP_ping: " + resStr + " - " + sequence + " - " + timeoutTimes);
					if (resStr != null) {

						if (CommFac.app != null && CommFac.currDevice != null && CommFac.currDevice instanceof UDPDevice) {
							UDPDevice currDevice = (UDPDevice) CommFac.currDevice;
							if (!currDevice.getInetAddress().getHostAddress().equalsIgnoreCase(inetAddress.getHostAddress())) {
								Log.i(TAG, inetAddress.getHostAddress() + "  not currDevice!!!!!!!!!!!!!");
							}

						}
						timeoutTimes = 0;
					} else {
						// 直接检查 devicePing() 命令发送超时的情况
						synchronized (UDPDevice.this) {
							timeoutTimes++;
						}
					}

					checkTimeout();

				}
			}, PING_INTERVAL, PING_INTERVAL);
		}
	}

	// 检查timeout并删除超时的设备
	private void checkTimeout() {
		if (timeoutTimes > TIMEOUT_LIMIT) {
			Log.i(TAG, getDeviceId() + " is out!");
			if (timer != null) {
				timer.cancel();
			}
			timer = null;

			devicesMap.remove(this.getDeviceId());
			if (CommFac.app != null) {
				Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
				intent.putExtra("DEVICE_ID", this.getDeviceId());
				CommFac.app.sendBroadcast(intent);
			}
		}
	}

	/**
	 * 设置属性值
	 */
	public void setParams(String name, String ip, String port, String devLock, String hidden, String presence) {
		setDeviceName(name);
		try {
			this.inetAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		this.port = Integer.valueOf(port);

		if (devLock != null) {
			setDeviceLock("on".equals(devLock));
		} else {
			setDeviceLock(false);
		}

		if (hidden != null) {
			devHidden = "on".equals(hidden);
		} else {
			devHidden = false;
		}

		if (presence != null) {
			setPresence("on".equals(presence));
		} else {
			this.presence = false;
		}
	}

	/**
	 * Stops pinging and unregisters the device, but unlike checkTimeout it sends no change
	 * broadcast.
	 */
	public void removeSelf() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		devicesMap.remove(this.getDeviceId());
	}

}
