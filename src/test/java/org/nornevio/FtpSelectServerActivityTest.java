package org.nornevio;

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

import ftp.command.FtpSettings;
import ftp.command.SessionHolder;

/**
 * Job 1: the saved FTP servers screen adds a server through the settings' basic tab, lists it,
 * connects to it (the browse screen gets its settings) and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpSelectServerActivityTest {
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void addListConnectDelete() throws Exception {
        ActivityController<FtpSelectServerActivity> controller = Robolectric.buildActivity(FtpSelectServerActivity.class).setup();
        FtpSelectServerActivity list = controller.get();
        idle();
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        int before = spinner.getCount();

        list.findViewById(R.id.addServerBtn).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpSettingTabActivity.class.getName(), add.getComponent().getClassName());
        FtpSettingTabActivity tabs = Robolectric.buildActivity(FtpSettingTabActivity.class, add).setup().get();
        FtpBasicSettingActivity basic = (FtpBasicSettingActivity) tabs.getCurrentActivity();
        ((EditText) basic.findViewById(R.id.addrServerEt)).setText("127.0.0.1");
        ((EditText) basic.findViewById(R.id.portServerEt)).setText("2121");
        ((EditText) basic.findViewById(R.id.nameEt)).setText("alice");
        ((EditText) basic.findViewById(R.id.passwordEt)).setText("secret");
        basic.findViewById(R.id.saveBtn).performClick();
        // a new server goes on to the advanced tab
        assertTrue(tabs.getCurrentActivity() instanceof FtpAdavancedSettingActivity);

        controller.pause().resume();
        idle();
        assertEquals(before + 1, spinner.getCount());
        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpRemoteSiteActivity.class.getName(), browse.getComponent().getClassName());
        FtpSettings s = SessionHolder.getInstance().settings;
        assertEquals("127.0.0.1:2121 alice", s.getHost() + ":" + s.getPort() + " " + s.getUsername());

        list = Robolectric.buildActivity(FtpSelectServerActivity.class).setup().get();
        idle();
        spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        spinner.setSelection(before);
        list.findViewById(R.id.delServerBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(before, spinner.getCount());
    }
}
