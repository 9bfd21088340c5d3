package com.renvanix;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import app.filetransfer.BatchSendTask;
import app.filetransfer.CommandBuilder;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;

import net.NetUtil;

import org.dalvero.zipperplus7v2.R;
import org.jalvovia.ui.MyService;
import org.test.flashtest.util.LogUtil;

import socket.ClientListener;
import socket.TcpClient;

import status.StateNotifier;

/**
 * The Wi-Fi sender's service: keeps a TcpClient connected to the receiver (ServerService, port
 * 3355) with the access key, sends it files and text, and passes what the client hears on to the
 * listener set through setListener (ClientActivity3).
 */
public class ClientService extends MyService implements Runnable, ClientListener {
	public static final int SERVER_PORT = 3355;

	private static ClientService instance;

	protected static Thread serverThread;

	private final String tag = "WifiSend";

	private ClientListener listener;

	private TcpClient client;

	private String serverAddress;

	private String accessKey = "";

	private final CommandBuilder messageFactory = new CommandBuilder();

	public static ClientService getInstance() {
		return instance;
	}

	public static boolean isRunning() {
		return serverThread != null && serverThread.isAlive();
	}

	public static boolean isConnected() {
		ClientService service = instance;
		return service != null && service.client != null && service.client.isConnected();
	}

	public static InetAddress getWifiIp() {
		ClientService service = instance;
		return service == null ? null : NetUtil.getWifiAddress(service);
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setListener(ClientListener listener) {
		this.listener = listener;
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
		return 7;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (__handleStopService(intent) || isRunning()) {
			return;
		}
		if (intent != null) {
			accessKey = intent.getStringExtra("intent_access_key");
			serverAddress = intent.getStringExtra("intent_server_addr_key");
		}
		serverThread = new Thread(this);
		serverThread.start();
	}

	@Override
	public void run() {
		takeWifiLock();
		takeWakeLock(true);
		setupNotificationAndStartForeground();
		client = new TcpClient(this, accessKey);
		client.connectTo(serverAddress, SERVER_PORT);
		try {
			client.join();
		} catch (InterruptedException e) {
			LogUtil.e(e);
		}
		releaseWakeLock();
		releaseWifiLock();
	}

	@Override
	protected void onDestroyCleanup() {
		instance = null;
		listener = null;
		if (client != null) {
			client.close();
		}
		if (serverThread != null) {
			try {
				serverThread.join(5000);
			} catch (InterruptedException e) {
				LogUtil.e(e);
			}
			if (!serverThread.isAlive()) {
				serverThread = null;
			}
		}
	}

	@Override
	protected void setupNotificationAndStartForeground() {
		Intent intent = new Intent(this, ClientActivity3.class);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
		buildAndStartForeground("7zipper_channel_id", "7Zipper Channel", contentIntent, getString(R.string.notif_wifiserver_title), getString(R.string.notif_wifiserver_text), R.drawable.wt_antenna_server);
	}

	/**
	 * Sends the files as one batch, each named relative to baseDir; null when not connected or
	 * none of the files exists.
	 */
	public BatchSendTask sendFiles(File baseDir, ArrayList<File> fileList) {
		BatchSendTask task = null;
		if (isConnected()) {
			long startTime = System.currentTimeMillis();
			int batId = ServerService.sessionCounter++;
			int numFiles = fileList.size();
			int fileId = 1;
			for (int i = 0; i < fileList.size(); i++, fileId++) {
				File objFile = fileList.get(i);
				if (!objFile.exists()) {
					continue;
				}
				if (task == null) {
					task = new BatchSendTask(objFile, numFiles, startTime);
				}
				FileSendTask fsc = messageFactory.relativeFileCommand(objFile, baseDir, numFiles, fileId, batId, startTime, task);
				client.sendPacket(fsc);
				task.addTask(fsc);
			}
		}
		return task;
	}

	/**
	 * Like sendFiles, but empty files are left out and each file goes by its own name.
	 */
	public BatchSendTask sendNonEmptyFiles(ArrayList<File> fileList) {
		BatchSendTask task = null;
		if (isConnected()) {
			long startTime = System.currentTimeMillis();
			int batId = ServerService.sessionCounter++;
			int numFiles = fileList.size();
			int fileId = 1;
			for (int i = 0; i < fileList.size(); i++, fileId++) {
				File objFile = fileList.get(i);
				if (!objFile.exists() || objFile.length() <= 0) {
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

	public boolean sendText(String sender, String text) {
		if (isConnected() && text.length() > 0) {
			client.sendPacket(messageFactory.chatCommand(sender, text, ServerService.sessionCounter++));
			return true;
		}
		return false;
	}

	/* ClientListener: each event goes on to the screen's listener while it is set. */

	@Override
	public void log(String msg) {
		LogUtil.d(tag, msg);
	}

	@Override
	public void onPacketWriteProgress(IncomingMessage packet, int totalBytes, int doneBytes, int progress) {
		ClientListener l = listener;
		if (l != null) l.onPacketWriteProgress(packet, totalBytes, doneBytes, progress);
	}

	@Override
	public void onPacketReadProgress(IncomingMessage packet, long totalBytes, long totalDone, long fileBytes, long fileDone) {
		ClientListener l = listener;
		if (l != null) l.onPacketReadProgress(packet, totalBytes, totalDone, fileBytes, fileDone);
	}

	@Override
	public void onPacketProgress(OutgoingPacket packet, long totalBytes, long totalDone, long fileBytes, long fileDone) {
		ClientListener l = listener;
		if (l != null) l.onPacketProgress(packet, totalBytes, totalDone, fileBytes, fileDone);
	}

	@Override
	public void onDisconnected(TcpClient client) {
		ClientListener l = listener;
		if (l != null) l.onDisconnected(client);
		else StateNotifier.post(0);
	}

	@Override
	public void onChatMessage(int cmdId, String sender, String message) {
		ClientListener l = listener;
		if (l != null) l.onChatMessage(cmdId, sender, message);
	}

	@Override
	public void onJoin(String sender, String nickname, String message) {
		ClientListener l = listener;
		if (l != null) l.onJoin(sender, nickname, message);
		// the send screen sets itself as listener on its next refresh, once connected
		else StateNotifier.post(0);
	}
}
