/*
 * Computes an MD5 checksum of a file on a background thread and hands its hex string to
 * FileDetailsDialog.setValueAt. OTG files are read through the content resolver using their URI;
 * other files are read with a FileInputStream, in 1 KB chunks. The abort check runs before each
 * read, again after hashing, and once more when the posted delivery runs. It fires on cancel(), on
 * a collected context, or on a finishing activity. References are released after delivery or
 * abort.
 */
package fileinfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OtgFile;

/**
 * task for computing file hash
 */
public class FileHashTask extends Thread {

    /**
     * Weak references keep the thread from holding the context and the dialog in memory while a
     * long read is in progress.
     */
    private WeakReference contextRef;
    private WeakReference callbackRef;
    private File file;
    private String hash;
    /**
     * Volatile because cancel() is called from the UI thread while this worker thread reads the
     * flag.
     */
    private volatile boolean cancelled;

    public FileHashTask(Context context, FileDetailsDialog callbackObj, File file) {
        this.contextRef = new WeakReference(context);
        this.callbackRef = new WeakReference(callbackObj);
        this.file = file;
        this.cancelled = false;
    }

    /**
     * After this runs, contextRef is null, so any later shouldAbort call reports an abort.
     */
    private void releaseReferences() {
        if (this.callbackRef != null) {
            this.callbackRef.clear();
            this.callbackRef = null;
        }

        if (this.contextRef != null) {
            this.contextRef.clear();
            this.contextRef = null;
        }
    }

    /**
     * call this method to control thread cancel.
     * it will check following conditions.<br>
     * 1. if cancel() method is called<br>
     * 2. context is released<br>
     * 3. activity is finished<br>
     *
     * @return true: if this thread has any reason to be killed, else false
     */
    private boolean shouldAbort() {
        if (cancelled) {
            return true;
        }

        if (contextRef == null || contextRef.get() == null) {
            cancelled = true;
            return true;
        }

        //check if the activity of the context is finishing
        if (contextRef.get() instanceof Activity) {
            Activity act = (Activity) contextRef.get();
            if (act.isFinishing()) {
                cancelled = true;
                return true;
            }
        }
        return false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        InputStream in = null;
        try {
            if (file instanceof OtgFile) {
                // If the context has already been collected, this call throws. The catch below
                // logs the exception and the thread ends.
                ContentResolver cr = ((Context) this.contextRef.get()).getContentResolver();
                in = cr.openInputStream(((OtgFile) file).getUri());
            } else {
                in = new FileInputStream(file);
            }

            byte[] buff = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // A read of zero bytes adds nothing and loops again. A read of -1 marks end of stream.
            // The loop also ends when shouldAbort turns true, so the check after the loop tells
            // the two exits apart.
            while (!shouldAbort()) {
                int len = in.read(buff);
                if (len > 0) {
                    digest.update(buff, 0, len);
                }
                if (len == -1) {
                    break;
                }
            }

            if (shouldAbort()) {
                releaseReferences();
                return;
            }

            byte[] hash = digest.digest();

            StringBuilder sb = new StringBuilder();
            // Adding 0x100 before converting keeps a leading zero. For example, byte 0x0a gives
            // "10a", which becomes "0a" after dropping the first character. The 16 MD5 bytes give
            // 32 hex characters.
            for (int i = 0; i < hash.length; i++) {
                sb.append(Integer.toString(0x100 + (hash[i] & 0xff), 16).substring(1));
            }
            if (sb.length() > 0) {
                this.hash = sb.toString();
            } else {
                return;
            }

            if (shouldAbort()) {
                releaseReferences();
                return;
            }

            if (contextRef == null || contextRef.get() == null) {
                return;
            }

            // The result is delivered through the activity's runOnUiThread when the context is an
            // activity, and otherwise through the application's mainHandler.
            if (contextRef.get() instanceof Activity) {
                Activity a = (Activity) contextRef.get();
                a.runOnUiThread(new Runnable() {
                    public void run() {

                        // Checked again when the posted code runs, because the dialog may have
                        // closed between the post and its execution.
                        if (shouldAbort()) {
                            releaseReferences();
                            return;
                        }

                        if (callbackRef != null && callbackRef.get() != null)
                            ((FileDetailsDialog) callbackRef.get()).setValueAt(FileHashTask.this.hash);

                        releaseReferences();
                    }
                });
            } else {
                ImageViewerApp.instance.mainHandler.post(new Runnable() {

                    public void run() {
                        if (shouldAbort()) {
                            releaseReferences();
                            return;
                        }

                        if (callbackRef != null && callbackRef.get() != null)
                            ((FileDetailsDialog) callbackRef.get()).setValueAt(FileHashTask.this.hash);

                        releaseReferences();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // The stream is closed on every path out of run, including the early returns.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }
}
