package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 압축풀기 콜백 인터페이스
 */
public interface IUnZipCallback extends IInterface {

	/**
	 * 압축 파일을 읽기 시작할 때 호출된다.
	 *
	 * @param zipFilename 압축 파일 이름
	 */
	void onFileStart(String zipFilename, int taskId) throws RemoteException;

	/**
	 * 진행상황을 통보해 주기 위해 호출된다.
	 *
	 * @param totalSize   전체 크기
	 * @param readSize    읽은 크기
	 * @param startOffset 시작 위치
	 * @param elapsed     걸린 시간
	 */
	void onProgressUpdate(int taskId, long totalSize, long readSize, long startOffset, long elapsed, int progressCnt) throws RemoteException;

	/**
	 * 오류가 발생할 때 호출된다.
	 *
	 * @param msg
	 */
	void onError(String msg, int taskId) throws RemoteException;

	/**
	 * 압축 파일안의 각 파일들을 처리할 때에만 호출된다.(압축풀기를 막 시작하는 시점을 의미함)
	 *
	 * @param startOffset
	 */
	void onEntryStart(int taskId, int startOffset) throws RemoteException;

	/**
	 * 진행상황에 따른 message
	 *
	 * @param taskId
	 * @param progressCount
	 */
	void onMessage(int taskId, int progressCount, String message) throws RemoteException;

	/**
	 * 진행을 완료해 주기 위해 호출된다.
	 */
	void onFinished(int taskId) throws RemoteException;

	/**
	 * Stub receives these callbacks in the process that implements them; Proxy sends them over a
	 * remote binder.
	 */
	abstract class Stub extends Binder implements IUnZipCallback {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipCallback";
		static final int TRANSACTION_onError =  IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onFileStart =  IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onProgressUpdate =  IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onEntryStart =  IBinder.FIRST_CALL_TRANSACTION + 3;
		/**
		 * onMessage uses +5 and onFinished +4, so the codes do not follow declaration order.
		 * Sender and receiver must agree on these exact values, and renumbering breaks any peer
		 * built with the old ones.
		 */
		static final int TRANSACTION_onMessage =  IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onFinished =  IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an org.test.flashtest.serviceback.interfaces.IUnZipCallback interface, generating a proxy
		 * if needed.
		 */
		public static IUnZipCallback asInterface(IBinder obj) {
			// A null binder gives null, not a proxy.
			if ((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			// In the same process the local object is returned directly, so calls skip parceling.
			if (((iin != null) && (iin instanceof IUnZipCallback))) {
				return ((IUnZipCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// User call codes must start with this interface's token; system codes are passed
			// through unchecked.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}

			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onError:
				{
					// Each case reads arguments in exactly the order the matching Proxy method
					// writes them. onError and onFileStart put the string before taskId, while the
					// other methods put taskId first.
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					this.onError(_arg0, _arg1);
					// Writes the no-exception header that the Proxy's readException expects.
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onFileStart:
				{
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					this.onFileStart(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onProgressUpdate:
				{
					// Argument layout: taskId int, four longs (total, read, offset, elapsed), then
					// progress count int.
					int _arg0 = data.readInt();
					long _arg1 = data.readLong();
					long _arg2 = data.readLong();
					long _arg3 = data.readLong();
					long _arg4 = data.readLong();
					int _arg5 = data.readInt();
					this.onProgressUpdate(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onEntryStart:
				{
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					this.onEntryStart(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onMessage:
				{
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					this.onMessage(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onFinished:
				{
					int _arg0 = data.readInt();
					this.onFinished(_arg0);
					reply.writeNoException();
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IUnZipCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			/**
			 * Flags 0 make every Proxy call synchronous. It blocks until the receiver's handler
			 * returns, and readException rethrows an exception reported in the reply.
			 */
			public void onProgressUpdate(int taskId, long totalSize, long readSize, long offset, long elapsed, int progressCnt) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeLong(totalSize);
					_data.writeLong(readSize);
					_data.writeLong(offset);
					_data.writeLong(elapsed);
					_data.writeInt(progressCnt);
					this.remote.transact(TRANSACTION_onProgressUpdate, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onEntryStart(int taskId, int offset) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeInt(offset);
					this.remote.transact(TRANSACTION_onEntryStart, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onFinished(int taskId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					this.remote.transact(TRANSACTION_onFinished, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onError(String msg, int taskId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msg);
					_data.writeInt(taskId);
					this.remote.transact(TRANSACTION_onError, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onFileStart(String zipFilename, int taskId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(zipFilename);
					_data.writeInt(taskId);
					this.remote.transact(TRANSACTION_onFileStart, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onMessage(int taskId, int progressCnt, String message) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeInt(progressCnt);
					_data.writeString(message);
					this.remote.transact(TRANSACTION_onMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this wrapper.
				return this.remote;
			}
		}
	}

	/**
	 * No-op callback with no binder, for when no receiver is registered.
	 */
	class Default implements IUnZipCallback {
		public Default() {
		}

		@Override
		public void onProgressUpdate(int taskId, long totalSize, long readSize, long startOffset, long elapsed, int progressCnt) {
		}

		@Override
		public void onError(String msg, int taskId) throws RemoteException {
		}

		@Override
		public void onFileStart(String zipFilename, int taskId) throws RemoteException {
		}

		@Override
		public void onEntryStart(int taskId, int offset) throws RemoteException {
		}

		@Override
		public void onFinished(int taskId) throws RemoteException {
		}

		@Override
		public void onMessage(int taskId, int progressCnt, String message) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
