package app.socket;

import app.queue.PacketQueue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.filetransfer.FileSendTask;
import app.filetransfer.OutgoingPacket;


import org.test.flashtest.util.LogUtil;

public class SocketWriter extends Thread {
	private PacketQueue queue;
	private Socket socket;
	private OutputStream output;
	private boolean started;
	public boolean running;
	private ClientSession session;
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	
	public SocketWriter(ClientSession session) {
		this.queue = new PacketQueue();
		this.session = session;
		this.socket = session.getSocket();
		try {
			this.output = socket.getOutputStream();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		this.started = false;
		this.running = false;
		
		this.buffer = new byte[1024];
		this.byteBuffer = ByteBuffer.wrap(buffer);
		this.byteBuffer.order(ByteOrder.BIG_ENDIAN);
	}
	
	public void closeOutput(){
		if (output != null)
			try {
				output.close();
				output = null;
				queue.dispose();
			} catch (Exception e) {
				LogUtil.e(e);
			}
	}

	public boolean isRunning() {
		return running;
	}

	public void enqueue(OutgoingPacket packet) {
		if (queue != null)
			queue.put(packet);
	}

	public void startWriting() {
		if (started) 
			return;
		started = true;
		start();
	}

	public void stopWriting() {
		if(started){
			interrupt();
			queue.stop();
			queue.clear();
		}
		started = false;
		running = false;
	}

	public void writePacket(OutgoingPacket packet) throws Exception {
		byteBuffer.clear();
		packet.write(byteBuffer);
		byteBuffer.flip();
		
		while (byteBuffer.hasRemaining()) {
			int dataSize = byteBuffer.remaining() < buffer.length ? byteBuffer.remaining() : buffer.length;
			int position = byteBuffer.position();
			output.write(buffer, /*srcOffset=*/position,/*length=*/dataSize);
			output.flush();
			byteBuffer.position(position+dataSize);
		}
		
		if(packet.getType() == 2){
			// this protocol version has no sender of type-2 (single file) packets
			throw new UnsupportedOperationException("packet type 2");
		}else if(packet.getType() == 5){
			Thread.sleep(50);
			FileSendTask p = (FileSendTask) packet;
			p.send(session,output);
		}
	}

	@Override
	public void run() {
		running = true;
		boolean gracefulShutdown = true;
		while (!Thread.currentThread().isInterrupted() && running) {
			try {
				OutgoingPacket packet = (OutgoingPacket) queue.take();
				if (packet == null) 
					continue;

				if(packet.isCancelled() == true)
					continue;
				writePacket(packet);
			} catch (Exception e) {
				LogUtil.e(e);
				gracefulShutdown = false;
				break;
			}
		}
		
		running = false;
		closeOutput();
		
		// only a write failure tears down the session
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
