package app.socket;

import com.renvanix.ServerService;

import java.net.Socket;

import app.filetransfer.ChatMessage;
import app.filetransfer.CommandBuilder;
import app.filetransfer.FileMessage;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.LoginMessage;
import app.filetransfer.MultiFileSendAck;
import app.filetransfer.OutgoingPacket;
import app.filetransfer.TextPacket;

import org.test.flashtest.util.LogUtil;

import app.progress.ConnectionListener;
import app.session.SessionListener;

public class ClientSession extends Thread implements ConnectionListener {
	private Socket socket;
	private boolean started = false;
	public String remoteAddress;
	private SocketReader readThread;
	private SocketWriter writeThread;
	private boolean running = false;
	private SessionListener listener;
	private CommandBuilder transferRegistry;
	private String sessionKey;
	private String expectedLogin;
	private boolean loggedIn;
	
	public ClientSession(SessionListener listener, String key,String expectedLogin) {
		this.listener = listener;
		this.transferRegistry = new CommandBuilder();
		this.sessionKey = key;
		this.expectedLogin = expectedLogin;
		loggedIn = false;
	}
	
	
	@Override
	public void onFileStarted(IncomingMessage packet, int totalFiles, int fileIndex, int totalFilePercent) {
		if (packet instanceof FileMessage) {
			FileMessage d = (FileMessage) packet;
			listener.logMessage(d.file.getAbsolutePath() + ", "+ fileIndex + "/" + totalFiles + " " + totalFilePercent + "%");
			listener.onFileStarted(packet, totalFiles, fileIndex, totalFilePercent);
		}
	}

	@Override
	public void onFileProgress(IncomingMessage packet, long totalFileSize, long totalBytesRead, long currentFileSize, long currentFileRead) {
		if(packet instanceof MultiFileSendAck){
			int percentage = 0;
			if (currentFileSize > 0) {
				percentage = (int) ((((double)currentFileRead) / currentFileSize) * 100);
			}

			MultiFileSendAck d = (MultiFileSendAck) packet;
			listener.logMessage(d.targetFile.getAbsolutePath() + ", "
					+ currentFileRead + "/" + currentFileSize + ","
					+ totalBytesRead + "/" + totalFileSize + " "
					+ percentage + "%");
			listener.onFileProgress(packet,totalFileSize,totalBytesRead,currentFileSize,currentFileRead);
		}
	}

	@Override
	public void onBatchProgress(OutgoingPacket packet, long totalFileSize,
			long totalBytesRead, long currentFileSize, long currentFileRead) {
		if(packet instanceof FileSendTask){
			int percentage = 0;
			if (currentFileSize > 0) {
				percentage = (int) ((((double)currentFileRead) / currentFileSize) * 100);
			}

			FileSendTask t = (FileSendTask) packet;
			listener.logMessage(t.file.getAbsolutePath() + ", "
					+ currentFileRead + "/" + currentFileSize + ","
					+ totalBytesRead + "/" + totalFileSize + " "
					+ percentage + "%");
			listener.onBatchProgress(packet,totalFileSize,totalBytesRead,currentFileSize,currentFileRead);
		}
	}

	public boolean connect() {
		running = false;
		try {

			if(readThread != null){
				readThread.stopReading();
				readThread = null;
			}

			if(writeThread != null){
				writeThread.stopWriting();
				writeThread = null;
			}

			// running before the reader starts: a login refused at once must find the session running to end it
			running = true;
			readThread = new SocketReader(this);
			readThread.setPriority(Thread.MAX_PRIORITY);
			readThread.setName("TReadSock");
			readThread.startReading();

			writeThread = new SocketWriter(this);
			writeThread.setPriority(Thread.NORM_PRIORITY);
			writeThread.setName("TWriteSock");
			writeThread.startWriting();

			for (int i = 0; i < 40; i++) {
				Thread.sleep(200);
				if (readThread.isRunning() && writeThread.isRunning()) {
					break;
				}
			}

			listener.onClientError(this);
			return true;
		} catch (Exception e) {
			running = false;
			LogUtil.e(e);
		}
		return true;
	}

	public void disconnect() {

		if(running == false)
			return;

		running = false;

		listener.onClientConnected(this);

		if(readThread != null){
			readThread.stopReading();
			readThread = null;
		}
		if(writeThread != null){
			writeThread.stopWriting();
			writeThread = null;
		}

		if(socket != null){
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (Exception e) {
				return;
			}finally{
				socket = null;
			}
		}
	}
	
	public String getSessionKey(){
		return this.sessionKey;
	}
	
	public Socket getSocket(){
		return socket;
	}
	
	public boolean isRunning() {
		synchronized (this) {
			return running;
		}
	}
	
	public void finishSession() {
		running = false;

		listener.onClientConnected(this);
		listener.logMessage("Client Disconnected");

		listener.removeClient(this);
		try {
			notify();
			interrupt();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void handlePacket(IncomingMessage packet) {
		if (packet instanceof ChatMessage) {
			ChatMessage d = (ChatMessage) packet;
			listener.logMessage(d.sender + ":" + d.message);
			listener.onStatus(d.cmdId,d.sender,d.message);
			TextPacket pkt = transferRegistry.chatCommand(d.sender,d.message,ServerService.sessionCounter++);
			if(pkt != null) {
				sendPacket(pkt);
			}
		} else if(packet instanceof FileMessage){
			FileMessage d = (FileMessage) packet;
			listener.logMessage(d.text);
		} else if(packet instanceof MultiFileSendAck){
			MultiFileSendAck d = (MultiFileSendAck) packet;
			listener.logMessage(d.json);
		} else if(packet instanceof LoginMessage){
			listener.logMessage("LoginAck");
			LoginMessage ack = (LoginMessage) packet;
			if(this.expectedLogin.equals(ack.accessToken)){
				listener.logMessage("Login Success");
				loggedIn = true;
				listener.onClientDisconnected(this);
			}else{
				listener.logMessage("Login Fail");
				loggedIn = false;
				abort();
			}
		}
	}

	public void sendPacket(OutgoingPacket d) {
		if (running && writeThread != null)
			writeThread.enqueue(d);
	}

	public void attachSocket(Socket socket) {

		this.socket = socket;

		remoteAddress = socket.getInetAddress().getHostAddress();

		started = true;

		start();
	}

	public void abort() {
		started = false;
		synchronized (this) {
			// ends the session before the interrupt can wake its thread out of connect() unended
			disconnect();
			try {
				notify();
				interrupt();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	public void run() {
		if (started) {
			connect();
			synchronized (this) {
				if (running) {
					try {
						wait();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}
}
