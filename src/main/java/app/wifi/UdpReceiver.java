/*
 * Receives UDP datagrams on a background thread through the socket owned by a WifiDiscovery. Each
 * message that did not come from this device's own address is handed to that owner for parsing and
 * then logged. The loop keeps running only while a local address can be found. When no address is
 * found, it closes the owner's socket and clears its connected flag; when receiving fails, it
 * clears only the flag.
 */
package app.wifi;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.test.flashtest.util.LogUtil;

import net.NetUtil;
import core.AppContextHolder;

public class UdpReceiver extends Thread {

	private WifiDiscovery owner;
	private boolean started;
	public boolean receiving;

	private AppContextHolder holder;

	public UdpReceiver(AppContextHolder holder, WifiDiscovery owner) {
		this.holder = holder;
		this.owner = owner;
		started = false;
		receiving = false;
	}

	/**
	 * A thread can be started only once, so the flag turns repeated calls into no-ops.
	 */
	public void startReceiving() {
		if (started)
			return;
		started = true;
		this.start();
	}

	/**
	 * Clearing the flags ends the loop at its next check, but a thread blocked in receive returns
	 * only when the owner's socket is closed.
	 */
	public void stopReceiving() {
		if (started)
			this.interrupt();
		started = false;
		receiving = false;
	}

	@Override
	public void run() {
		byte[] buf = new byte[256];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		String msg;
		receiving = true;
		String senderAddr = null;
		try {
			while ((!Thread.currentThread().isInterrupted() && receiving)) {

				InetAddress inetAddress = NetUtil.getLocalAddress(holder.getContext());

				if (inetAddress != null) {
					owner.receivePacket(packet);
					// The buffer holds 256 bytes, so a longer datagram is truncated to that
					// length.
					msg = new String(buf, 0, packet.getLength());
					try {
						senderAddr = ((InetSocketAddress) packet.getSocketAddress()).getAddress().getHostAddress();
						// packets sent by this device itself are ignored
						if (!inetAddress.getHostAddress().equals(senderAddr)) {
							owner.onMessage(msg);
							holder.addLog("R: Receiving... : " + msg);
							holder.addLog("R: Received address ... : " + ((InetSocketAddress) packet.getSocketAddress()).getAddress());
						}
						continue;
					} catch (Exception e2) {
						LogUtil.e(e2);
					}
					continue;
				}
				// no local address: stop receiving
				if (owner.isConnected()) {
					try {
						owner.closeSocket();
					} catch (Exception e1) {
						LogUtil.e(e1);
					}
					owner.resetConnected();
				}
				break;
			}
		} catch (Exception e2) {
			LogUtil.e(e2);
			owner.resetConnected();
		}
	}

}
