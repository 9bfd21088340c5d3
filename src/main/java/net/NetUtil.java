package net;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This device's addresses on the local network.
 */
public class NetUtil {

    /** The first IPv4 address of an interface that is up and not the loopback, or null. */
    public static InetAddress getLocalAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The address Wi-Fi gave this device, or null when it has none. */
    public static InetAddress getWifiAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        byte[] quads = new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(quads);
        } catch (Exception e) {
            return null;
        }
    }
}
