package org.jalvovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Start finds a free port and starts HttpServerService, which serves the
 * folder page on it and shows http://address:port/; its notification opens the screen again,
 * where Stop stops the service, the server and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerActivityTest {
    private FileChannel turn;

    /**
     * Start takes the first free port from 8080, as does this test in another run of these tests on this machine: both
     * found 8080 free, and the second server could not bind it while its check was answered by the first. The runs take
     * turns.
     */
    @Before
    public void takeTurn() throws Exception {
        turn = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "HttpServerActivityTest.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        turn.lock();
    }

    @After
    public void endTurn() throws Exception {
        turn.close();
    }

    @Test
    public void startServeStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1")); // the device's Wi-Fi address
        shadowOf(wifi).setConnectionInfo(info);
        HttpServerActivity screen = Robolectric.buildActivity(HttpServerActivity.class).setup().get();
        Button startStop = (Button) screen.findViewById(R.id.start_stop_button);
        startStop.performClick();
        int code = 0;
        for (int i = 0; i < 300 && code != 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            try {
                code = ((HttpURLConnection) new URL("http://127.0.0.1:" + HttpServerService.getPort() + "/").openConnection()).getResponseCode();
            } catch (java.io.IOException notYet) { }
        }
        assertEquals(200, code);
        screen.updateUi();
        assertEquals(screen.getString(R.string.stop_server), startStop.getText().toString());
        assertEquals("http://127.0.0.1:" + HttpServerService.getPort() + "/", ((TextView) screen.findViewById(R.id.ip_address)).getText().toString());

        // The user comes back through the server's notification and stops it on the screen it opens.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(3);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HttpServerActivity.class.getName(), open.getComponent().getClassName());
        HttpServerActivity reopened = Robolectric.buildActivity(HttpServerActivity.class, open).setup().get();
        Button stop = (Button) reopened.findViewById(R.id.start_stop_button);
        assertEquals(reopened.getString(R.string.stop_server), stop.getText().toString());
        stop.performClick();
        assertEquals(HttpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        for (int i = 0; i < 300 && HttpServerService.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(HttpServerService.isRunning());
        assertNull(shadowOf(nm).getNotification(3));
        reopened.updateUi();
        assertEquals(reopened.getString(R.string.start_server), stop.getText().toString());
    }

    /** With the server's Wi-Fi setting turned off, Start still serves the folder page, and Stop ends it. */
    @Test
    public void servesWithWifiSettingOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(HttpServerConstants.getPrefsName(), HttpServerConstants.getPrefsMode()).edit()
                .putBoolean("allowWifi", false).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        HttpServerActivity screen = Robolectric.buildActivity(HttpServerActivity.class).setup().get();
        Button startStop = (Button) screen.findViewById(R.id.start_stop_button);
        startStop.performClick();
        int code = 0;
        for (long end = System.currentTimeMillis() + 30000; code != 200 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServerService.getPort() + "/").openConnection();
                c.setReadTimeout(2000);
                code = c.getResponseCode();
            } catch (java.io.IOException notYet) { }
        }
        assertEquals(200, code);
        screen.updateUi();
        startStop.performClick();
        for (int i = 0; i < 300 && HttpServerService.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(HttpServerService.isRunning());
    }
}
