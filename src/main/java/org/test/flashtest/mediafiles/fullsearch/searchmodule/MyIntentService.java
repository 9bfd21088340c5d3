/*
 * Runs each start request's Intent one at a time on a dedicated background Looper thread, for
 * subclasses that implement handleIntent. onCreate starts the thread, onStartCommand queues the
 * Intent with its start id, and onDestroy quits the looper.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class MyIntentService extends Service {
	private volatile Looper looper;
	private volatile ServiceHandler handler;
	private String workerName;
	private boolean redeliver;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message whose Intent is null still calls stopSelf with its start id, so the
			// service can stop even when nothing was handled.
			if (msg != null) {
				Object obj = msg.obj;
				if (obj != null)
					handleIntent((Intent) obj);
				// As IntentService does: the service ends once the last start it was given is handled.
				stopSelf(msg.arg1);
			}
		}
	}

	public MyIntentService(String name) {
		workerName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("MyIntentService[" + workerName + "]");
		thread.start();

		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		looper.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
		// handleIntent runs later on the worker thread, not here, so this returns at once.
		return (redeliver) ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void handleIntent(Intent intent);

}
