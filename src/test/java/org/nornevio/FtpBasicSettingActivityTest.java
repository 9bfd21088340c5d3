package org.nornevio;

import static org.junit.Assert.assertEquals;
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
import org.test.flashtest.ImageViewerApp;

import ftp.command.FtpSettings;
import ftpserver.storage.FtpServerDb;

/** The saved servers' Edit opens the settings tabs, whose basic tab shows the server's own values. */
@RunWith(RobolectricTestRunner.class)
public class FtpBasicSettingActivityTest {
    @Test
    public void editShowsTheSavedServer() throws Exception {
        new FtpServerDb(ImageViewerApp.ftpServerDb).save(new FtpSettings(-1, "ftp.example.org", 2121, "alice", "secret", "/pub", "UTF-8", 0, 0, false));
        FtpSelectServerActivity list = Robolectric.buildActivity(FtpSelectServerActivity.class).setup().get();
        FtpSelectServerActivityTest.idle();
        Spinner servers = (Spinner) list.findViewById(R.id.serverListSpn);
        servers.setSelection(servers.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        list.findViewById(R.id.editServerBtn).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        FtpSettingTabActivity tabs = Robolectric.buildActivity(FtpSettingTabActivity.class, edit).setup().get();

        FtpBasicSettingActivity act = (FtpBasicSettingActivity) tabs.getCurrentActivity();
        assertEquals("ftp.example.org", ((EditText) act.findViewById(R.id.addrServerEt)).getText().toString());
        assertEquals("2121", ((EditText) act.findViewById(R.id.portServerEt)).getText().toString());
        assertEquals("alice", ((EditText) act.findViewById(R.id.nameEt)).getText().toString());
        assertEquals("secret", ((EditText) act.findViewById(R.id.passwordEt)).getText().toString());
        assertEquals("/pub", ((EditText) act.findViewById(R.id.pathEt)).getText().toString());
    }
}
