package org.test.flashtest.serviceback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.LogUtil;

/**
 * The app's one connection to the archive service (UnZipService2): starts it so queued works go on
 * when screens close, binds to it, and queues extract and compress works through it. Screens that
 * queue before the connection is up add a ServiceListener and call rebind/connect.
 */
public class UnZipServiceManager {
	private static UnZipServiceManager instance;

	private final Context context;
	private final CopyOnWriteArrayList<ServiceListener> listeners = new CopyOnWriteArrayList<ServiceListener>();
	private IUnZipService service;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IUnZipService.Stub.asInterface(binder);
			for (ServiceListener l : listeners) {
				l.onConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			for (ServiceListener l : listeners) {
				l.onDisconnected();
			}
		}
	};

	private UnZipServiceManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new UnZipServiceManager(context);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static UnZipServiceManager getInstance() {
		return instance;
	}

	/**
	 * init, then start the service and bind to it.
	 */
	public static void start(Context context) {
		init(context);
		instance.prepare();
		instance.start();
	}

	private Intent serviceIntent() {
		return new Intent(context, UnZipService2.class);
	}

	/**
	 * Starts the service, so that it outlives the bindings of the screens.
	 */
	public void prepare() {
		try {
			context.startService(serviceIntent());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void start() {
		connect();
	}

	public void connect() {
		if (!bound) {
			bound = context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void rebind() {
		unbind();
		connect();
	}

	private void unbind() {
		if (bound) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			bound = false;
		}
		service = null;
	}

	public boolean isConnected() {
		return service != null;
	}

	public IUnZipService getService() {
		return service;
	}

	public void addListener(ServiceListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ServiceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Queues the extraction of an archive of the given kind into target. The file name encoding is
	 * the one the unzip dialog stored in the settings.
	 */
	public int queueUnZip(File archive, File target, int kind, String charset) {
		return extract(archive, target, kind, null);
	}

	/**
	 * Queues the extraction of a (password) archive into target.
	 */
	public int queueUnZip(File archive, File target, String password, String charset) {
		return extract(archive, target, 0, password);
	}

	private int extract(File archive, File target, int kind, String password) {
		if (service == null) {
			return -1;
		}
		try {
			return service.extract(archive.getAbsolutePath(), target.getAbsolutePath(), kind, password);
		} catch (RemoteException e) {
			LogUtil.e(e);
			return -1;
		}
	}

	/**
	 * Queues making archiveFile (of archiveType: zip, 7zip or jar) from contents, split into parts
	 * of splitSize bytes when above 0, the sources deleted afterwards when deleteAfter is set.
	 */
	public int compress(File archiveFile, String charset, String password, String archiveType, int level, long splitSize,
						boolean deleteAfter, ArrayList contents) {
		if (service == null) {
			return -1;
		}
		try {
			return service.compress(archiveFile.getAbsolutePath(), archiveFile.getParent(), contents, level, password,
					charset, archiveKind(archiveType), splitSize, deleteAfter);
		} catch (RemoteException e) {
			LogUtil.e(e);
			return -1;
		}
	}

	/**
	 * The compress type codes ZipWorker reads: 80 zip, 81 jar, 86 7z.
	 */
	private static int archiveKind(String archiveType) {
		if ("7zip".equalsIgnoreCase(archiveType)) {
			return 86;
		} else if ("jar".equalsIgnoreCase(archiveType)) {
			return 81;
		}
		return 80;
	}

	/**
	 * Stops queued works, lets go of the service and stops it (the app is closing).
	 */
	public void stopAndUnbind() {
		if (service != null) {
			try {
				service.stopWork();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		unbind();
		try {
			context.stopService(serviceIntent());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
