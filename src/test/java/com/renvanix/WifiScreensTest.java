package com.renvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.socket.WifiTransferTest;
import model.FileItem;
import server.wifi.TransferItem;
import settings.Paths;
import shadows.ShadowHostInstrumentation;

/**
 * The receive screen starts ServerService with a new access key,
 * the send screen asks for that key and the receiver's address (127.0.0.1), connects through
 * ClientService and sends a text, which the receive screen lists, and a file picked in the app's
 * file picker, which arrives in the receiver's download folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScreensTest {
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void stop() throws InterruptedException {
        ShadowHostInstrumentation.leaveScreens();
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, ClientService.class));
        app.stopService(new Intent(app, ServerService.class));
        idle(1);
    }

    @Test
    public void senderConnectsWithTheKeyAndSendsText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Paths.downloadRootDir = new File(app.getCacheDir(), "WifiTransfer").getAbsolutePath();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        WifiTransferTest.receiverSocket().close(); // the receiver's port is free
        ServerActivity3 receive = Robolectric.buildActivity(ServerActivity3.class).setup().get();
        receive.findViewById(R.id.start_stop_button).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        String key = start.getStringExtra("intent_access_key");
        assertEquals(6, key.length());
        for (int i = 0; i < 40 && !ServerService.isRunning(); i++) idle(1);

        ClientActivity3 send = Robolectric.buildActivity(ClientActivity3.class).setup().get();
        send.findViewById(R.id.start_stop_button).performClick();
        idle(2);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.accessKeyEd)).setText(key);
        ((EditText) ask.findViewById(R.id.serverIpEd)).setText("127.0.0.1");
        ask.findViewById(android.R.id.button1).performClick();
        idle(2);
        for (int i = 0; i < 200 && !send.findViewById(R.id.sendBtn).isEnabled(); i++) idle(1);
        assertTrue(send.findViewById(R.id.sendBtn).isEnabled());

        ((EditText) send.findViewById(R.id.inputEdit)).setText("hello receiver");
        send.findViewById(R.id.sendBtn).performClick();
        ListAdapter received = ((ListView) receive.findViewById(R.id.messageList)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < 60 && !shown; i++) {
            idle(1);
            for (int j = 0; j < received.getCount(); j++) {
                shown |= ((TransferItem) received.getItem(j)).text.endsWith(": hello receiver");
            }
        }
        assertTrue(shown);

        // Send a file picked in the app's file picker: Upload, "File", then the file manager.
        File outbox = new File(Paths.downloadRootDir, "outbox");
        outbox.mkdirs();
        Files.write(new File(outbox, "photo.jpg").toPath(), "picked photo".getBytes("UTF-8"));
        send.findViewById(R.id.fileUpdateBtn).performClick();
        idle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle(1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = (ListView) picker.findViewById(R.id.listview);
        pick(files, "outbox", false);
        pick(files, "photo.jpg", true);
        picker.findViewById(R.id.ok).performClick();
        File arrived = new File(Paths.downloadRootDir, "photo.jpg");
        for (int i = 0; i < 200 && arrived.length() != 12; i++) idle(1);
        assertEquals("picked photo", new String(Files.readAllBytes(arrived.toPath()), "UTF-8"));
    }

    /** Waits for a row of the picker, then opens it (a folder) or checks it (a file). */
    private static void pick(ListView files, String name, boolean check) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(1);
            for (int j = 0; files.getAdapter() != null && j < files.getAdapter().getCount(); j++) {
                Object item = files.getAdapter().getItem(j);
                if (item instanceof FileItem && name.equals(((FileItem) item).name)) {
                    if (check) ((FileItem) item).selected = true;
                    else files.performItemClick(null, j, j);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }
}
