/*
 * Runs the Wi-Fi receive server as a service. onStart launches a worker thread whose run() takes
 * the Wi-Fi and wake locks, goes foreground, starts a RelayTask and a ListenerThread, and then
 * blocks in wait() until onDestroyCleanup notifies it. ListenerThread accepts sockets on port
 * 3355. On each new connection it disconnects every recorded session, so the clients list keeps
 * only the newest ClientSession. SessionListener callbacks from sessions are forwarded to the
 * listener given to setListener, unless that listener reports it is finishing. The send methods
 * build packets with a CommandBuilder and send only while the listener is accepting and the
 * session is running.
 */
package com.renvanix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import net.NetUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;

import app.filetransfer.BatchSendTask;
import app.filetransfer.CommandBuilder;
import app.filetransfer.ControlPacket;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;

import app.socket.ClientSession;

import settings.ServerSettings;

import org.jalvovia.ui.MyService;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import relay.RelayTask;

import status.StateNotifier;

import server.wifi.WifiServerFragment;

import app.session.SessionListener;

public class ServerService extends MyService implements Runnable, SessionListener {
	/**
	 * Set in onCreate and cleared by the constructor and onDestroyCleanup, so getInstance and
	 * isServerActive see null before creation and after cleanup.
	 */
	private static ServerService instance;

	/**
	 * Receiver of forwarded SessionListener events; while it is null, every forwarded event is
	 * dropped.
	 */
	private SessionListener listener = null;

	private CommandBuilder messageFactory = new CommandBuilder();

	/**
	 * Holds ClientSession objects. The listener thread, closeAllClients, and the synchronized
	 * getClients and removeClient all use it.
	 */
	private Vector clients;

	private final String tag = "WifiRecv";

	private RelayTask relayTask;

	private ListenerThread listenerThread;

	private ServerSocket serverSocket;

	/**
	 * Handed to each new ClientSession; onStart replaces it when the start intent carries
	 * intent_access_key.
	 */
	private String accessKey = "1234";

	/**
	 * stop service indicator.
	 */
	protected boolean stopRequested = false;

	/** use WifiLock if it is true. */
	protected static boolean useWifiLock = true;

	/** use WakeLock if it is true. */
	protected static boolean useWakeLock = true;

	/**
	 * Worker that runs this service's run(). It is static so isRunning can answer without an
	 * instance, and onStart checks it to avoid starting a second worker.
	 */
	protected static Thread serverThread;

	private NotificationManager notificationManager = null;

	/**
	 * sendFiles, sendFileList and sendText each take the current value and post-increment it, so a
	 * batch given id 4 is followed by a chat given id 5.
	 */
	public static int sessionCounter;

	public ServerService() {
		instance = null;
		this.messageFactory = new CommandBuilder();
		this.clients = new Vector();
	}

