package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.greenrobot.eventbus.Subscribe;

import server.RequestHandler;

import net.jalriza.Listener;
import net.jalriza.ManagedListener;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.http.servlet.ServletDispatcher;

import scheduler.TaskScheduler;

/**
 * This is the service that accepts the HTTP clients connections. It receives the intents to start/stop the server then sets up the listening socket.
 */
public class HttpServerService extends MyService implements Runnable {

	private static final String TAG = HttpServerService.class.getSimpleName();

	/* The socket used by the server. */
	private Listener connection;

	/**
	 * Static so getPort() can read them. __loadSettings overwrites them every time run() starts.
	 */
	private static boolean allowWifi;
	private static int port;
	private static SharedPreferences prefs;
	private static boolean stayAwake;

	/**
	 * Polled by run(). onDestroyCleanup sets it to end the loop, and onStart clears it.
	 */
	private boolean stopRequested = false;

	/**
	 * Static so isRunning() works without an instance. onStart starts a new thread only once this
	 * is null.
	 */
	private static Thread serverThread;
	private TaskScheduler scheduler;
	private RequestHandler handler;

	private long lastProgressTime = 0;


	/**
	 * Nulls the field whether or not close() throws, so a second call does nothing.
	 */
	private synchronized void __closeSocket() {
		if (this.connection != null) {
			try {
				this.connection.close();
				this.connection = null;
			} catch (IOException e) {
				LogUtil.e(TAG, "Error closing connection", e);
				this.connection = null;
			}
		}
	}

	/**
	 * Reads the configuration from SharedPreferences and populates the private variables of the service from it.
	 *
	 * @return true once the settings are loaded
	 */
	private boolean __loadSettings() {
		prefs = getSharedPreferences(HttpServerConstants.getPrefsName(), HttpServerConstants.getPrefsMode());
		port = prefs.getInt("portNum", HttpServerConstants.getDefaultPort());
		// A stored 0 counts as unset, so the server never binds a port picked by the system.
		if (port == 0) port = HttpServerConstants.getDefaultPort();
		allowWifi = prefs.getBoolean("allowWifi", true);
		stayAwake = prefs.getBoolean("stayAwake", false);
		return true;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getWakeLockTag() {
		return "zipper:HttpServer";
	}

	/**
	 * clears notification
	 *
	 * @param context - context to use
	 */
	public static void clearNotification(Context context) {
		// 3 is this service's status notification id (getNotificationId) and 4 is the
		// copy-progress id.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(3);
		nm.cancel(4);
	}


	public static int getPort() {
		return port;
	}

	/**
	 * Get the ip address
	 *
	 * @return ip the current IP address on the wifi connection
	 */
	public static InetAddress getWifiIp() {
		// Throws instead of returning null, so callers must catch.
		// setupNotificationAndStartForeground does.
		Context context = AppContextHolder.get();
		if (context == null) throw new NullPointerException("Global context is null");

		NetworkChecker netChecker = NetworkChecker.getInstance();
		if (netChecker.isWifiEnabled(context)) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
			int ip = wifiConnectionInfo.getIpAddress();
			// WifiInfo reports 0 when there is no IPv4 address, and the caller then shows the
			// "starting" text.
			if (ip == 0) return null;

			return Util.intToInet(ip);
		} else {
			return null;
		}
	}

	/**
	 * Tells whether the server thread is running
	 *
	 * @return true if server is running, false otherwise
	 */
	public static boolean isRunning() {
		return serverThread != null && serverThread.isAlive();
	}

	private void cancelProgressNotification() {
		if (this.mNotificationMgr != null) this.mNotificationMgr.cancel(4);
	}

