package com.ralsadex.cloudhome.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

public class RouterSet {

	private volatile DatagramSocket mDatagramSocket;
	private volatile boolean mCancelled;
	
	// 一键式配置广播发送线程
	public static Thread oneKeyConfig_SendThread;
	public static boolean oneKeyConfig_SendThread_STOP_TAG = false;
	
	private static int oneKeyBackPort = 8951;

	/**
	 * Blocks until one UDP packet arrives on port 10000. Returns 1 on a reply, and 0 if the socket
	 * fails (then the native broadcast is stopped too) or is closed by cancelOnkeyConfig, also when
	 * that comes before the socket is open. Call it off the UI thread.
	 */
	public int doOnkeyConfig(final Context context, final String SSID, final String passW) {
		mCancelled = false;
		int port;
		// Searches upward from the last port used for one that can be bound, then releases it. If
		// none below 15000 is free, oneKeyBackPort keeps its old value.
		for (port = oneKeyBackPort; port < 15000; port++) {
			try {
				ServerSocket serverSocket = new ServerSocket(port);
				oneKeyBackPort = port;
				serverSocket.close();
				break;
			} catch (IOException e) {
				// 端口被占用
				Log.d("_broadlink", "端口被占用" + port);
			}
		}
		oneKeyConfig_SendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The back port rides in the SSID string, e.g. SSID "home" with port 8951 is sent
				// as "home:::8951".
				routerSet((SSID + ":::" + oneKeyBackPort), passW, getLocalIpAddress(context).getHostAddress());
			}

		});
		oneKeyConfig_SendThread.start();

		try {
			mDatagramSocket = new DatagramSocket(10000);
			if (mCancelled) {
				return 0;
			}
			byte[] by = new byte[1024];
			DatagramPacket dp = new DatagramPacket(by, by.length);
			// receive blocks; closing the socket from cancelOnkeyConfig makes it throw, which
			// leads to the return of 0.
			mDatagramSocket.receive(dp);
		} catch (IOException e) {
			Log.d("_broadlink", "CancelConfig");
			routerSetCancel();
			return 0;
		} finally {
			if (mDatagramSocket != null) {
				mDatagramSocket.close();
			}
		}
		return 1;
	}

	/**
	 * Closing the socket unblocks doOnkeyConfig. Then the native broadcast is stopped.
	 */
	public void cancelOnkeyConfig() {
		mCancelled = true;
		if (mDatagramSocket != null && mDatagramSocket.isBound()) {
			mDatagramSocket.close();
		}
		routerSetCancel();
	}

	/**
	 * 获取本地IP地址
	 */
	private InetAddress getLocalIpAddress(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		int ip = wifiinfo.getIpAddress();
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff)));
		} catch (Exception e) {
			Log.d("111", e.getLocalizedMessage());
		}
		return inetAddress;
	}

	public static int getOneKeyBackPort() {
		return oneKeyBackPort;
	}

	public static void setOneKeyBackPort(int oneKeyBackPort) {
		RouterSet.oneKeyBackPort = oneKeyBackPort;
	}
	
	public void  doRouterSetCancel(){
		routerSetCancel();
	}
	
	static {

		System.loadLibrary("routerset");
	}

	/**
	 * 一键式配置
	 * 
	 * @param SSID 设备待连接的无线路由SSID
	 * @param passw 设备待连接的无线路由密码
	 * @param ip 手机的ip
	 */
	public native int routerSet(String SSID, String passw, String ip);
	
	/**
	 * 取消一键式配置
	 * 
	 */
	public native void routerSetCancel();
}
