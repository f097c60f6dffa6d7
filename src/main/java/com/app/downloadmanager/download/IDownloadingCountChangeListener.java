/*
 * Binder interface for a callback that carries one int, the count passed to onCountChange, across
 * processes. Stub is the receiving side. Its asInterface returns the local object when the binder
 * lives in this process, and otherwise wraps the binder in Proxy. Proxy writes the interface token
 * and the int into a parcel and transacts with code 1; Stub.onTransact checks the token, reads the
 * int back in the same order and calls onCountChange.
 */
package com.app.downloadmanager.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadingCountChangeListener extends IInterface {
	public void onCountChange(int downloadingCount) throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadingCountChangeListener {
		/**
		 * Written by the proxy and checked by enforceInterface; both sides must use the same
		 * string, or the call fails.
		 */
		private static final String DESCRIPTOR = "com.app.downloadmanager.download.IDownloadingCountChangeListener";
		static final int TRANSACTION_onCountChange = 1;
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null instead of a proxy.
		 */
		public static IDownloadingCountChangeListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadingCountChangeListener) {
				return (IDownloadingCountChangeListener)iin;
			}
			
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
			switch(code){
			// Answers the framework's query for the interface descriptor.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onCountChange:{
				data.enforceInterface(DESCRIPTOR);
				int _0 = data.readInt();
				onCountChange(_0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes other than these go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IDownloadingCountChangeListener {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor(){
				return DESCRIPTOR;
			}
			
			public void onCountChange(int downloadingCount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(downloadingCount);
					// Flags of 0 make the call wait for the reply; readException then rethrows any
					// exception the receiving side wrote.
					mRemote.transact(Stub.TRANSACTION_onCountChange, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
