package pelmelix.activities;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.auth.storage.CabinetPasswordStore;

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
        new java.io.File(Environment.getExternalStorageDirectory(), ".HiddenCabinet/.password").delete();
        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        enter(setup, "1234");
        enter(setup, "4321");
        assertFalse("a different second PIN is refused", setup.isFinishing());
        enter(setup, "1234");
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(CabinetPasswordStore.getInstance().hasPassword());

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        enter(unlock, "0000");
        assertFalse("a wrong PIN is refused", unlock.isFinishing());
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}
