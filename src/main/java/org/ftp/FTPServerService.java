package org.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.test.flashtest.util.LogUtil;

/**
 * The FTP server on this device (Apache FtpServer): started with the service, stopped with it.
 * It serves the external storage on the port given by EXTRA_PORT (default 2121, as ports under
 * 1024 need root) to clients that log in as USER with the password made at each start.
 */
public class FTPServerService extends Service {
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_ROOT = "root";
    public static final int DEFAULT_PORT = 2121;
    public static final String USER = "ftp";

    private static volatile FtpServer server;
    private static volatile int port = DEFAULT_PORT;
    private static volatile String lastError;
    private static volatile String password;

    public static boolean isRunning() {
        FtpServer s = server;
        return s != null && !s.isStopped();
    }

    public static int getPort() {
        return port;
    }

    /** The password of USER on the running server. */
    public static String getPassword() {
        return password;
    }

    /** Why the last start failed, or null. */
    public static String getLastError() {
        return lastError;
    }

    /** "ftp://address:port/" of the running server, with this device's Wi-Fi (or first) address. */
    public static String getAddress(Context context) {
        String ip = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int addr = wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
            if (addr != 0) {
                ip = (addr & 0xff) + "." + ((addr >> 8) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 24) & 0xff);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        if (ip == null) {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                            ip = a.getHostAddress();
                            break;
                        }
                    }
                    if (ip != null) break;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        if (ip == null) ip = "127.0.0.1";
        return "ftp://" + ip + ":" + port + "/";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isRunning()) return START_NOT_STICKY;
        port = intent != null ? intent.getIntExtra(EXTRA_PORT, DEFAULT_PORT) : DEFAULT_PORT;
        String root = intent != null ? intent.getStringExtra(EXTRA_ROOT) : null;
        if (root == null) root = Environment.getExternalStorageDirectory().getAbsolutePath();
        lastError = null;
        password = String.format(Locale.US, "%08d", new SecureRandom().nextInt(100000000));
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setPort(port);
            serverFactory.addListener("default", listenerFactory.createListener());

            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            user.setName(USER);
            user.setPassword(password);
            user.setHomeDirectory(root);
            List<Authority> authorities = new ArrayList<>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            users.save(user);
            serverFactory.setUserManager(users);

            FtpServer s = serverFactory.createServer();
            s.start();
            server = s;
        } catch (Exception e) {
            LogUtil.e(e);
            lastError = e.getMessage();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        FtpServer s = server;
        server = null;
        if (s != null) {
            s.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
