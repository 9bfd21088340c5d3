/*
 * Keeps a TCP connection to host:port on its own thread: run connects, waits on this object's
 * monitor while connected, then sleeps two seconds and tries again until stopClient clears
 * running. Each connect replaces the SocketReader and SocketWriter pair, which take the new socket
 * from getSocket. The reader passes decoded messages to handleMessage, and the writer drains what
 * send queues. On a lost connection, either thread calls disconnect and then handleDisconnect,
 * which wakes run so it can reconnect. Transfer progress arrives through the TransferListener
 * callbacks and goes to the ClientCallback together with a formatted status line.
 */
package net.valroza;

import java.net.InetSocketAddress;
import java.net.Socket;

import message.AckMessage;
import message.AckPacket;
import message.FileChunkMessage;
import message.FileDataPacket;
import message.FileSendPacket;
import message.Message2;
import message.Message3;
import message.MessageEncoder;

import transfer.TransferListener;

import callback.ClientCallback;

import org.test.flashtest.util.LogUtil;

public class SocketClient extends Thread implements TransferListener {

	private String host;
	private int port;
	/**
	 * Milliseconds passed to Socket.connect, so an unreachable host fails after about three
	 * seconds.
	 */
	private int connectTimeout = 3000;
	/**
	 * running keeps the run loop going, while connected gates send and decides whether run waits.
	 */
	private boolean running = false;
	private Socket socket;
	private boolean connected = false;
	private SocketReader readThread;
	private SocketWriter writeThread;
	private ClientCallback listener;
	private MessageEncoder encoder;
	private String token;

	public SocketClient(ClientCallback listener, String token) {
		this.listener = listener;		
		encoder = new MessageEncoder();
		this.token = token;
	}

	@Override
	public void onDataProgress(Message2 message, int total, int current, int percent) {
		if (message instanceof FileDataPacket) {
			FileDataPacket cmd = (FileDataPacket) message;
			listener.onStatus(cmd.file.getAbsolutePath() +", " +current +"/" +total +" " +percent +"%");
			listener.onDataProgress(message, total, current, percent);
		}
	}

	@Override
	public void onReceiveProgress(Message2 message, long chunkSize, long chunkRead, long totalSize, long totalRead) {
		if (message instanceof FileChunkMessage) {
			int percent = 0;
			if (totalSize > 0)
				percent = (int) (totalRead / (double) totalSize * 100d);
			FileChunkMessage cmd = (FileChunkMessage) message;
			listener.onStatus(cmd.file.getAbsolutePath()  +", " +totalRead +"/" +totalSize +"," +chunkRead +"/" +chunkSize +" " +percent +"%");
			listener.onReceiveProgress(message, chunkSize, chunkRead, totalSize, totalRead);
		}
	}

	@Override
	public void onSendProgress(Message3 message, long chunkSize, long chunkRead, long totalSize, long totalRead) {
		if (message instanceof FileSendPacket) {
			int percent = 0;
			if (totalSize > 0)
				percent = (int) (totalRead / (double) totalSize * 100d);
			FileSendPacket cmd = (FileSendPacket) message;
			listener.onStatus(cmd.file.getAbsolutePath()  +", " +totalRead +"/" +totalSize +"," +chunkRead +"/" +chunkSize +" " +percent +"%");
			listener.onSendProgress(message, chunkSize, chunkRead, totalSize, totalRead);
		}
	}

