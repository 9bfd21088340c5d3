package org.nornevio;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ftp.command.FtpSettings;

/** Job 1: editing a saved FTP server shows its own values in the basic tab. */
@RunWith(RobolectricTestRunner.class)
public class FtpBasicSettingActivityTest {
    @Test
    public void editShowsTheSavedServer() {
        FtpSelectServerActivity.selectedServer = new FtpSettings(3, "ftp.example.org", 2121, "alice", "secret", "/pub", "UTF-8", 0, 0, false);
        FtpBasicSettingActivity act = Robolectric.buildActivity(FtpBasicSettingActivity.class).setup().get();
        assertEquals("ftp.example.org", ((EditText) act.findViewById(R.id.addrServerEt)).getText().toString());
        assertEquals("2121", ((EditText) act.findViewById(R.id.portServerEt)).getText().toString());
        assertEquals("alice", ((EditText) act.findViewById(R.id.nameEt)).getText().toString());
        assertEquals("secret", ((EditText) act.findViewById(R.id.passwordEt)).getText().toString());
        assertEquals("/pub", ((EditText) act.findViewById(R.id.pathEt)).getText().toString());
    }
}
