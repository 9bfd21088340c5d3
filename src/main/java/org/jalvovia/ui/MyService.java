package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.FgsTimeoutApi35;
import org.test.flashtest.util.LogUtil;

/**
 * Base for foreground services. It handles the status notification, the foreground state and the
 * wake and wifi locks. Subclasses supply the tag, notification id and notification text.
 */
public abstract class MyService extends Service {

	private static final String TAG = "MyService";

	/**
	 * When true, the calls to startForeground()/stopForeground() are skipped.
	 */
	private boolean mDontNeedCallStartForeground = false;
	/**
	 * Whether we have already called start foreground
	 */
	private AtomicBoolean mCalledStartForeground = new AtomicBoolean(false);

	/* The notification and wake/wifi locks */
	private PowerManager.WakeLock mWakeLock;
	protected WifiManager.WifiLock gWifiLock = null;
	protected NotificationManager mNotificationMgr = null;

	private final AtomicBoolean mFgsTimeoutHandled = new AtomicBoolean(false);

	protected abstract String getTag();

	protected abstract String getWakeLockTag();

	/**
	 * Builds the ongoing notification shown while the service runs in the foreground.
	 *
	 * @return the notification
	 */
	private Notification buildNotification(String channelId, PendingIntent pendingIntent, String contentTitle, String contentText, int drawable) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyService.this, channelId);
		builder.setContentTitle(contentTitle) //
				.setContentText(contentText) //
				.setSmallIcon(drawable) //
				.setContentIntent(pendingIntent) //
				.setWhen(System.currentTimeMillis());
		builder.setColor(getNotificationColor());
		Notification notification = builder.build();
		DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), contentTitle, contentText, pendingIntent);
		// mark the notification as ongoing
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	private void createNotificationChannel(String channelId, String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance posts without sound. The channel must exist before notify() on API
			// 26+.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			mNotificationMgr.createNotificationChannel(notificationChannel);
		}
	}

	protected int getNotificationColor() {
		return 0x00008000;
	}

	/**
	 * Handle service stops/restarts
	 * 
	 * @param intent
	 * @return true if we're stopping the service, false otherwise
	 */
	protected boolean __handleStopService(Intent intent) {
		if (null != intent) {
			Bundle extras = intent.getExtras();
			if (null != extras) {
				boolean stopService = extras.getBoolean("stop", false);
				// Callers must not start work once this returns true.
				if (stopService) {
					stopSelf();
					return true;
				}
			}
		}
		return false;
	}

	protected void __startForeground(Notification notification) {
		if (!mDontNeedCallStartForeground) {
			int osSdkVersion = Build.VERSION.SDK_INT;
			// The flag is set before the call. Later calls only repost the notification under the
			// same id, which is how the status text gets refreshed.
			if (!mCalledStartForeground.get()) {
				mCalledStartForeground.set(true);

				// From API 34 a foreground service type must be passed. dataSync also subjects the
				// service to onTimeout.
				if (osSdkVersion <= Build.VERSION_CODES.TIRAMISU) {
					startForeground(getNotificationId(), notification);
				} else {
					startForeground(getNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
				}
			} else {
				// 이미 startForeground()가 호출되었다면, 단지 notification만 변경한다.
				if (mNotificationMgr == null) {
					mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				}
				if (mNotificationMgr != null) {
					mNotificationMgr.notify(getNotificationId(), notification);
				}
			}
		}
	}

	protected void __stopForeground(boolean removeNotification) {
		if (!mDontNeedCallStartForeground) {
			stopForeground(removeNotification);
			// Cleared so a later __startForeground calls startForeground again.
			mCalledStartForeground.set(false);
		}
	}

	/**
	 * Builds the notification and starts the service in foreground.
	 * 
	 */
	protected void buildAndStartForeground(String channelId, String channelName, PendingIntent pendingIntent, String contentTitle, String contentText, int drawable) {
		mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(channelId, channelName);
		}
		Notification notification = buildNotification(channelId, pendingIntent, contentTitle, contentText, drawable);
		// Posted under the same id that startForeground uses, so the two replace each other rather
		// than show twice.
		mNotificationMgr.notify(getNotificationId(), notification);

		// start ourselves in the foreground
		__startForeground(notification);
	}

	/**
	 * clears notification
	 */
	protected void clearNotification() {
		if (mNotificationMgr == null) {
			mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		if (mNotificationMgr != null) {
			mNotificationMgr.cancel(getNotificationId());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(getTag(), "onDestroy");
		try {
			// Foreground is left first, then the subclass cleans up, then the locks go. The
			// notification is cleared even if a step throws.
			__stopForeground(true);
			onDestroyCleanup();
			// kill the wake lock
			releaseWakeLock();
			releaseWifiLock();
		} catch (Exception e) {
			LogUtil.e(getTag(), "Error during cleanup", e);
		} finally {
			clearNotification();
		}
	}

	protected abstract void onDestroyCleanup();

	/**
	 * For later system versions
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(getTag(), "onStartCommand");
		if (intent == null) {
			LogUtil.d("MyService",
					"onStartCommand() called with null intent. Stop self to avoid ForegroundServiceStartNotAllowedException on Android 12+");
			stopSelf();
			return START_NOT_STICKY;
		}
		if (__handleStopService(intent)) return START_NOT_STICKY;

		int osSdkVersion = Build.VERSION.SDK_INT;
		// On Android 12+ the service goes foreground here, inside onStartCommand. On older
		// versions it does so only from the subclass's own start path.
		if (osSdkVersion >= Build.VERSION_CODES.S) {
			// OS_Version 12+
			setupNotificationAndStartForeground();
		}
		// Service.onStartCommand calls onStart and returns the platform default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called when the foreground service reaches its time limit; stops the foreground state and the service once.
	 * 
	 * @see android.app.Service#onTimeout(int, int)
	 */
	@RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
	@Override
	public void onTimeout(int startId, int fgsType) {
		super.onTimeout(startId, fgsType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			LogUtil.w(getTag(), "onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=" + startId + ", fgsType=" + fgsType + ")");
			// Ensures the stop runs only once even if the timeout is reported more than once.
			if (mFgsTimeoutHandled.compareAndSet(false, true)) {
				FgsTimeoutApi35.notifyTimeout(this);
				__stopForeground(true);
				stopSelf();
			}
		}
	}

	/**
	 * relases wake lock so device can sleep
	 */
	protected void releaseWakeLock() {
		LogUtil.d(getTag(), "Releasing wake lock");
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Release the wifi lock so the wifi system can go into powersave mode
	 */
	protected void releaseWifiLock() {
		LogUtil.d(getTag(), "Releasing wifi lock");
		if (gWifiLock != null) {
			gWifiLock.release();
			gWifiLock = null;
		}
	}

	/**
	 * Take a wake lock so the CPU does not sleep
	 * 
	 * @param stayAwake - should the lock keep the screen on
	 */
	protected void takeWakeLock(boolean stayAwake) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (stayAwake) {
				// With stayAwake the lock also keeps the screen on.
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getWakeLockTag());
			} else {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockTag());
			}
			// Not reference counted: one release frees the lock however many times it was
			// acquired. Repeated takeWakeLock calls are harmless.
			mWakeLock.setReferenceCounted(false);
		}
		// Acquired with no timeout, so it is held until releaseWakeLock.
		this.mWakeLock.acquire();
		LogUtil.d(getTag(), "Acquiring wake lock");
	}

	/**
	 * Take a wifi lock so the wifi system does not go to powersleep
	 */
	protected void takeWifiLock() {
		LogUtil.d(getTag(), "Taking wifi lock");
		if (gWifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			gWifiLock = wm.createWifiLock(getTag());
			// Not reference counted, like the wake lock, so one release is enough.
			gWifiLock.setReferenceCounted(false);
		}
		gWifiLock.acquire();
	}

	protected abstract int getNotificationId();

	/**
	 * Sets up the status notification and starts the service in the foreground
	 */
	protected abstract void setupNotificationAndStartForeground();

}
