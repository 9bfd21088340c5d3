package org.test.flashtest.quickshortcut;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;

import org.sellatec.app.AppIntentUtil;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

import prefs.StoragePaths;

/**
 * The permission-manager shortcut: opens the system's app permission manager (App Ops where the
 * device has it, else the app list of Settings). The first time, the tutorial
 * (PermissionMgrTutorialAct) is shown before it; the tutorial leaves ".permissionExplain" behind.
 */
public class PermissionMgrShortCutAct extends MyAppCompatActivity {
    private static final int REQUEST_TUTORIAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        if (new File(StoragePaths.rootDir, ".permissionExplain").exists()) {
            openPermissionManager();
        } else {
            startActivityForResult(new Intent(this, PermissionMgrTutorialAct.class), REQUEST_TUTORIAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TUTORIAL) {
            openPermissionManager();
        }
    }

    private void openPermissionManager() {
        Intent intent = AppIntentUtil.getActivityIntent(getPackageManager(), "com.android.settings.Settings$AppOpsSummaryActivity");
        if (intent == null) {
            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        finish();
    }
}
