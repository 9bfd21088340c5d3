package relay;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.NetUtil;

import org.test.flashtest.util.LogUtil;

import com.renvanix.ServerService;

/**
 * Lets senders find the receiver: answers each "req_ip_addr" broadcast on UDP port 2673 (sent by
 * app.wifi.WifiDiscovery) with "ip=ADDRESS,port=3355".
 */
public class RelayTask extends Thread {
    private final ServerService service;
    private volatile DatagramSocket socket;
    private volatile boolean running;

    public RelayTask(ServerService service) {
        this.service = service;
    }

    public void startTask() {
        running = true;
        start();
    }

    public void stopTask() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        interrupt();
    }

    @Override
    public void run() {
        try {
            socket = new DatagramSocket(2673);
            byte[] buf = new byte[256];
            while (running) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                String msg = new String(request.getData(), 0, request.getLength(), "UTF-8").trim();
                InetAddress address = NetUtil.getLocalAddress(service);
                if ("req_ip_addr".equals(msg) && address != null) {
                    byte[] answer = ("ip=" + address.getHostAddress() + ",port=3355").getBytes("UTF-8");
                    socket.send(new DatagramPacket(answer, answer.length, request.getAddress(), request.getPort()));
                }
            }
        } catch (Exception e) {
            if (running) {
                LogUtil.e(e);
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
