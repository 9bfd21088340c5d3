package codeview;

import android.app.Activity;

import java.io.File;

import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

/**
 * Finds the charset of a downloaded code file off the UI thread, then opens it in the code viewer.
 * stopTask only sets a flag; the viewer is not started once it is set.
 */
public class CodeFileViewerTask extends Thread {
    private final Activity activity;
    private final File file;
    private volatile boolean stopped;

    public CodeFileViewerTask(Activity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    public void startTask() {
        start();
    }

    public void stopTask() {
        stopped = true;
    }

    @Override
    public void run() {
        try {
            final String charset = new CharsetUtils().getCharset(file.getAbsolutePath());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        Util.startCodeViewer(activity, file, charset, true);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
