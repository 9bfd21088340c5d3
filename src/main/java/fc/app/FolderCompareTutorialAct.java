/*
 * Shows the folder-compare tutorial screen without a title bar. It uses the dark theme when the
 * app theme setting is 1, and it reapplies the app language when the configuration changes.
 */
package fc.app;

import settings.AppSettings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.Util;

public class FolderCompareTutorialAct extends MyActivity
{
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so that it applies to the window being
        // created.
        if (AppSettings.getInstance().appTheme == 1)
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_tutorial1);
    }

}
