package onedrive;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: opening OneDrive signs the app in silently with the account MSAL holds. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveSignInTest {
    @Test
    public void silentSignInGivesTheAccountAndToken() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] signedIn = new String[2];
        OneDriveAuthManager auth = new OneDriveAuthManager(act, new OneDriveAuthManager.AuthListener() {
            public void onSignedIn(String accessToken, String accountName) {
                signedIn[0] = accessToken;
                signedIn[1] = accountName;
            }

            public void onSignedOut() {
            }

            public void onAuthFailed(String error) {
            }

            public void onSignOutFailed(String error) {
            }
        });
        auth.initMsal(act);
        assertTrue(auth.isSignedIn());
        assertEquals("Local User", signedIn[1]);
        assertEquals(signedIn[0], auth.getAccessToken());
    }
}
