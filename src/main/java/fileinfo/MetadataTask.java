/*
 * Loads media metadata rows for an archive entry on a background thread and appends them to the
 * details dialog. The entry's path, name and type are passed to
 * MediaFileMetaInfoUtil.getMetadataInfoNew together with the shared cancel flag. After that call,
 * the abort check runs and the rows are posted back for appendItems. The abort check covers
 * cancel(), a collected context and a finishing activity.
 */
package fileinfo;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MediaFileMetaInfoUtil;

import model.FileItem;

public class MetadataTask extends Thread {
    WeakReference contextRef;
    WeakReference callbackRef;
    private FileItem request;
    /**
     * The same AtomicBoolean object is passed to the metadata utility, so cancel() from the UI
     * thread is visible to that call as well as to shouldAbort.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Filled by the utility on this thread, then handed to appendItems, which adds its elements to
     * the dialog's own row list.
     */
    private ArrayList metaInfo = new ArrayList();

    public MetadataTask(Context context, FileDetailsDialog callbackObj, FileItem request) {
        this.contextRef = new WeakReference(context);
        this.callbackRef = new WeakReference(callbackObj);
        this.request = request;
    }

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

    private boolean shouldAbort() {
        if (cancelled.get()) {
            return true;
        }

        if (contextRef == null || contextRef.get() == null) {
            cancelled.set(true);
            return true;
        }

        if (contextRef.get() instanceof Activity) {
            Activity act = (Activity) contextRef.get();
            if (act.isFinishing()) {
                cancelled.set(true);
                return true;
            }
        }
        return false;
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public void run() {
        try {
            // The context is read once here. If it has already been collected, null is passed to
            // the utility.
            MediaFileMetaInfoUtil.getMetadataInfoNew(this.request.path, this.request.name, this.request.type, (Context) contextRef.get(), metaInfo, cancelled);

            if (shouldAbort()) {
                releaseReferences();
                return;
            }

            if (contextRef == null || contextRef.get() == null) {
                return;
            }

            if (contextRef.get() instanceof Activity) {
                Activity a = (Activity) contextRef.get();
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        // When aborted nothing is appended, but the references are still released.
                        if (!shouldAbort()) {
                            if (callbackRef != null && callbackRef.get() != null)
                                ((FileDetailsDialog) callbackRef.get()).appendItems(metaInfo);
                        }
                        releaseReferences();
                    }
                });
            } else {
                ImageViewerApp.instance.mainHandler.post(new Runnable() {

                    public void run() {
                        if (!shouldAbort()) {
                            if (callbackRef != null && callbackRef.get() != null)
                                ((FileDetailsDialog) callbackRef.get()).appendItems(metaInfo);
                        }
                        releaseReferences();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {//OOM error
            LogUtil.e(e);
        }
    }
}
