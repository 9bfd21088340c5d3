/*
 * Sends queued messages over the client's socket on its own thread. run takes messages from the
 * MessageQueue one at a time and skips null or stopped ones. writeMessage serializes each message
 * into a 1024-byte big-endian buffer and writes it, and for types 2 and 5 then streams the file
 * content directly to the output. An exception ends the loop and, unless the writer was shut down,
 * disconnects the client and reports the loss.
 */
package net.valroza;

import queue.MessageQueue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import message.FileSendPacket;
import message.Message3;

import org.test.flashtest.util.LogUtil;

public class SocketWriter extends Thread {

	private MessageQueue queue = new MessageQueue();
	private SocketClient client;
	private Socket socket;
	private OutputStream output;
	private byte[] writeBytes;
	private ByteBuffer writeBuffer;
	private boolean started;
	public boolean running;
	
	public SocketWriter(SocketClient client) {
		this.client = client;
		socket = client.getSocket();
		try {
			output = socket.getOutputStream();
		} catch (Exception e) {
			LogUtil.error(e);
		}
		started = false;
		running = false;
		writeBytes = new byte[1024]; 
		writeBuffer = ByteBuffer.wrap(writeBytes);
		writeBuffer.order(ByteOrder.BIG_ENDIAN);
	}

	public void closeOutput() {
		if (output != null) {
			try {
				output.close();
				output = null;
				queue.dispose();
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Called from other threads, such as through SocketClient.send. Once closeOutput has disposed
	 * of the queue, what happens to new messages depends on MessageQueue.
	 */
	public void enqueue(Message3 message) {
		if (queue != null) {
			queue.put(message);		
		}
	}
	
	public void launch() {
		if (started) return;
		started = true;
		start();
	}

	/**
	 * Clearing and closing the queue drops pending messages, so nothing queued before a reconnect
	 * is sent on the new socket.
	 */
	public void shutdown() {
		if (started) {
			this.interrupt();
			this.queue.clear();
			this.queue.close();
		}
		started = false;
		running = false;
	}
	
	/**
	 * Writes the serialized bytes in slices of at most 65535 bytes and flushes after each one.
	 * With the 1024-byte buffer this is a single pass; for example, 30 bytes go out in one write.
	 */
	public void writeMessage(Message3 outMsg) throws Exception {
		writeBuffer.clear();
		outMsg.writeTo(writeBuffer);
		writeBuffer.flip();
		int limit = 65535;
		while (writeBuffer.hasRemaining()) {
			int writemax = limit;
			if (writeBuffer.remaining() < limit) {
				writemax = writeBuffer.remaining();
			}
			int offset = this.writeBuffer.position();
			output.write(writeBytes, offset, writemax);
			output.flush();
			this.writeBuffer.position(offset + writemax);
		}
		// File content follows the header on the same stream. Type 5 waits 50 ms before sending
		// it.
		if (outMsg.getType() == 2) {
			FileSendPacket cmd = (FileSendPacket) outMsg;
			cmd.sendContent(client, output);
		} else 
		if (outMsg.getType() == 5) {
			FileSendPacket cmd = (FileSendPacket) outMsg;
			Thread.sleep(50);
 			cmd.sendContent(client, output);
		}
	}
	
	@Override
	public void run() {
		running = true;
		boolean lostConnection = true;
		while (true) {
			if (Thread.currentThread().isInterrupted() || !running) {
				lostConnection = false;
				break;
			}
			try {
				Message3 message = (Message3) queue.take();
				if (message != null && !message.isStopped()) {
					writeMessage(message);
				}
			} catch (Exception e) {
				LogUtil.error(e);
				break;
			}
		}
		running = false;
		closeOutput();
		// Checking isConnected skips the report when the client has already disconnected.
		if (lostConnection && client.isConnected()) {
			// lost connection, close socket & notify
			try {
				client.disconnect();
			} catch (Exception e) {
				LogUtil.error(e);
			}
			client.handleDisconnect();
		}
	}
	
}
