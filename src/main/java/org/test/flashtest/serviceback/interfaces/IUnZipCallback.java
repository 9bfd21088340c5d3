/*
 * Defines the binder callback through which an extraction or compression job reports to its
 * listener: the start of an archive, each entry name, progress counts, a result code, an update
 * notice, and the finish with an error type and message. A caller in another process gets a Proxy
 * from Stub.asInterface. The Proxy's methods write the arguments into a Parcel after the interface
 * token and send them by transaction code. On the receiving side, a Stub subclass decodes them in
 * onTransact and calls its own implementation. Default supplies empty bodies where a placeholder
 * is needed.
 */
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
	 * @param totalCount  전체 파일 수
	 * @param doneCount   처리한 파일 수
	 */
	void onProgress(int taskId, long totalSize, long readSize, long totalCount, long doneCount, int percent) throws RemoteException;

	/**
	 * 오류가 발생할 때 호출된다.
	 *
	 * @param msg
	 */
	void onWorkFinished(int taskId, int errType, String msg) throws RemoteException;

	/**
	 * 압축 파일안의 각 파일들을 처리할 때에만 호출된다.(압축풀기를 막 시작하는 시점을 의미함)
	 *
	 * @param name
	 */
	void onFileName(String name, int taskId) throws RemoteException;

	/**
	 * 작업 결과
	 *
	 * @param taskId
	 * @param result
	 */
	void onResult(int taskId, int result) throws RemoteException;

	/**
	 * 진행을 완료해 주기 위해 호출된다.
	 */
	void onWorkUpdated(int taskId) throws RemoteException;

	abstract class Stub extends Binder implements IUnZipCallback {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipCallback";
		/**
		 * These constants are the only link between a Proxy call and its onTransact case: each
		 * Proxy method sends one of them, and the switch below dispatches on it.
		 */
		static final int TRANSACTION_onWorkFinished =  IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onFileStart =  IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onProgress =  IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onFileName =  IBinder.FIRST_CALL_TRANSACTION + 3;
		/**
		 * onResult uses +5 and onWorkUpdated +4, so the codes do not follow declaration order.
		 * Sender and receiver must agree on these exact values, and renumbering breaks any peer
		 * built with the old ones.
		 */
		static final int TRANSACTION_onResult =  IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onWorkUpdated =  IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// can return it directly within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an org.test.flashtest.serviceback.interfaces.IUnZipCallback interface, generating a proxy
		 * if needed.
		 */
		public static IUnZipCallback asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy.
			if ((obj == null)) {
				return null;
			}

			// For a binder in the same process, queryLocalInterface returns the object that
			// attached itself in the constructor, so calls go straight to it with no parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin != null) && (iin instanceof IUnZipCallback))) {
				return ((IUnZipCallback) iin);
			}
			// Any other binder is wrapped, so each call is parcelled and sent through transact.
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// enforceInterface checks the token that each Proxy method writes first and throws if
			// it names another interface. System codes such as INTERFACE_TRANSACTION carry no
			// token, so they fall outside this range.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}

			switch (code) {
				// Answers a descriptor query with the interface name.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onWorkFinished:
				{
					// Each case reads arguments in exactly the order the matching Proxy method
					// writes them. onFileStart and onFileName put the string before taskId, while
					// the other methods put taskId first.
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					this.onWorkFinished(_arg0, _arg1, _arg2);
					// writeNoException marks success, which the Proxy's readException checks
					// before returning.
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

				case TRANSACTION_onProgress:
				{
					// Argument layout: taskId int, four longs (total, read, total count, done
					// count), then percent int.
					int _arg0 = data.readInt();
					long _arg1 = data.readLong();
					long _arg2 = data.readLong();
					long _arg3 = data.readLong();
					long _arg4 = data.readLong();
					int _arg5 = data.readInt();
					this.onProgress(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onFileName:
				{
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					this.onFileName(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onResult:
				{
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					this.onResult(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_onWorkUpdated:
				{
					int _arg0 = data.readInt();
					this.onWorkUpdated(_arg0);
					reply.writeNoException();
					return true;
				}
			}

			// Codes not handled above go to Binder's default handling.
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

			public void onProgress(int taskId, long totalSize, long readSize, long offset, long elapsed, int progressCnt) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					// The interface token goes first so the receiver's enforceInterface can check
					// it. The arguments follow in the exact order the Stub case reads them:
					// taskId, four longs, then an int.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeLong(totalSize);
					_data.writeLong(readSize);
					_data.writeLong(offset);
					_data.writeLong(elapsed);
					_data.writeInt(progressCnt);
					// Flag 0 makes this a two-way call that waits for the reply, and readException
					// then rethrows here any exception the remote side reported.
					this.remote.transact(TRANSACTION_onProgress, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onFileName(String name, int taskId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					_data.writeInt(taskId);
					this.remote.transact(TRANSACTION_onFileName, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onWorkUpdated(int taskId) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					this.remote.transact(TRANSACTION_onWorkUpdated, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Follows the same token-then-arguments pattern, writing taskId, errType and msg in
			 * the order the onWorkFinished case reads them.
			 */
			public void onWorkFinished(int taskId, int errType, String msg) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeInt(errType);
					_data.writeString(msg);
					this.remote.transact(TRANSACTION_onWorkFinished, _data, _reply, 0);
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

			public void onResult(int taskId, int result) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(taskId);
					_data.writeInt(result);
					this.remote.transact(TRANSACTION_onResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				// Returns the wrapped remote binder rather than this Proxy, so the binder identity
				// matches the one passed to asInterface.
				return this.remote;
			}
		}
	}

	/**
	 * No-op implementation in which every callback does nothing and asBinder returns null, so it
	 * has no binder to pass to another process.
	 */
	class Default implements IUnZipCallback {
		public Default() {
		}

		@Override
		public void onProgress(int taskId, long totalSize, long readSize, long totalCount, long doneCount, int percent) {
		}

		@Override
		public void onWorkFinished(int taskId, int errType, String msg) throws RemoteException {
		}

		@Override
		public void onFileStart(String zipFilename, int taskId) throws RemoteException {
		}

		@Override
		public void onFileName(String name, int taskId) throws RemoteException {
		}

		@Override
		public void onWorkUpdated(int taskId) throws RemoteException {
		}

		@Override
		public void onResult(int taskId, int result) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
