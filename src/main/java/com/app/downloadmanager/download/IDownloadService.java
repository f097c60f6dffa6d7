/*
 * Binder interface of the download service. Stub runs in the service and turns each incoming
 * transaction into a call of one of these methods; Proxy runs in a client and turns each method
 * call into a transaction. Every request Parcel starts with the DESCRIPTOR token and then holds
 * the arguments in exactly the order Stub reads them. Replies hold the no-exception marker and one
 * int, which is 0 for void methods. getItem instead sends a presence flag and the file, and
 * getAllFile a typed list, so a signature change means changing both sides together.
 */
package com.app.downloadmanager.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDownloadService extends IInterface {
	public void resume(int id) throws RemoteException;
	public void pause(int id) throws RemoteException;
	public void cancel(int id) throws RemoteException;
	public DownloadingFile getItem(int id) throws RemoteException;
	public int getDownloadsSize() throws RemoteException;
	public int downloadWithContentType(String url, String contentType) throws RemoteException;
	public int downloadWithNameAndContentType(String url, String name, String contentType) throws RemoteException;
	public int download(String url) throws RemoteException;
	public int downloadWithListener(String url, IDownloadingListener downloadingListener) throws RemoteException;
	public void clear() throws RemoteException;
	public List<DownloadingFile> getAllFile() throws RemoteException;
	public void delete(int id) throws RemoteException;
	public void setDownloadingListener(IDownloadingListener downloadingListener, int id) throws RemoteException;
	public int downloadOnNormalMode(String url, IDownloadingListener downloadingListener) throws RemoteException;
	public int downloadOnProtectedMode(String url, IDownloadingListener downloadingListener) throws RemoteException;
	public void setOnDownloadCountChangeListener(IDownloadingCountChangeListener countChangeListener) throws RemoteException;
	public int getActiveDownloadsCount() throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadService {
		/**
		 * Must be the same on both ends: Proxy writes it as the interface token and onTransact
		 * checks it with enforceInterface.
		 */
		private static final String DESCRIPTOR = "com.app.downloadmanager.download.IDownloadService";
		/**
		 * Codes run from 1 to 17 without gaps, and the range check in onTransact uses the first
		 * and the last, so a new code must extend that range.
		 */
		static final int TRANSACTION_resume = 1;
		static final int TRANSACTION_pause = 2;
		static final int TRANSACTION_cancel = 3;
		static final int TRANSACTION_getItem = 4;
		static final int TRANSACTION_getDownloadsSize = 5;
		static final int TRANSACTION_downloadWithContentType = 6;
		static final int TRANSACTION_downloadWithNameAndContentType = 7;
		static final int TRANSACTION_download = 8;
		static final int TRANSACTION_downloadWithListener = 9;
		static final int TRANSACTION_clear = 10;
		static final int TRANSACTION_getAllFile = 11;
		static final int TRANSACTION_delete = 12;
		static final int TRANSACTION_setDownloadingListener = 13;
		static final int TRANSACTION_downloadOnNormalMode = 14;
		static final int TRANSACTION_downloadOnProtectedMode = 15;
		static final int TRANSACTION_setOnDownloadCountChangeListener = 16;
		static final int TRANSACTION_getActiveDownloadsCount = 17;

		public Stub() {
			// Lets queryLocalInterface find this object when the client is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadService asInterface(IBinder obj) {
			// A null binder gives a null service.
			if (obj == null) {
				return null;
			}

			// In the service's own process the Stub itself is returned, so calls are plain method
			// calls with no Parcel; anywhere else they go through Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadService) {
				return (IDownloadService)iin;
			}

			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
			// Binder's query for the descriptor, answered before any token check.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_resume || code > TRANSACTION_getActiveDownloadsCount) {
				// Codes outside this interface's range go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
			// Rejects a Parcel whose token is not DESCRIPTOR before any argument is read.
			data.enforceInterface(DESCRIPTOR);
			// Stays 0 for void methods, so every reply through the shared tail has the same shape.
			int _result = 0;
			switch(code){
			case TRANSACTION_resume:
				resume(data.readInt());
				break;
			case TRANSACTION_pause:
				pause(data.readInt());
				break;
			case TRANSACTION_cancel:
				cancel(data.readInt());
				break;
			case TRANSACTION_getItem:{
				DownloadingFile _file = getItem(data.readInt());
				reply.writeNoException();
				// Writes 1 followed by the file, or 0 when there is no file, which Proxy.getItem
				// reads back as null.
				if (_file != null) {
					reply.writeInt(1);
					_file.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				// Returns early so the shared int reply is not appended after the file.
				return true;
			}
			case TRANSACTION_getDownloadsSize:
				_result = getDownloadsSize();
				break;
			case TRANSACTION_downloadWithContentType:
				_result = downloadWithContentType(data.readString(), data.readString());
				break;
			case TRANSACTION_downloadWithNameAndContentType:
				// Java evaluates arguments left to right, so the three reads take url, name and
				// contentType in the order Proxy wrote them.
				_result = downloadWithNameAndContentType(data.readString(), data.readString(), data.readString());
				break;
			case TRANSACTION_download:
				_result = download(data.readString());
				break;
			case TRANSACTION_downloadWithListener:
				_result = downloadWithListener(data.readString(), IDownloadingListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_clear:
				clear();
				break;
			case TRANSACTION_getAllFile:{
				List<DownloadingFile> _list = getAllFile();
				reply.writeNoException();
				reply.writeTypedList(_list);
				return true;
			}
			case TRANSACTION_delete:
				delete(data.readInt());
				break;
			case TRANSACTION_setDownloadingListener:
				// Listener binder first, then id, the order in which Proxy.setDownloadingListener
				// writes them.
				setDownloadingListener(IDownloadingListener.Stub.asInterface(data.readStrongBinder()), data.readInt());
				break;
			case TRANSACTION_downloadOnNormalMode:
				_result = downloadOnNormalMode(data.readString(), IDownloadingListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_downloadOnProtectedMode:
				_result = downloadOnProtectedMode(data.readString(), IDownloadingListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_setOnDownloadCountChangeListener:
				setOnDownloadCountChangeListener(IDownloadingCountChangeListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_getActiveDownloadsCount:
				_result = getActiveDownloadsCount();
				break;
			}
			// The shared reply of every method except getItem and getAllFile, which Proxy.call
			// reads back.
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		/**
		 * Client side: holds the remote binder and sends each method call to it as a transaction.
		 */
		private static class Proxy implements IDownloadService {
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

			/**
			 * Every request starts with the token that enforceInterface checks.
			 */
			private Parcel data() {
				Parcel _data = Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			/** Sends the call and returns the int reply (0 for void methods). */
			private int call(int code, Parcel _data) throws RemoteException {
				Parcel _reply = Parcel.obtain();
				try {
					// Flags 0 makes the call wait for the service's reply.
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows an exception the service wrote into the reply instead of reading it
					// as data.
					_reply.readException();
					return _reply.readInt();
				} finally {
					// Both Parcels are recycled here, so callers must not use _data after call.
					_reply.recycle();
					_data.recycle();
				}
			}

			private static IBinder binder(IInterface i) {
				// A null listener is sent as a null binder.
				return i != null ? i.asBinder() : null;
			}

			public void resume(int id) throws RemoteException {
				Parcel _data = data();
				_data.writeInt(id);
				call(Stub.TRANSACTION_resume, _data);
			}

			public void pause(int id) throws RemoteException {
				Parcel _data = data();
				_data.writeInt(id);
				call(Stub.TRANSACTION_pause, _data);
			}

			public void cancel(int id) throws RemoteException {
				Parcel _data = data();
				_data.writeInt(id);
				call(Stub.TRANSACTION_cancel, _data);
			}

			public DownloadingFile getItem(int id) throws RemoteException {
				Parcel _data = data();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInt(id);
					// Uses its own transact because the reply holds a flag and a Parcel-encoded
					// file, not one int.
					mRemote.transact(Stub.TRANSACTION_getItem, _data, _reply, 0);
					_reply.readException();
					return 0 != _reply.readInt() ? DownloadingFile.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getDownloadsSize() throws RemoteException {
				return call(Stub.TRANSACTION_getDownloadsSize, data());
			}

			public int downloadWithContentType(String url, String contentType) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				_data.writeString(contentType);
				return call(Stub.TRANSACTION_downloadWithContentType, _data);
			}

			public int downloadWithNameAndContentType(String url, String name, String contentType) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				_data.writeString(name);
				_data.writeString(contentType);
				return call(Stub.TRANSACTION_downloadWithNameAndContentType, _data);
			}

			public int download(String url) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				return call(Stub.TRANSACTION_download, _data);
			}

			public int downloadWithListener(String url, IDownloadingListener downloadingListener) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				_data.writeStrongBinder(binder(downloadingListener));
				return call(Stub.TRANSACTION_downloadWithListener, _data);
			}

			public void clear() throws RemoteException {
				call(Stub.TRANSACTION_clear, data());
			}

			public List<DownloadingFile> getAllFile() throws RemoteException {
				Parcel _data = data();
				Parcel _reply = Parcel.obtain();
				try {
					mRemote.transact(Stub.TRANSACTION_getAllFile, _data, _reply, 0);
					_reply.readException();
					// Rebuilds each file with DownloadingFile.CREATOR from what writeTypedList
					// wrote.
					return _reply.createTypedArrayList(DownloadingFile.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void delete(int id) throws RemoteException {
				Parcel _data = data();
				_data.writeInt(id);
				call(Stub.TRANSACTION_delete, _data);
			}

			public void setDownloadingListener(IDownloadingListener downloadingListener, int id) throws RemoteException {
				Parcel _data = data();
				_data.writeStrongBinder(binder(downloadingListener));
				_data.writeInt(id);
				call(Stub.TRANSACTION_setDownloadingListener, _data);
			}

			public int downloadOnNormalMode(String url, IDownloadingListener downloadingListener) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				_data.writeStrongBinder(binder(downloadingListener));
				return call(Stub.TRANSACTION_downloadOnNormalMode, _data);
			}

			public int downloadOnProtectedMode(String url, IDownloadingListener downloadingListener) throws RemoteException {
				Parcel _data = data();
				_data.writeString(url);
				_data.writeStrongBinder(binder(downloadingListener));
				return call(Stub.TRANSACTION_downloadOnProtectedMode, _data);
			}

			public void setOnDownloadCountChangeListener(IDownloadingCountChangeListener countChangeListener) throws RemoteException {
				Parcel _data = data();
				_data.writeStrongBinder(binder(countChangeListener));
				call(Stub.TRANSACTION_setOnDownloadCountChangeListener, _data);
			}

			public int getActiveDownloadsCount() throws RemoteException {
				// Requests with no arguments send only the token.
				return call(Stub.TRANSACTION_getActiveDownloadsCount, data());
			}
		}
	}
}
