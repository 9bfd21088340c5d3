package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import org.test.flashtest.serviceback.data.UnZipWork;

/**
 * The archive service's calls (UnZipService2 implements them in its binder): queue extract and
 * compress works, list and cancel them, answer password prompts, and register the callbacks that
 * hear the progress. The service runs in the app's process, so clients get the binder object
 * itself from asInterface.
 */
public interface IUnZipService extends IInterface {

	boolean isThreadRunning() throws RemoteException;

	int compress(String archivePath, String outputPath, List<?> files, int level, String password,
				 String comment, int volume, long dictSize, boolean solid) throws RemoteException;

	int extract(String archivePath, String outputPath, int depth, String password) throws RemoteException;

	void removeWork(int id) throws RemoteException;

	List<UnZipWork> getCurrentWorks() throws RemoteException;

	List<UnZipWork> getQueuedWorks() throws RemoteException;

	List<UnZipWork> getHistoryWorks() throws RemoteException;

	void pruneHistory() throws RemoteException;

	void cancelAllWork() throws RemoteException;

	void unregisterCallback(IUnZipCallback callback) throws RemoteException;

	boolean isRunning() throws RemoteException;

	void clearNotifications() throws RemoteException;

	boolean isWaiting() throws RemoteException;

	void stopWork() throws RemoteException;

	void cancelPassword(int id) throws RemoteException;

	void setPassword(int id, String password) throws RemoteException;

	void registerCallback(IUnZipCallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IUnZipService {
		private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service object behind a binder from this process; null for a null binder or one of
		 * another process.
		 */
		public static IUnZipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IUnZipService) {
				return (IUnZipService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