	public boolean connect() {
		// try connect
		listener.onStatus( "TCP Connecting..");
		connected = false;
		try {
			// Old threads are shut down before the socket field is replaced, and the new socket
			// must be assigned before the new reader and writer are built, because their
			// constructors read it through getSocket.
			if (readThread != null) {
				readThread.shutdown();
				readThread = null;
			}
			if (writeThread != null) {
				writeThread.shutdown();
				writeThread = null;
			}
			InetSocketAddress sockaddr = new InetSocketAddress(host, port);
		
			// Create your socket
			socket = new Socket();
			// Turns SO_LINGER off, so the 20-second value has no effect and close returns at once.
			socket.setSoLinger(false, 20);
			socket.connect(sockaddr, connectTimeout);

			readThread = new SocketReader(this);
			readThread.setPriority(Thread.MAX_PRIORITY);
			readThread.setName("TReadSock");
			readThread.launch();
			writeThread = new SocketWriter(this);
			writeThread.setPriority(Thread.NORM_PRIORITY);
			writeThread.setName("TWriteSock");
			writeThread.launch();
			// Polls at most 40 times at 200 ms, about 8 seconds, until both threads report
			// running. connected is set true after the loop even if the limit runs out.
			int idleLimit = 40; //8000=40x200
			int idleCount = 0;
			while (idleLimit > idleCount++) {
				Thread.sleep(200);
				if (readThread.isRunning()
						&& writeThread.isRunning()) {
					break;
				}
			}
			connected = true;
			listener.onStatus("TCP Connected");
			
			// send the token
			Message3 outMsg = encoder.encode(token);
			send(outMsg);

		} catch (Exception e) {
			connected = false;
			LogUtil.error(e);
		}
		return connected;
	}

	/**
	 * onClosed fires only if a connection was up, and connected is cleared right after, so a
	 * second call does not notify again. The threads are stopped before the socket is closed,
	 * errors from closing the socket are ignored, and the field is nulled either way.
	 */
	public void disconnect() {
		if (connected)
			listener.onClosed(this);
		connected = false;
		if (readThread != null) {
			readThread.shutdown();
			readThread = null;
		}
		if (writeThread != null) {
			writeThread.shutdown();
			writeThread = null;
		}
		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (Exception e) {
			} finally {
				socket = null;
			}
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public boolean isConnected() {
		synchronized (this) {
			return connected;
		} 
	}
	
	/**
	 * Called by the reader or writer thread. notify and interrupt both release run from its wait,
	 * so run sleeps two seconds and reconnects while running is still set.
	 */
	public void handleDisconnect() {
		connected = false;
		listener.onStatus("Tcp Disconnected !!");
		try {
			synchronized (this) {
				this.notify();
				this.interrupt();
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}

	/**
	 * Runs on the reader thread. Only AckPacket and AckMessage reach dedicated callbacks; file
	 * messages just update the status text.
	 */
	public void handleMessage(Message2 message) {		
		if (message instanceof AckPacket) {
			AckPacket msg = (AckPacket) message;
			listener.onStatus(msg.code +":" +msg.detail);
			listener.onAck(msg.extra, msg.code, msg.detail);
		} else
		if (message instanceof FileDataPacket) {
			FileDataPacket msg = (FileDataPacket) message;
			listener.onStatus( msg.description);
		} else
		if (message instanceof FileChunkMessage) {
			FileChunkMessage msg = (FileChunkMessage) message;
			listener.onStatus( msg.description);
		} else
		if (message instanceof AckMessage) {
			AckMessage msg = (AckMessage) message;
			listener.onAckMessage(msg.header, msg.content, msg.extra);
		}
	}

	/**
	 * Messages sent while disconnected are dropped without notice rather than queued for the next
	 * connection.
	 */
	public void send(Message3 message) {
		if (!connected) {
			return;
		}
		if (writeThread != null)
			writeThread.enqueue(message);
	}
	
	/**
	 * host and port must be stored before start, because run reads them in connect.
	 */
	public void startClient(String host, int port) {
		running = true;
		this.host = host;
		this.port = port;
		start();
	}

	/**
	 * Clearing running before the wake-up makes the run loop exit at its next check. If the
	 * interrupt lands during run's sleep, the loop ends without the full two-second delay.
	 */
	public void stopClient() {
		running = false;
		synchronized (this) {
			try {
				this.notify();
				this.interrupt();
			} catch (Exception e) {
				LogUtil.error(e);
			}
			disconnect();
		}
	}

	@Override
	public void run() {
		while (running) {
			connect();
			synchronized (this) {
				if (connected) {
					try {
						this.wait();
					} catch (Exception e) {
						LogUtil.error(e);
					}
				}
			}
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}
}
