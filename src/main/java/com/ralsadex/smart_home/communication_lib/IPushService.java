/*
 * Implements the Binder plumbing for a push callback that carries a Map between processes. The
 * receiving side subclasses Stub, whose onTransact unmarshals each call and invokes its own
 * pushCallBack. Callers turn an IBinder into an IPushService through asInterface, and the Proxy
 * marshals the map into a Parcel. Both ends must agree on the descriptor string and transaction
 * code 1.
 */
package com.ralsadex.smart_home.communication_lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IPushService extends IInterface {
	public static abstract class Stub extends Binder implements IPushService {
		private static final String DESCRIPTOR = "com.ralsadex.smart_home.communication_lib.IPushService";
		static final int TRANSACTION_pushCallBack = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the local object when it lives in this process;
		 * otherwise it builds a new Proxy on every call.
		 */
		public static IPushService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPushService))) {
				return ((IPushService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_pushCallBack: {
				data.enforceInterface(DESCRIPTOR);
				ClassLoader cl = this.getClass().getClassLoader();
				// Reads with this class's loader so that custom or Parcelable values in the map
				// can be instantiated.
				Map map = data.readHashMap(cl);
				this.pushCallBack(map);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPushService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void pushCallBack(Map map) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come before the map, because the receiving enforceInterface
					// checks it first and rejects a call for another descriptor.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeMap(map);
					mRemote.transact(Stub.TRANSACTION_pushCallBack, _data,
							_reply, 0);
					// Rethrows any exception the remote side wrote into the reply; the finally
					// block recycles both parcels even when the transaction throws.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void pushCallBack(Map map) throws RemoteException;
}
