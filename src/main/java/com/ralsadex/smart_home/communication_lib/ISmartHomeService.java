/*
 * Declares the service's calls and a Stub base class for the service to implement. The Stub
 * registers itself under DESCRIPTOR, so asInterface finds the implementation directly through
 * queryLocalInterface, with no proxy in between.
 */
package com.ralsadex.smart_home.communication_lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The interface SmartHomeService's binder offers to the app's own process.
 */
public interface ISmartHomeService extends IInterface {
	public static abstract class Stub extends Binder implements ISmartHomeService {
		private static final String DESCRIPTOR = "com.ralsadex.smart_home.communication_lib.ISmartHomeService";

		public Stub() {
			// attachInterface is what lets queryLocalInterface return this object for DESCRIPTOR.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's binder as the interface; the binder is only handed out in-process.
		 */
		public static ISmartHomeService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface gives null for a binder from another process, so a remote binder
			// yields null here rather than a proxy.
			return (ISmartHomeService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public int function() throws RemoteException;

	public void send(TCLMessage message) throws RemoteException;

	public TCLMessage sendForResult(TCLMessage message) throws RemoteException;

	public void regeistePush(IPushService service) throws RemoteException;

	public int getDeviceType() throws RemoteException;

	public Map<String, String> sendForResultMap(TCLMessage message) throws RemoteException;

	public String getSharedPreferences(String key) throws RemoteException;
}
