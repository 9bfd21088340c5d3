/*
 * Opened from the scan notification, it asks with a yes/no dialog whether to stop the running
 * walker, stops it on yes and closes itself either way. When no walker is running it only cancels
 * the leftover notification and closes.
 */
package org.test.flashtest.mediascan;

import android.os.Bundle;
import android.view.Window;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class MediaScanStopActivity extends MyAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        FileWalker2 task = FileWalker2.getInstance();
        if (task != null && task.isRunning()) {
            DialogHelper2.showYesNoDialog(this, getString(R.string.fun_media_scanner), getString(R.string.msg_stop_question), new ResultCallback2() {
                @Override
                public void run(Object param) {
                    onResult((Boolean) param);
                }

                // Looks the walker up again because it may have finished while the dialog was
                // open, and returns if the activity is already finishing.
                public void onResult(Boolean positive) {
                    if (isFinishing()) {
                        return;
                    }
                    if (positive) {
                        FileWalker2 task = FileWalker2.getInstance();
                        if (task != null && task.isRunning()) {
                            task.stopTask();
                        }
                    }
                    finish();
                }
            });
        } else {
            if (task != null) {
                task.cancelNotification();
            }
            finish();
        }
    }
}
