package org.lorvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import webdav.ServerConfig;

/**
 * Job 4: the saved WebDAV servers screen adds a server through its settings screen, lists it,
 * edits it, connects to it (the browse screen gets it) and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavSelectServerActivityTest {
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static WebDavBasicSettingActivity settings(Intent intent, String addr, String user) {
        WebDavBasicSettingActivity act = Robolectric.buildActivity(WebDavBasicSettingActivity.class, intent).setup().get();
        ((EditText) act.findViewById(R.id.addrServerEt)).setText(addr);
        ((EditText) act.findViewById(R.id.nameEt)).setText(user);
        act.findViewById(R.id.saveBtn).performClick();
        assertTrue(act.isFinishing());
        return act;
    }

    @Test
    public void addEditConnectDelete() throws Exception {
        ActivityController<WebDavSelectServerActivity> controller = Robolectric.buildActivity(WebDavSelectServerActivity.class).setup();
        WebDavSelectServerActivity list = controller.get();
        idle();
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        int before = spinner.getCount();

        list.findViewById(R.id.addServerBtn).performClick();
        settings(shadowOf(list).getNextStartedActivity(), "http://127.0.0.1:8081/dav", "bob");
        controller.pause().resume();
        idle();
        assertEquals(before + 1, spinner.getCount());

        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.editServerBtn).performClick();
        settings(shadowOf(list).getNextStartedActivity(), "http://127.0.0.1:8082/dav", "carol");
        controller.pause().resume();
        idle();
        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(WebDavRemoteSiteActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8082/dav carol", ServerConfig.getInstance().server.getUrl() + " " + ServerConfig.getInstance().server.getUserName());

        list = Robolectric.buildActivity(WebDavSelectServerActivity.class).setup().get();
        idle();
        spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        assertEquals(before + 1, spinner.getCount());
        spinner.setSelection(before);
        list.findViewById(R.id.delServerBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(before, spinner.getCount());
    }
}
