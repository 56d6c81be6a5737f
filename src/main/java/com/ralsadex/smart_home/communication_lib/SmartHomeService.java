/*
 * Exposes a bound service whose binder forwards TCLMessage requests to the device held in
 * CommFac.currDevice and keeps the last registered push callback. Each bind creates a fresh
 * CommService. send hands the work to a new thread and returns at once, while sendForResult blocks
 * the caller and fills in the reply text. Both broadcast an XMPP closed-error intent when no
 * device is current.
 */
package com.ralsadex.smart_home.communication_lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.util.Map;

public class SmartHomeService extends Service {

	private static final String TAG = "SmartHomeService";

	/**
	 * Static and shared by every bound client; each registration replaces the previous one, and
	 * the field stays null until one is made.
	 */
	public static IPushService pushService = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "SmartHomeService onCreate!!!");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CommService();
	}

	public class CommService extends ISmartHomeService.Stub {

		@Override
		public int function() throws RemoteException {
			Log.i(TAG, "SmartHomeService");
			return 0;
		}

		@Override
		public void send(final TCLMessage message) throws RemoteException {
			Log.i(TAG, "send : " + message.toString());
			// Runs off the binder thread, so a failure is only logged and never reaches the
			// caller.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (CommFac.currDevice != null) {
							CommFac.currDevice.send(message.getXmppReqMessage());
						} else {
							Log.e(TAG, "CommFac.currDevice is NULL!!!");
							sendBroadcast(new Intent("com.ralsadex.xmpp.XMPP_ERROR_CLOSED"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "" + e.getLocalizedMessage());
					}
				}
			}).start();
		}

		@Override
		public TCLMessage sendForResult(TCLMessage message) throws RemoteException {
			Log.i(TAG, "sendForResult b: " + message.toString());
			// With no current device the message comes back unchanged, so its response text keeps
			// whatever value it had.
			if (CommFac.currDevice == null) {
				Log.e(TAG, "CommFac.currDevice is NULL!!!");
				sendBroadcast(new Intent("com.ralsadex.xmpp.XMPP_ERROR_CLOSED"));
				return message;
			}
			message.setXmppResMessage(CommFac.currDevice.send(message.getXmppReqMessage()));
			Log.i(TAG, "sendForResult a: " + message.toString());
			return message;
		}

		@Override
		public void regeistePush(IPushService service) throws RemoteException {
			Log.i(TAG, "regeistePush : " + service);
			pushService = service;
		}

		@Override
		public int getDeviceType() throws RemoteException {
			return 0;
		}

		@Override
		public Map<String, String> sendForResultMap(TCLMessage message) throws RemoteException {
			return null;
		}

		@Override
		public String getSharedPreferences(String key) throws RemoteException {
			// Reads from a private preferences file and returns null when the key is absent.
			return SmartHomeService.this.getSharedPreferences("SMART_HOME_SHARED_PREF", Context.MODE_PRIVATE).getString(key, null);
		}
	}
}
