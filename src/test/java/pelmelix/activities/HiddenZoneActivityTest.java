package pelmelix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.recyclebin.RecycleBinManager;
import app.storage.Storage;
import app.sysinfo.StorageStats;
import app.trash.MoveTarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hidden cabinet: a file put away is listed by its own name once the PIN is entered, and can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class HiddenZoneActivityTest {

    @Test
    public void putAwayFileIsListedAfterUnlock() throws Exception {
        StorageStats.refresh(); // each test has its own storage folder
        File f = new File(Environment.getExternalStorageDirectory(), "secret.txt");
        FileOutputStream os = new FileOutputStream(f);
        os.write("x".getBytes("UTF-8"));
        os.close();
        MoveTarget target = new RecycleBinManager().createEntry(Storage.Location.HIDDEN_ZONE, f, null);
        assertTrue(target.move(MoveTarget.ConflictPolicy.ReqConfirm, new AtomicBoolean(false)));
        assertFalse(f.exists());

        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.pinEt)).setText("2580");
        ((EditText) setup.findViewById(R.id.pinEt)).setText("2580");

        HiddenZoneActivity cabinet = Robolectric.buildActivity(HiddenZoneActivity.class).setup().get();
        Intent lockIntent = shadowOf(cabinet).getNextStartedActivityForResult().intent;
        UnlockActivity unlock = (UnlockActivity) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(lockIntent.getComponent().getClassName()), lockIntent).setup().get();
        ((EditText) unlock.findViewById(R.id.pinEt)).setText("2580");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(cabinet).receiveResult(lockIntent, Activity.RESULT_OK, shadowOf(unlock).getResultIntent());

        ListView list = (ListView) cabinet.findViewById(R.id.hiddenLV);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("secret.txt", list.getAdapter().getItem(0));

        list.setItemChecked(0, true);
        cabinet.findViewById(R.id.deleteBtn).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }
}
