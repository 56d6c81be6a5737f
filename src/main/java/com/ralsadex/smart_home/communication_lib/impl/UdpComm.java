/*
 * Singleton that handles UDP traffic with devices. A listener thread on BROADCAST_PORT receives
 * device messages and dispatches them by msgid; send() performs request/reply exchanges addressed
 * to one device; a finder thread broadcasts a search message to FIND_DEVICE_PORT every 4 s.
 * Declaration messages create or refresh UDPDevice entries in the shared devicesMap.
 * statusUpdateMsg messages are forwarded as Android intents only when they come from
 * CommFac.currDevice. UDPDevice shares the sequence counter and keep-alive template and calls send
 * for both its commands and its pings.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.common.ParselUtil;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
public class UdpComm {
	private final String TAG = "UdpComm";
	/**
	 * Applies to each receive; with MAXTRIES 3 a resending call can wait about 12 s, a single try
	 * about 4 s.
	 */
	private final int TIMEOUT = 4000; // 4 seconds
	private final int MAXTRIES = 3;
	private final int BROADCAST_PORT = 10074;
	private final int FIND_DEVICE_PORT = 10075; // UDP

	/**
	 * Sequence numbers start at 100.
	 */
	private static int seq = 100;
	/**
	 * ":::" is a placeholder that callers replace with a sequence number before sending.
	 */
	public static String syncStatusMsg = "<msg msgid=\"SyncStatusReq\" type=\"Notify\" seq=\":::\"><SyncStatusReq></SyncStatusReq></msg>";
	public static String keepAliveMsg = "<msg msgid=\"keepAlive\" type=\"Control\" seq=\":::\"><keepAlive></keepAlive></msg>";

	/**
	 * Created eagerly, so getInstance normally finds it already set.
	 */
	private static UdpComm udpComm = new UdpComm();

	private Thread bcThread;

	/**
	 * Synchronized on the class, so concurrent callers get distinct numbers. The value is returned
	 * before the increment, so the first call yields 100.
	 */
	public static synchronized int getSeqPlus() {
		return seq++;
	}

	public static long udpSendTime = System.currentTimeMillis();

	private UdpComm() {
	}

	public static synchronized UdpComm getInstance() {
		if (udpComm == null) {
			udpComm = new UdpComm();
		}
		return udpComm;
	}

	/**
	 * devices 静态对象,key = Mac , value = (@link UDPDevice)
	 */
	public Map<String, UDPDevice> getDevices() {
		return UDPDevice.devicesMap;
	}

	/**
	 * The change broadcast carries no DEVICE_ID, since every device is gone at once.
	 */
	public void clearDevices() {
		UDPDevice.devicesMap.clear();
		if (CommFac.app != null) {
			Intent intent = new Intent("com.ralsadex.udp.UDP_DEVICE_CHANGED");
			CommFac.app.sendBroadcast(intent);
		}
	}

	/**
	 * Synchronized so that two callers cannot create or start two listeners; calling it while the
	 * listener is alive does nothing.
	 */
	public synchronized void doListenerDeviceBroadcast() {
		// A listener that ended, e.g. because the port could not be bound, is replaced.
		if (bcThread == null || bcThread.getState() == Thread.State.TERMINATED) {
			bcThread = new Thread(new Runnable() {

				public void run() {
					listenDevice();
				}
			});
		}

		// Only a NEW thread is started, since starting a thread twice throws
		// IllegalThreadStateException.
		if (bcThread.getState() == Thread.State.NEW) {
			bcThread.start();
		}
	}

	/**
	 * Runs for as long as the thread lives. If the port cannot be bound, the SocketException ends
	 * the method and the thread, which a later doListenerDeviceBroadcast replaces.
	 */
	public void listenDevice() {
		Log.i(TAG, "listening");
		DatagramSocket socket;

		try {
			socket = new DatagramSocket(BROADCAST_PORT);

			byte[] buffer = new byte[1024];
			DatagramPacket dp;
			while (true) {
				// A fresh packet each round restores the full 1024-byte length, because receive
				// shrinks it to the size of the last datagram.
				dp = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(dp);
					Thread.sleep(10);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed receive skips to the next packet instead of dispatching stale data.
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String receiveStr = new String(dp.getData(), 0, dp.getLength());
				Log.i(TAG, "receive : " + receiveStr);
				doBroadcast(dp.getAddress(), receiveStr);
			}

		} catch (SocketException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the reply text, or null for a null device, no matching reply, or a socket error. The
	 * first "msg" gains a tclid attribute with the upper-cased device ID; for example, "<msg
	 * msgid=..." becomes "<msg tclid=\"ID\" msgid=...".
	 */
	public String send(UDPDevice device, String msg, boolean isNeedResend) {
		if (device == null)
			return null;
		Log.i(TAG, "UDPComm send() deviceID : " + device.getDeviceId() + " , msg : " + msg);
		String returnStr = null;
		msg = msg.replaceFirst("msg", "msg tclid=\"" + device.getDeviceId().toUpperCase() + "\"");
		int tries = 0;
		boolean receivedResponse = false;
		DatagramSocket socket = null;
		try {
			// An unbound socket on an ephemeral port is created per call and is always closed in
			// finally.
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);

			byte[] bytesToSend = msg.getBytes();
			byte[] resBytes = new byte[1024];
			DatagramPacket dpSend = new DatagramPacket(bytesToSend, bytesToSend.length, device.getInetAddress(), device.getPort());
			DatagramPacket dpReceive = new DatagramPacket(resBytes, resBytes.length);

			// Without resend the loop runs once; with resend it sends up to three times and stops
			// at the first accepted reply.
			do {
				if (tries > 0) {
					Log.i(TAG, "reSend : " + msg);
				}
				udpSendTime = System.currentTimeMillis();
				try {
					socket.send(dpSend);
					socket.receive(dpReceive);
					// A reply from any other address counts as a failed try.
					if (dpReceive.getAddress().equals(device.getInetAddress())) {
						receivedResponse = true;
					} else {
						throw new IOException("not same device !");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} while (isNeedResend && (!receivedResponse) && (++tries < MAXTRIES)); // 不需要重发则receivedResponse 仍会false
			if (receivedResponse) {
				// Reply data beyond the 1024-byte buffer is not kept.
				returnStr = new String(dpReceive.getData(), 0, dpReceive.getLength());
				Log.i(TAG, "UDPComm send() received : " + returnStr);
			} else {
				Log.i(TAG, "send failed : " + msg);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			Log.e("TCLogRunner", e != null ? e.getLocalizedMessage() + "" : "error no message");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TCLogRunner", e != null ? e.getLocalizedMessage() + "" : "error no message");
		} finally {
			if (socket != null) {
				socket.close();
			}
		}

		return returnStr;
	}

	/**
	 * Only the first msgid attribute is used, and a parse failure or a missing msgid drops the
	 * message. "Declaration" is matched case-sensitively, "statusUpdateMsg" case-insensitively.
	 */
	private void doBroadcast(InetAddress ip, String message) {
		String msgid = null;
		try {
			List<String> list = ParselUtil.parseAtttibute(message, "msgid");
			if (list.size() > 0) {
				msgid = list.get(0);
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (msgid == null) {
		} else if (msgid.equals("Declaration")) {
			try {
				UDPDevice.parseXmlToDevice(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (msgid.equalsIgnoreCase("statusUpdateMsg")) {
			if (CommFac.app != null) {
				Intent intent = new Intent("com.ralsadex.udp.UDP_NOTIFY_RECEIVER");
				intent.putExtra("IP", ip.getHostAddress());
				intent.putExtra("Message", message);
				if (CommFac.currDevice != null && CommFac.currDevice instanceof UDPDevice) {
					UDPDevice currDevice = (UDPDevice) CommFac.currDevice;
					// Status updates from devices other than the current one are only logged.
					if (currDevice.getInetAddress().getHostAddress().equalsIgnoreCase(ip.getHostAddress())) {
						Log.i(TAG, ip.getHostAddress() + "  is currDevice###############");
						CommFac.app.sendBroadcast(intent);

					} else {
						Log.i(TAG, ip.getHostAddress() + "  not currDevice!!!!!!!!!!!!!");
					}
				} else {
					Log.i(TAG, "CommFac.currDevice == null || isn't UDPDevice");
				}
			}
		}
	}

	DatagramSocket findDeviceSocket;
	/**
	 * Written by stop and start from other threads while the finder loop reads it, hence volatile.
	 */
	private volatile boolean isRunFindDeviceBC;
	private Thread findThread = null;
	/**
	 * False until setRunDevicePingBC(true), so UDPDevice keep-alive ticks send nothing before
	 * then.
	 */
	private boolean isRunDevicePingBC = false;

	/**
	 * 单纯开始发查找设备的广播 与 接受设备广播的线程无关
	 */
	public void doFindDeviceBroadcast() {
		// Only one finder thread is ever created; stopFindDeviceBC pauses its sending but the
		// thread keeps looping.
		if (findThread == null) {
			findThread = new Thread(new Runnable() {

				public void run() {
					// Set when the thread starts, so an earlier stopFindDeviceBC call does not
					// prevent sending.
					isRunFindDeviceBC = true;
					try {
						findDeviceSocket = new DatagramSocket();
					} catch (SocketException e) {
						e.printStackTrace();
					}

					while (true) {
						if (isRunFindDeviceBC)
							sendMulticast();
						try {
							Thread.sleep(4 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});

			findThread.start();
		}
	}

	private void sendMulticast() {
		try {
			// Recreates the socket if the finder thread could not create one.
			if (findDeviceSocket == null) {
				findDeviceSocket = new DatagramSocket();
			}
			byte[] sendBytes = "<message msgid=\"SearchDevice\"></message>".getBytes();
			// The target address comes from the "udp.broadcast" system property and defaults to
			// the limited broadcast address 255.255.255.255.
			final DatagramPacket sendDP = new DatagramPacket(sendBytes, sendBytes.length, InetAddress.getByName(System.getProperty("udp.broadcast", "255.255.255.255")), FIND_DEVICE_PORT);
			findDeviceSocket.send(sendDP);
			Log.i(TAG, "send Device BroadCast!");
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopFindDeviceBC() {
		isRunFindDeviceBC = false;
	}

	public void startFindDeviceBC() {
		isRunFindDeviceBC = true;
	}

	public boolean isRunDeviceBC() {
		return isRunFindDeviceBC;
	}

	public boolean isRunDevicePingBC() {
		return isRunDevicePingBC;
	}

	public void setRunDevicePingBC(boolean isRunDevicePingBC) {
		this.isRunDevicePingBC = isRunDevicePingBC;
	}

}
