/*
 * Binder interface that lets a remote side report changes to a DownloadingFile, or its
 * cancellation. Stub receives transactions and Proxy sends them, using code 1 for onValuesChange
 * and 2 for onDownloadingFileCancelled. Each call marshals the file as a presence flag followed by
 * its parcelled fields, so a null file crosses as a single 0 and arrives as null. The receiver
 * checks the interface token before reading anything.
 */
package com.app.downloadmanager.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadingListener extends IInterface {
	public void onValuesChange(DownloadingFile file) throws RemoteException;
	public void onDownloadingFileCancelled(DownloadingFile file) throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadingListener {
		private static final String DESCRIPTOR = "com.app.downloadmanager.download.IDownloadingListener";
		static final int TRANSACTION_onValuesChange = 1;
		/**
		 * These codes must match on both sides; a call with a different code falls through to
		 * Binder's default handling.
		 */
		static final int TRANSACTION_onDownloadingFileCancelled = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadingListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadingListener) {
				return (IDownloadingListener)iin;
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
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onValuesChange:{
				data.enforceInterface(DESCRIPTOR);
				DownloadingFile _0_file;
				// A non-zero flag means a file follows; DownloadingFile.CREATOR rebuilds it and
				// must read the fields in the order writeToParcel writes them.
				if (0 != data.readInt()) {
					_0_file = DownloadingFile.CREATOR.createFromParcel(data);
				} else {
					_0_file = null;
				}
				onValuesChange(_0_file);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onDownloadingFileCancelled:{
				data.enforceInterface(DESCRIPTOR);
				DownloadingFile _0_file;
				if (0 != data.readInt()) {
					_0_file = DownloadingFile.CREATOR.createFromParcel(data);
				} else {
					_0_file = null;
				}
				onDownloadingFileCancelled(_0_file);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default onTransact.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadingListener {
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

			public void onValuesChange(DownloadingFile file) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The 1 or 0 flag lets null pass through, and the receiver reads it before any
					// file data.
					if (file != null) {
						_data.writeInt(1);
						file.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Blocks until the receiver's method returns; readException rethrows any
					// exception the receiver wrote into the reply.
					mRemote.transact(Stub.TRANSACTION_onValuesChange, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onDownloadingFileCancelled(DownloadingFile file) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (file != null) {
						_data.writeInt(1);
						file.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDownloadingFileCancelled, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycled in finally so both parcels go back to the pool even if transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
