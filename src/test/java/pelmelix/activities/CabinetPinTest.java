package pelmelix.activities;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.auth.storage.CabinetPasswordStore;
import app.crypto.Encryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hidden cabinet PIN: set it up (entered twice), then only that PIN unlocks. */
@RunWith(RobolectricTestRunner.class)
public class CabinetPinTest {

    private static void enter(Activity a, String pin) {
        ((EditText) a.findViewById(R.id.pinEt)).setText(pin);
    }

    @Test
    public void setUpThenUnlock() {
        CabinetPasswordStore.getInstance().savePassword(null);
        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        enter(setup, "1234");
        enter(setup, "4321");
        assertFalse("a different second PIN is refused", setup.isFinishing());
        enter(setup, "1234");
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(CabinetPasswordStore.getInstance().hasPassword());
        assertFalse("other apps cannot read it on the shared storage",
                new File(Environment.getExternalStorageDirectory(), ".HiddenCabinet/.password").exists());

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        enter(unlock, "0000");
        assertFalse("a wrong PIN is refused", unlock.isFinishing());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }

    /** The PIN an earlier version kept on the shared storage still unlocks, and is kept there no longer. */
    @Test
    public void earlierPinStillUnlocks() throws Exception {
        CabinetPasswordStore.getInstance().savePassword(null);
        File earlier = new File(Environment.getExternalStorageDirectory(), ".HiddenCabinet/.password");
        earlier.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(earlier)) {
            out.write(Encryptor.getInstance().encode("2468").getBytes(StandardCharsets.UTF_8));
        }
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        enter(unlock, "1357");
        assertFalse("a wrong PIN is refused", unlock.isFinishing());
        enter(unlock, "2468");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(earlier.exists());
    }
}
