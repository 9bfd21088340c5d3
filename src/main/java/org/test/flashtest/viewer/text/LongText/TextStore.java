package org.test.flashtest.viewer.text.LongText;

import android.content.Context;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.root.FileUtils;

import java.io.File;

/**
 * The text viewer's store of split text: the chunk files of 1000 lines each that SplitLoadTask
 * writes, kept in one folder of the app's cache. close() removes them when the app ends.
 */
public class TextStore {

    private static TextStore instance;

    private final File dir;

    private TextStore(Context context) {
        dir = new File(context.getCacheDir(), "textstore");
    }

    public static synchronized TextStore getInstance(Context context) {
        if (instance == null) {
            instance = new TextStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void close() {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        synchronized (TextStore.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The folder that holds the chunk files. */
    public File getDir() {
        return dir;
    }
}
