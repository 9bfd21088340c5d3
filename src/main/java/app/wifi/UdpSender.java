/*
 * Broadcasts queued strings as fixed-size UDP datagrams through WifiDiscovery's socket on a
 * background thread. Callers enqueue text, and the run loop takes each item and sends it until
 * stopped. If a send fails while the owner is connected, the loop closes the shared socket and
 * clears the connected flag, which ends discovery.
 */
package app.wifi;

import app.queue.PacketQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;

import org.test.flashtest.util.LogUtil;

public class UdpSender extends Thread {

	private PacketQueue queue = new PacketQueue();

	WifiDiscovery owner;

	private boolean started;
	public boolean sending;

	public UdpSender(WifiDiscovery owner) {
		this.owner = owner;
		started = false;
		sending = false;
	}

	public void clearQueue() {

		if (queue != null) {
			queue.clear();
		}

	}

	public void enqueue(String data) {
		queue.put(data);
	}

	public void begin() {
		if (started)
			return;
		started = true;
		this.start();
	}

	public void stopSending() {

		sending = false;

		if (started) {
			if (queue != null) {
				queue.stop();
				queue.clear();
			}
		}

		started = false;
		sending = false;
	}

	/**
	 * The text is UTF-8 encoded and copied into a zero-filled 256-byte buffer, so every datagram
	 * is 256 bytes. A non-String argument or a payload longer than 256 bytes throws, and that ends
	 * the run loop.
	 */
	public void sendMessage(Object o) throws IOException {

		Object msg = (String) o;
		byte[] bytes = msg.toString().getBytes("UTF-8");
		byte[] buf = new byte[256];
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(bytes, 0, buf, 0, bytes.length);
		DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, owner.getBroadcastAddress(), 2673);
		owner.sendPacket(sendPacket);

	}

	@Override
	public void run() {
		boolean errorOccured = false;
		sending = true;
		while (!Thread.currentThread().isInterrupted() && sending) {
			try {

				Object data = queue.take();
				// Null items from the queue are skipped rather than sent.
				if (data != null) {
					sendMessage(data);
				}

			} catch (Exception e) {
				errorOccured = true;
				LogUtil.e(e);
				break;
			}
		}
		sending = false;
		clearQueue();

		// Only an error while still connected closes the socket; a normal stop leaves closing to
		// the owner.
		if (errorOccured && owner.isConnected()) {
			try {
				owner.closeSocket();
			} catch (Exception e1) {
				LogUtil.e(e1);
			}
			owner.resetConnected();
		}
	}
}
