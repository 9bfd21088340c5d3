package shadows;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric reports the shared storage as removed unless a test sets its state; a device has it
 * mounted, and the app records opened files and scans media only then. Its default, removed,
 * reads as mounted; a state that a test sets stays.
 */
@Implements(Environment.class)
public class ShadowMountedEnvironment extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        String state = ShadowEnvironment.getExternalStorageState();
        return Environment.MEDIA_REMOVED.equals(state) ? Environment.MEDIA_MOUNTED : state;
    }
}
