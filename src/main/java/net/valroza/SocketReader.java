/*
 * Reads framed messages from the client's socket on its own thread. Each frame starts with a
 * 12-byte header, gathered across as many reads as needed. The parsed type then decides how the
 * body is read: types 1 and 3 accumulate bodyLength bytes in the 1024-byte buffer and decode into
 * AckPacket or AckMessage, while types 2 and 5 let the file message read its own header and
 * content from the stream. Each finished message goes to client.handleMessage and the header is
 * reset for the next frame. Any exception, EOF included, ends the loop and, unless the reader was
 * shut down, disconnects the client and reports the loss.
 */
package net.valroza;

import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import message.AckMessage;
import message.AckPacket;
import message.FileChunkMessage;
import message.FileDataPacket;

import frame.BufferCursor;
import frame.HeaderBuffer;

import org.test.flashtest.util.LogUtil;

public class SocketReader extends Thread {
	private byte[] buffer;
	private SocketClient client;
	private ByteBuffer byteBuffer;
	private FileDataPacket dataMessage;
	private FileChunkMessage fileMessage;
	private InputStream input;
	private Socket socket;
	private HeaderBuffer headerBuffer;
	private BufferCursor frameCursor;
	private boolean started;
	/**
	 * Volatile because SocketClient.connect polls it from another thread to learn that the reader
	 * has started.
	 */
	public volatile boolean running;
	private long bytesRead = 0;
	private final int idleLimit = 50;

	public SocketReader(SocketClient client) {
		this.client = client;
		this.socket = client.getSocket();
		try {
			input = socket.getInputStream();
		} catch (Exception e) {
			LogUtil.error(e);
		}
		started = false;
		running = false;
		buffer = new byte[1024];
		byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		headerBuffer = new HeaderBuffer();
		frameCursor = new BufferCursor(byteBuffer);
	}

	/**
	 * Each call makes at most one header read and at most one body read and returns the count of
	 * the last read, so partial frames carry over between calls. For example, if the first read
	 * returns 5 header bytes, the next call asks for the remaining 7.
	 */
	private int readFrame() throws Exception {
		// Bytes read by the last read call
		int fread = 0;		
		// Read Header - Upto 12 bytes
		if (headerBuffer.length()< 12) {
			int readmax = 12 - headerBuffer.length();
			byte[] headerArray = headerBuffer.array();
			int offset = headerBuffer.buffer().position();
			fread = input.read(headerArray, offset, readmax);
			if (fread < 0) throw new EOFException();
			// The read fills the backing array directly, so the buffer position has to be moved by
			// hand for length() to count the new bytes.
			headerBuffer.buffer().position(offset + fread);
				
			// read complete
			if (headerBuffer.length()== 12) {
				headerBuffer.parse();
				// Resetting the cursor makes the body start at offset 0 of buffer.
				frameCursor.reset();
			}
		}
		
		// We should have full header data-structure
		if (headerBuffer.length() == 12) {
			// initialized & Ready to read frame content
			if (headerBuffer.type() == 1) {
				// The body collects at offset buffrem. For example, with bodyLength 40 and 16
				// bytes already held, up to 24 more bytes are read into offset 16.
				long buffrem = frameCursor.position();
				long remaining =  headerBuffer.bodyLength() - buffrem;
				int readmax = Math.min((int) remaining, buffer.length);
				fread = input.read(buffer, (int) buffrem, readmax);
				if (fread < 0) throw new EOFException();
				frameCursor.setPosition(buffrem + fread);
				if (frameCursor.position() == headerBuffer.bodyLength()) {
					AckPacket message = new AckPacket(byteBuffer);
					message.decode();
					client.handleMessage(message);
					// The header is reset only after the whole body is decoded, so the next call
					// starts a new frame.
					headerBuffer.reset();
				}
			} else
			if (headerBuffer.type() == 3) {
				long buffrem = frameCursor.position();
				long remaining =  headerBuffer.bodyLength() - buffrem;
				int readmax = Math.min((int) remaining, buffer.length);
				fread = input.read(buffer, (int) buffrem, readmax);
				if (fread < 0) throw new EOFException();
				frameCursor.setPosition(buffrem + fread);
				if (frameCursor.position() == headerBuffer.bodyLength()) {
					AckMessage message = new AckMessage(byteBuffer);
					message.decode();
					client.handleMessage(message);
					headerBuffer.reset();
				}
			} else
			if (headerBuffer.type() == 2) {
				if (this.dataMessage == null) {
					this.dataMessage = new FileDataPacket(byteBuffer);
				}
				// These calls keep reading until the whole message is consumed. The client is
				// passed in as the TransferListener for progress.
				dataMessage.readHeader(input, frameCursor, buffer);
				dataMessage.readContent(this.client, input, frameCursor, buffer);
				client.handleMessage(dataMessage);
				headerBuffer.reset();
				dataMessage.release();
				dataMessage = null;
			} else
			if (headerBuffer.type() == 5) {
				this.fileMessage = new FileChunkMessage(byteBuffer);				
				fileMessage.readHeader(input, frameCursor, buffer);								
				fileMessage.readContent(client, input, frameCursor, buffer);								
				client.handleMessage(fileMessage);
				headerBuffer.reset();
				fileMessage.release();
				fileMessage = null;
				// Pauses 50 ms after each chunk message. An interrupt during the pause is set
				// again so the run loop sees it and stops.
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					LogUtil.error(e);
					Thread.currentThread().interrupt();
				}
			} else {
				throw new Exception("Unknown frame type " + headerBuffer.type());
			}
		}
		return fread;
	}
	
	public void closeInput() {
		if (input != null) {
			try {
				input.close();
				input = null;
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void launch() {
		if (started) return;
		started = true;
		start();
	}

	/**
	 * Clearing running stops the loop at its next check. A socket read already blocked returns
	 * only when data arrives or the stream closes.
	 */
	public void shutdown() {
		if (started)
			interrupt();
		started = false;
		running = false;
	}
	
	@Override
	public void run() {
		running = true;
		headerBuffer.reset();
		// Stays true only when the loop ends through an exception, so a requested shutdown does
		// not report a lost connection.
		boolean lostConnection = true;
		while (true) {
			if (Thread.currentThread().isInterrupted() || !running) {
				lostConnection = false;
				break;
			}
			try {
				readFrame();
			} catch (Exception e) {
				LogUtil.error(e);
				break;
			}
		}
		running = false;
		closeInput();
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
