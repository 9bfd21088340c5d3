/*
 * Finds a TCP server on the Wi-Fi network by broadcasting a request over UDP and connecting to the
 * address given in a reply. run opens a broadcast socket on port 2673 and shares it with a
 * UdpSender and a UdpReceiver. It then queues the request every 7 seconds until shutdown, or until
 * a helper clears the connected flag after a failure. The helpers call back into receivePacket,
 * sendPacket, onMessage, closeSocket and resetConnected.
 */
package app.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.test.flashtest.util.LogUtil;

import core.AppContextHolder;

public class WifiDiscovery extends Thread {
	private AppContextHolder holder;
	private final String logTag = "WifiSend";
	private DatagramSocket socket;
	private UdpSender sender;
	private UdpReceiver receiver;
	private final int port = 10000;
	private final String requestMessage = "req_ip_addr";
	private boolean running = false;
	/**
	 * Written by the sender and receiver threads and read by the discovery loop, so it is
	 * volatile.
	 */
	private volatile boolean connected = false;
	private String lastMessage = "";

	public WifiDiscovery(AppContextHolder holder) {
		this.holder = holder;
	}

	public void closeSocket() {
		socket.close();
	}

	public InetAddress getBroadcastAddress() throws UnknownHostException {
		WifiManager wifi = (WifiManager) holder.getContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			LogUtil.d(logTag, "Could not get dhcp info");
			return null;
		}

		// network part of the own address with all host bits set
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	public boolean isConnected() {
		return connected;
	}

	public void resetConnected() {
		connected = false;
	}

	public void onMessage(String message) {
		lastMessage = message;
		holder.addLog(message);
		int strIndex = message.indexOf("ip=");
		String ip = null;
		int port = 0;
		String str = null;
		if (strIndex != -1) {
			str = message.substring(strIndex);
			int portIndex = str.indexOf(",port=");
			if (portIndex != -1) {
				ip = str.substring(3, portIndex).trim();
				// trim also strips trailing NUL characters, which appear when the sender pads the
				// datagram with zero bytes as UdpSender does.
				port = Integer.parseInt(str.substring(portIndex + 6).trim());
				holder.addLog("Tcp Server Ip" + ip + ", Port" + port);
				holder.connectTcpServer(ip, port);
			}
		}
	}

	public void receivePacket(DatagramPacket packet) throws IOException {
		socket.receive(packet);
	}

	public void sendPacket(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	public void begin() {
		running = true;
		this.start();
	}

	/**
	 * Closing the socket unblocks the receiver, and the interrupt wakes this thread from its sleep
	 * so the loop ends.
	 */
	public void shutdown() {
		running = false;
		synchronized (this) {
			try {
				socket.close();
			} catch (Exception e2) {
				LogUtil.e(e2);
			}
			this.interrupt();
		}
	}

	@Override
	public void run() {
		boolean errorOccured = false;
		if (running) {
			try {
				holder.addLog("Udp Connecting..");
				socket = new DatagramSocket(2673);
				socket.setBroadcast(true);
				sender = new UdpSender(this);
				receiver = new UdpReceiver(holder, this);
				sender.begin();
				receiver.startReceiving();
				connected = true;
				while (running && !Thread.currentThread().isInterrupted()) {
					sender.enqueue(requestMessage);
					try {
						Thread.sleep(7000);
					} catch (Exception e) {
						LogUtil.e(e);
						break;
					}
					if (!connected) {
						break;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
		holder.addLog("Udp Disconnected !!");
		// A failure is reported only when the connection dropped while still running, including
		// when socket creation throws. shutdown clears running first, so it never triggers
		// onUdpFailed.
		errorOccured = connected ? false : (running ? true : false);
		connected = false;
		if (sender != null) {
			sender.stopSending();
		}
		if (receiver != null) {
			receiver.stopReceiving();
		}
		if (errorOccured) {
			holder.onUdpFailed();
		}
	}
}