	private void showCopyProgress(String copyDestPath, int percentage) {
		if (this.mNotificationMgr == null) return;
		try {
			long curTime = System.currentTimeMillis();
			// Updates below 100% are dropped within 500 ms of the last one shown, and 100% is
			// always shown. For updates at 0, 200 and 600 ms, the ones at 0 and 600 are posted.
			if (percentage < 100 && (curTime - lastProgressTime) < 500L) return;
			lastProgressTime = curTime;

			final File dest = new File(copyDestPath);

			Intent intent = new Intent(this, HttpServerActivity.class);
			PendingIntent pendingIntent;
			// From Android 12 a PendingIntent must state its mutability explicitly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			long when = System.currentTimeMillis();
			String contentTitle = getString(R.string.msg_wait_a_moment);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.copy_job)).append(" -> ");
			// 0 leaves out the prefix, and 42 gives "(42%) name".
			if (percentage > 0) sb.append(String.format("(%d%%) ", percentage));
			sb.append(dest.getName());
			String contentText = sb.toString();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "7zipper_channel_id");
			builder.setContentTitle(contentTitle) //
					.setContentText(contentText) //
					.setSmallIcon(R.drawable.http_notification_icon) //
					.setProgress(100, percentage, false) //
					.setWhen(when) //
					.setOnlyAlertOnce(true);
			builder.setColor(0x00008000);
			Notification notification = builder.build();
			DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), contentTitle, contentText, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationMgr.notify(4, notification);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Should be called when we need to cleanup and stop ourselves
	 */
	public void cleanupAndStopService() {
		__closeSocket();
		Context appContext = getApplicationContext();
		appContext.stopService(new Intent(appContext, HttpServerService.class));
		releaseWifiLock();
		releaseWakeLock();
		clearNotification();
		__stopForeground(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "onCreate");

		BusProvider.register(this);

		// Fills the global context that the static getWifiIp() needs, unless something already
		// did.
		if (AppContextHolder.get() == null) {
			Context appContext = getApplicationContext();
			if (appContext != null) {
				AppContextHolder.set(appContext);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy");
	}

	@Override
	protected void onDestroyCleanup() {
		BusProvider.unregister(this);

		// Set before the socket is closed so the wait loop in run() exits on its next check.
		this.stopRequested = true;
		try {
			__closeSocket();

			// stop our own server socket thread
			if (serverThread != null) {
				// The interrupt wakes the one-second sleep in run(). The join then waits at most 5
				// s. serverThread stays set if the thread is still alive, so a later onStart starts no
				// second thread beside it.
				serverThread.interrupt();
				try {
					serverThread.join(5000);
				} catch (InterruptedException ignored) {
					LogUtil.e(ignored);
				}
				if (!serverThread.isAlive()) {
					serverThread = null;
				}
			}

			ActivityHandlerRegistry.clear();
		} catch (Exception e) {
			LogUtil.e(TAG, "Error during cleanup", e);
		} finally {
			cancelProgressNotification();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusProvider.MessageEvent event) {
		if (event == null) return;
		// Consuming the event keeps other subscribers from acting on it too.
		if (event.isConsumed()) return;

		switch (event.mTag) {
		case StartFileCopyInHttpServer:
			event.consumed();
			Object passenger = event.mPassenger;
			// The passenger must be {destPath, percent}. Other shapes are consumed but show
			// nothing, and an unparseable percent shows as 0.
			if (passenger != null && passenger instanceof String[]) {
				String[] msg = (String[]) passenger;
				if (msg != null && msg.length == 2) {
					String copyDestPath = msg[0];
					int percentage;
					try {
						percentage = Integer.parseInt(msg[1]);
					} catch (NumberFormatException e) {
						LogUtil.e(e);
						percentage = 0;
					}
					showCopyProgress(copyDestPath, percentage);
				}
			}
			break;
		case EndFileCopyInHttpServer:
			event.consumed();
			cancelProgressNotification();
			break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * For older Android versions
	 * 
	 * @see Service#onStart(Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtil.d(TAG, "onStart");
		this.stopRequested = false;

		boolean stoppingService = __handleStopService(intent);

		// 서비스가 이미 실행중인 경우라면 run()이 실행되지 않도록 한다.
		int waitingSeconds = 10;
		while (serverThread != null) {
			if (waitingSeconds <= 0 || serverThread.isAlive()) {
				return;
			} else {
				waitingSeconds -= 1;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
		}

		if (!stoppingService) {
			serverThread = new Thread(this);
			serverThread.start();
		}
	}

	private void initScheduler() throws IOException {
		scheduler = new TaskScheduler(10);
		handler = new ServletDispatcher(scheduler);
	}

	@Override
	public void run() {
		LogUtil.d(TAG, "run() - start");
		try {
			ActivityHandlerRegistry.clear();

			// load our settings
			if (!__loadSettings()) {
				// we can't start the server if we can't load our settings, so
				// stop ourselves
				cleanupAndStopService();
				return;
			}
			try {
				initScheduler();
			} catch (IOException e) {
				LogUtil.e(e);
				cleanupAndStopService();
				return;
			}
			// The allowWifi setting only decides whether the wifi lock is taken.
			if (HttpServerService.allowWifi) {
				// obtain a wifi lock
				this.takeWifiLock();
			}

			// obtain a wake lock
			super.takeWakeLock(stayAwake);

			// setup the notification and start ourselves in the foreground
			this.setupNotificationAndStartForeground();

			ActivityHandlerRegistry.clear();

			try {
				// start listening for clients
				InetSocketAddress localaddr;
				// Locked on the same monitor as __closeSocket. A concurrent close therefore sees
				// either null or a listener that is fully built.
				synchronized (this) {
					this.connection = new ManagedListener(this.handler);
					// A port-only address binds every local interface.
					localaddr = new InetSocketAddress(HttpServerService.port);
					connection.listen(localaddr);
				}
			} catch (IOException e) {
				// give up: log that we couldn't bind our socket & bail
				LogUtil.e(e);
				cleanupAndStopService();
				ToastUtil.showSafeTruncatedToast(e.getMessage(), Toast.LENGTH_SHORT, 15);
				return;
			}

			// keep running until a stop is requested or the thread is interrupted
			while (!stopRequested) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LogUtil.e(TAG, "Sleep interrupted", e);
					break;
				}
			}

			if (scheduler != null) {
				try {
					scheduler.shutdown();
				} catch (Exception e) {
					LogUtil.e(TAG, "Error stopping scheduler", e);
				} finally {
					scheduler = null;
				}
			}

			// Reset so the next run() starts with the flag cleared.
			this.stopRequested = false;

			// clear the notification
			clearNotification();
			// leave the foreground
			__stopForeground(true);
			// kill the wake lock
			releaseWakeLock();
			releaseWifiLock();
		} finally {
			LogUtil.d(TAG, "run() - end");
		}
	}

	/**
	 * Sets up the status notification i.e. The notification that shows the server address
	 */
	@Override
	protected void setupNotificationAndStartForeground() {
		// what are we starting?
		String ip = "";
		// ip stays empty when there is no wifi address or the lookup throws. The title then says
		// the server is starting.
		try {
			InetAddress wifiIpAddress = getWifiIp();
			if (wifiIpAddress != null && StringUtils.isNotNull(wifiIpAddress.getHostAddress())) {
				ip = "http://" + wifiIpAddress.getHostAddress() + ":" + getPort();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// prepare the notification's pending intent (our custom activity)
		Intent intent = new Intent(this, HttpServerActivity.class);
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// construct the Notification object
		String contentTitle;
		String contentText;
		if (TextUtils.isEmpty(ip)) {
			contentTitle = getString(R.string.notif_httpserver_starting);
			contentText = getString(R.string.notif_httpserver_initialzing);
		} else {
			contentTitle = getString(R.string.notif_httpserver_title);
			contentText = String.format(getString(R.string.notif_httpserver_text), ip);
		}
		// The copy-progress notification posts to this same channel id, and the channel is created
		// here.
		super.buildAndStartForeground("7zipper_channel_id", "7Zipper Channel", pendingIntent, contentTitle.toString(), contentText.toString(), R.drawable.http_notification_icon);
	}

	@Override
	protected int getNotificationId() {
		// Must differ from 4, which is used for copy progress.
		return 3;
	}

}