	public static void clearNotification(Context ctx) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
		// Uses the same id, 6, that getNotificationId returns, so it removes this service's own
		// notification.
		mNotificationManager.cancel(6);
	}

	public static boolean isRunning() {
		if (serverThread != null && serverThread.isAlive()) {
			return true;
		}
		return false;
	}

	public static ServerService getInstance() {
		return instance;
	}

	public static boolean isServerActive() {
		ServerService service = ServerService.getInstance();
		if (service != null) {
			ListenerThread listener = service.listenerThread;
			// Active means the listener is accepting connections and at least one client session
			// is recorded.
			if (listener != null && listener.isListening() && service.getClients().size() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getTag() {
		return tag;
	}

	@Override
	protected String getWakeLockTag() {
		return "zipper:" + tag;
	}

	@Override
	protected int getNotificationId() {
		return 6;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fills the shared settings context only when none is set yet, so getContext has a context
		// to return.
		if (ServerSettings.getContext() == null) {
			Context ctx = getApplicationContext();
			if (ctx != null)
				ServerSettings.setContext(ctx);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(tag, "onDestroy");
	}

	@Override
	protected void onDestroyCleanup() {
		// Set first so that a run() which has not yet reached wait() skips waiting and goes
		// straight to releasing its resources.
		this.stopRequested = true;
		instance = null;

		closeAllClients();
		this.listener = null;

		if (serverThread != null) {
			// run() blocks in wait() on this same monitor; notify wakes it so it can leave the
			// foreground and release its locks.
			synchronized (this) {
				try {
					this.notify();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			serverThread.interrupt();
			try {
				// Waits at most 5 seconds. The field is cleared only if the thread really ended,
				// so onStart starts no second worker beside one that is still alive.
				serverThread.join(5000);
			} catch (InterruptedException e) {
			}
			if (!serverThread.isAlive()) {
				serverThread = null;
			}

			// These stops, the state posts and the Wi-Fi lock release all sit inside the
			// serverThread check, so they happen only when a worker was recorded.
			if (this.relayTask != null) {
				this.relayTask.stopTask();
				this.relayTask = null;
			}

			if (this.listenerThread != null) {
				this.listenerThread.stopListening();
				this.listenerThread = null;
			}

			StateNotifier.post(0);
			StateNotifier.post(4);

			if (gWifiLock != null) {
				gWifiLock.release();
				gWifiLock = null;
			}
		}
	}

	public synchronized Vector getClients() {
		return this.clients;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null && intent.hasExtra("intent_access_key")) {
			this.accessKey = intent.getStringExtra("intent_access_key");
		}

		this.stopRequested = false;
		// The value of __handleStopService decides below whether a new worker starts.
		// stopRequested is reset first so that a fresh run() will block in wait().
		boolean stopped = __handleStopService(intent);

		// 현재 수행중인 작업이 있으면 바로 종료하고, 그렇지 않으면 최대 10초 대기후 그냥 종료시킨다.
		int _waitCnt = 10;
		// If the recorded worker is alive, the method returns at once. If the recorded worker has
		// ended, the loop sleeps one second per pass and returns once ten passes are used up. Only
		// a null serverThread lets the method go on to start a worker.
		while (serverThread != null) {
			if (_waitCnt <= 0 || serverThread.isAlive())
				return;
			_waitCnt--;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// A new worker starts only when __handleStopService returned false.
		if (!stopped) {
			serverThread = new Thread(this);
			serverThread.start();
			StateNotifier.post(2);
		} else {
			return;
		}
	}

	/**
	 * SessionListener interface를 구현하는 메소드들...
	 * 
	 ****************************************************************************************/

	/**
	 * Returns whether this listener is finishing.
	 */
	@Override
	public boolean isFinishing() {
		return false;
	}

	/**
	 * This method writes a message to log
	 */
	@Override
	public void logMessage(String msg) {
		LogUtil.d(tag, msg);
	}

	/**
	 * This method returns a current context
	 */
	@Override
	public Context getContext() {
		return ServerSettings.getContext();
	}

	/**
	 * Each forwarding callback copies the field into a local first, so a concurrent
	 * setListener(null) between the check and the call cannot cause a null dereference.
	 */
	@Override
	public void onClientConnected(ClientSession client) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onClientConnected(client);
		}
	}

	@Override
	public void onClientDisconnected(ClientSession client) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onClientDisconnected(client);
		}
	}

	@Override
	public void onFileStarted(IncomingMessage msg, int sessionId, int fileId, int numFiles) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onFileStarted(msg, sessionId, fileId, numFiles);
		}
	}

	@Override
	public void onFileProgress(IncomingMessage msg, long written, long totalWritten, long fileTotalSize, long totalSize) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onFileProgress(msg, written, totalWritten, fileTotalSize, totalSize);
		}
	}

	@Override
	public void onBatchProgress(OutgoingPacket msg, long written, long totalWritten, long fileTotalSize, long totalSize) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onBatchProgress(msg, written, totalWritten, fileTotalSize, totalSize);
		}
	}

	@Override
	public void onClientError(ClientSession client) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onClientError(client);
		}
	}

	@Override
	public void onStatus(int nCode, String title, String msg) {
		SessionListener listener = this.listener;
		if (listener != null && !listener.isFinishing()) {
			listener.onStatus(nCode, title, msg);
		}
	}

	/**
	 * End of SessionListener interface]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]]
	 *************************************************************************************************************/

	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops any previous listener before creating a new one, because a Thread object can be
	 * started only once.
	 */
	public void startListenerThread() {
		if (this.listenerThread != null) {
			this.listenerThread.stopListening();
			this.listenerThread = null;
		}
		/** start listening port */
		this.listenerThread = new ListenerThread();
		this.listenerThread.startListening();
	}

	public void startRelayTask() {
		if (this.relayTask != null) {
			this.relayTask.stopTask();
			this.relayTask = null;
		}
		this.relayTask = new RelayTask(this);
		this.relayTask.startTask();
	}

	public BatchSendTask sendFiles(ClientSession client, File baseDir, ArrayList<File> fileList) {
		BatchSendTask task = null;
		// Returns null when the listener is not accepting, the session is null or not running, or
		// no listed file exists.
		if (this.listenerThread != null && this.listenerThread.isListening() && client != null && client.isRunning()) {
			long startTime = System.currentTimeMillis();
			int batId = ServerService.sessionCounter++;
			int numFiles = fileList.size();

			// fileId follows the list position starting at 1 and still advances past skipped
			// files. For [a, missing, c] the ids sent are 1 and 3, while numFiles stays 3.
			int fileId = 1;
			for (int i = 0; i < fileList.size(); i++, fileId++) {
				File objFile = fileList.get(i);
				if (objFile.exists() == false) {
					continue;
				}
				if (task == null) {
					// The batch task is created from the first existing file, and each later
					// packet is added to that same task.
					task = new BatchSendTask(objFile, numFiles, startTime);
				}
				FileSendTask fsc = messageFactory.relativeFileCommand(objFile, baseDir, numFiles, fileId, batId, startTime, task);
				client.sendPacket(fsc);
				task.addTask(fsc);
			}
		}
		return task;
	}

	public BatchSendTask sendFileList(ClientSession client, ArrayList<File> lst) {
		BatchSendTask task = null;
		if (this.listenerThread != null && this.listenerThread.isListening() && client != null && client.isRunning()) {
			long startTime = System.currentTimeMillis();
			int batId = ServerService.sessionCounter++;
			int numFiles = lst.size();

			int fileId = 1;
			for (int i = 0; i < lst.size(); i++, fileId++) {
				File objFile = lst.get(i);
				// Unlike sendFiles, this also skips empty files and builds packets with
				// fileCommand, which takes no base directory.
				if (objFile.exists() == false || objFile.length() <= 0) {
					continue;
				}
				if (task == null) {
					task = new BatchSendTask(objFile, numFiles, startTime);
				}
				FileSendTask fsc = messageFactory.fileCommand(objFile, numFiles, fileId, batId, startTime, task);
				client.sendPacket(fsc);
				task.addTask(fsc);
			}
		}
		return task;
	}

	/**
	 * Sends a welcome message to the given session.
	 */
	public boolean sendWelcome(ClientSession session) {
		if (this.listenerThread != null && this.listenerThread.isListening()) {
			// The welcome text is formatted with the session key, which is also sent as the
			// joining name.
			String msg = String.format(getString(R.string.msg_welcome_nickname), session.getSessionKey());
			ControlPacket cmd = messageFactory.joinCommand(WifiServerFragment.serverName, session.getSessionKey(), msg);
			if (session.isRunning()) {
				session.sendPacket(cmd);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a text message to the given session.
	 */
	public boolean sendText(ClientSession session, String sender, String text) {
		// Returns true whenever the listener is accepting and the text is non-empty, even when the
		// session is null or stopped and nothing is sent.
		if (this.listenerThread != null && this.listenerThread.isListening() && text.length() > 0) {
			if (session != null && session.isRunning()) {
				session.sendPacket(messageFactory.chatCommand(sender, text, sessionCounter++));
			}
			return true;
		}
		return false;
	}

	private boolean loadSettings() {
		return true;
	}

	@Override
	protected void setupNotificationAndStartForeground() {
		Intent intent = new Intent(this, ServerActivity3.class);
		PendingIntent contentIntent;

		int flags = 0;

		// From Android 12 (S) onward a PendingIntent must declare its mutability, so FLAG_MUTABLE
		// is added on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
			contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
			contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
		}
		String title = getString(R.string.notif_wifiserver_title);
		String desc = getString(R.string.notif_wifiserver_text);

		final String Foreground_CHANNEL_ID = "7zipper_channel_id";
		final String Foreground_CHANNEL_NAME = "7Zipper Channel";
		buildAndStartForeground(Foreground_CHANNEL_ID, Foreground_CHANNEL_NAME, contentIntent, title.toString(), desc.toString(), R.drawable.wt_antenna_server);

	}

	/**
	 * Also stops ClientService, then releases both locks and drops the notification and the
	 * foreground state.
	 */
	public void cleanupAndStopService() {
		Context ctx = getApplicationContext();
		ctx.stopService(new Intent(ctx, ClientService.class));
		releaseWifiLock();
		releaseWakeLock();
		clearNotification();
		__stopForeground(true);
	}

	@Override
	public void run() {
		// The worker sets up locks and the foreground notification before starting the relay task
		// and the listener.
		StateNotifier.post(0);
		if (loadSettings() == false) {
			cleanupAndStopService();
			return;
		}
		if (useWifiLock) {
			takeWifiLock();
		}
		takeWakeLock(useWakeLock);
		setupNotificationAndStartForeground();
		StateNotifier.post(0);

		// If either start throws, the worker logs the error and returns here, skipping the release
		// steps at the end.
		try {
			startRelayTask();
			startListenerThread();
		} catch (Exception e) {
			LogUtil.e(e);
			return;
		}

		// Blocks until onDestroyCleanup calls notify. The wait is skipped when a stop was already
		// requested.
		if (this.stopRequested == false) {
			synchronized (this) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					LogUtil.e(e);
				}
			}
		}
		// Resets the flag so that a later start on this instance begins in the waiting state.
		this.stopRequested = false;
		clearNotification();
		__stopForeground(true);
		releaseWakeLock();
		releaseWifiLock();
	}

	@Override
	public synchronized void removeClient(ClientSession session) {
		if (this.clients.contains(session)) {
			this.clients.remove(session);
		}
	}

	private void closeAllClients() {
		try {
			// An exception stops disconnecting the remaining sessions, but the list is still
			// cleared afterwards.
			for (int i = 0; i < this.clients.size(); i++) {
				ClientSession ca = (ClientSession) this.clients.get(i);
				ca.disconnect();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		this.clients.clear();
	}

	/**
	 * Accept loop on its own thread. The running flag controls the loop, and nickIndex picks each
	 * session's nickname.
	 */
	class ListenerThread extends Thread {

		private boolean running;
		private int nickIndex;

		public boolean isListening() {
			return running;
		}

		public void startListening() {
			running = true;
			nickIndex = 0;
			start();
		}

		/**
		 * Closing the server socket makes a blocked accept() throw, and run() then ends through
		 * its IOException handler.
		 */
		public void stopListening() {
			this.running = false;
			try {
				if (serverSocket != null) {
					try {
						serverSocket.notify();
					} catch (Exception e) {
						LogUtil.e(e);
					}
					serverSocket.close();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		@Override
		public void run() {
			InetAddress address = NetUtil.getLocalAddress(ServerService.this);
			if (address != null) {
				LogUtil.d(tag, address.getHostAddress());
			}
			try {
				// The port is fixed, so a second listener cannot bind while an earlier socket is
				// still open.
				serverSocket = new ServerSocket(3355);

				LogUtil.d(tag, "Client Wait..");
				while (running) {
					Socket socket = serverSocket.accept();
					LogUtil.d(tag, socket.getInetAddress().getHostAddress());
					try {
						// Every earlier session is disconnected and the list is cleared before the
						// new one is added, so only the newest connection stays.
						for (int i = 0; i < clients.size(); i++) {
							ClientSession ca = (ClientSession) clients.get(i);
							ca.disconnect();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
					clients.clear();
					// ClientSocket 클래스 생성
					String[] arr = getResources().getStringArray(R.array.fruit_nick_names);
					// Nicknames cycle through the array. With five entries, the first connection
					// gets entry 0 and the sixth wraps back to entry 0.
					String nickNm = arr[(nickIndex++) % (arr.length)];
					ClientSession clientSession = new ClientSession(ServerService.this, nickNm, accessKey);
					clientSession.attachSocket(socket);
					clients.add(clientSession);
				}
			} catch (IOException e) {
				LogUtil.e(e);
				// The error text is shown to the user, cut short to a limit of 15.
				ToastUtil.showSafeTruncatedToast(e.getMessage(), Toast.LENGTH_SHORT, 15);
			}
			// Reached after the loop ends or the socket fails, so the sessions are closed whenever
			// the listener stops.
			closeAllClients();
		}

	}

}
