package app.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.filetransfer.ChatMessage;
import app.filetransfer.FileMessage;
import app.filetransfer.JoinMessage;
import app.filetransfer.LoginMessage;
import app.filetransfer.MultiFileSendAck;

import app.packet.PacketHeader;
import app.packet.ReadProgress;

import org.test.flashtest.util.LogUtil;

public class SocketReader extends Thread {
	private ClientSession session;
	private Socket socket;
	private InputStream input;
	private FileMessage currentFilePacket;
	private MultiFileSendAck currentDataPacket;
	private long lastRead = 0;
	private boolean started;
	public volatile boolean running;
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	private PacketHeader header;
	private final int retryDelay = 50;
	private ReadProgress progress;
	
	public SocketReader(ClientSession session) {
		this.session = session;
		this.socket = session.getSocket();
		try {
			this.input = socket.getInputStream();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		this.started = false;
		this.running = false;

		this.buffer = new byte[1024];
		this.byteBuffer = ByteBuffer.wrap(buffer);
		this.byteBuffer.order(ByteOrder.BIG_ENDIAN);
		this.header = new PacketHeader();
		this.progress = new ReadProgress(byteBuffer);
	}

	private int remainingInBuffer(long readPos) throws IOException {
		long length = header.getLength();
		if (length < 0 || length > buffer.length) {
			throw new IOException("Packet length out of range: " + length);
		}
		return (int) (length - readPos);
	}

	private int readPacket() throws Exception {
		int read = 0;
		
		// Read Packet Header (12 bytes)
		if (header.getHeaderRead() < 12) {
			read += input.read(header.getBytes(), header.getBuffer().position(), 12 - header.getHeaderRead());
			header.getBuffer().position(header.getBuffer().position() + read);
			if (header.getHeaderRead() == 12) {
				header.parse();
				progress.reset();
			}
		}

		if (header.getHeaderRead() == 12) {

			// ChatMessage
			if (header.getType() == 1) {
				long readPos = progress.getPosition();
				int remain = remainingInBuffer(readPos);
				int chunkSize = Math.min(remain, buffer.length);
				read = input.read(buffer,(int)readPos, chunkSize);
				progress.setPosition(readPos+read);
						
				// parse
				if(progress.getPosition() == header.getLength()){
					ChatMessage pkt = new ChatMessage(byteBuffer);
					pkt.parse();
					session.handlePacket(pkt);
					header.reset();
				}
			} else if (header.getType() == 3) {
				// JoinMessage
				long readPos = progress.getPosition();
				int remain = remainingInBuffer(readPos);
				int chunkSize = Math.min(remain, buffer.length);
				read = input.read(buffer,(int)readPos, chunkSize);
				progress.setPosition(readPos+read);
						
				// parse
				if(progress.getPosition() == header.getLength()){
					JoinMessage pkt = new JoinMessage(byteBuffer);
					pkt.parse();
					session.handlePacket(pkt);
					header.reset();
				}
			} else if (header.getType() == 2) {
				// FileMessage
				if(currentFilePacket == null)
					currentFilePacket = new FileMessage(byteBuffer);
				
				currentFilePacket.readHeader(input,progress,buffer);
				currentFilePacket.receive(session,input,progress,buffer);
				session.handlePacket(currentFilePacket);
				header.reset();
				currentFilePacket.reset();
				currentFilePacket = null;
				
			} else if(header.getType() == 5){
				// MultiFileSendAck
				currentDataPacket = new MultiFileSendAck(byteBuffer);
				
				currentDataPacket.readHeader(input,progress,buffer);
				currentDataPacket.receiveFile(session,input,progress,buffer);
				session.handlePacket(currentDataPacket);
				header.reset();
				currentDataPacket.reset();
				currentDataPacket = null;
				try{Thread.sleep(50);}catch(Exception e){LogUtil.e(e);}
			}
			else if (header.getType() == 4) {
				// LoginMessage: append read data
				long readPos = progress.getPosition();
				int remain = remainingInBuffer(readPos);
				int chunkSize = Math.min(remain, buffer.length);
				read = input.read(buffer,(int)readPos, chunkSize);
				progress.setPosition(readPos+read);
						
				// parse
				if(progress.getPosition() == header.getLength()){
					LoginMessage pkt = new LoginMessage(byteBuffer);
					pkt.parse();
					session.handlePacket(pkt);
					header.reset();
				}
			} else {
				throw new IOException("Unknown packet type " + header.getType());
			}
		}

		return read;
	}
	
	public void closeInput(){
		if (input != null)
			try {
				input.close();
				input = null;
			} catch (Exception e) {
				LogUtil.e(e);
			}
	}
	
	public boolean isRunning() {
		return running;
	}

	public void startReading() {
		if (started) 
			return;
		started = true;
		start();
	}

	public void stopReading() {
		if(started)
			interrupt();
		started = false;
		running = false;
	}

	@Override
	public void run() {
		running = true;
		header.reset();
		boolean gracefulShutdown = true;
		while (!Thread.currentThread().isInterrupted() && running) {
			try {
				readPacket();
			} catch (Exception e) {
				LogUtil.e(e);
				gracefulShutdown = false;
				break;
			}
		}
		
		running = false;
		closeInput();
		
		// only a read failure tears down the session
		if(!gracefulShutdown){
			if(session.isRunning()){
				try {
					session.disconnect();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				session.finishSession();
			}
		}
	}
}
