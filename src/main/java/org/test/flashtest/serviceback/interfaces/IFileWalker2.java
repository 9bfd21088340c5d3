/*
 * Declares a binder interface that reports whether a walk is running, finished or paused. Its Stub
 * answers those three queries for a remote caller, and its Default answers false to all three.
 */
package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileWalker2 extends IInterface {
	//get status
	boolean isRunning();

	boolean isFinished();

	boolean isPaused();

	abstract class Stub extends Binder implements IFileWalker2 {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IFileWalker2";
		static final int TRANSACTION_isRunning =  IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_isFinished =  IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isPaused =  IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user transaction codes carry the interface token, so the check is skipped for
			// system codes such as INTERFACE_TRANSACTION.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}

			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				// Each answer is written after writeNoException as an int, 1 for true and 0 for
				// false, and the caller must read them in that order.
				case TRANSACTION_isRunning:
				{
					boolean _result = isRunning();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}

				case TRANSACTION_isFinished:
				{
					boolean _result = isFinished();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}

				case TRANSACTION_isPaused:
				{
					boolean _result = isPaused();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
			}
			// Unknown codes fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

	}

	/**
	 * Fallback that has no binder, so asBinder returns null.
	 */
	class Default implements IFileWalker2 {
		public Default() {
		}

		@Override
		public boolean isRunning() {
			return false;
		}

		@Override
		public boolean isFinished() {
			return false;
		}

		@Override
		public boolean isPaused() {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
