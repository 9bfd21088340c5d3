package tasks;

import java.io.File;

import model.WebDavFile;

import org.lorvalio.WebDavRemoteSiteActivityExtKt;
import org.lorvalio.WebDavRemoteSiteActivity;

/**
 * The WebDAV browser's file jobs, for its Java code and the background tasks: they run the
 * screen's actions in WebDavRemoteSiteActivityExt.kt (delete, upload, download, download-and-open) and
 * put the listing, a stream's stop prompt or a delayed step back on the main thread.
 */
public class ActivityTaskHelper {

    public static void deleteFiles(WebDavRemoteSiteActivity activity, WebDavFile file) {
        WebDavRemoteSiteActivityExtKt.onDeleteForSelectedfiles(activity, file);
    }

    public static void uploadFiles(WebDavRemoteSiteActivity activity) {
        WebDavRemoteSiteActivityExtKt.onUploadForSelectedfiles(activity);
    }

    public static void downloadFiles(WebDavRemoteSiteActivity activity, WebDavFile file) {
        WebDavRemoteSiteActivityExtKt.onDownloadForSelectedfiles(activity, file);
    }

    public static void downloadAndOpen(WebDavRemoteSiteActivity activity, WebDavFile file, File targetDir) {
        WebDavRemoteSiteActivityExtKt.downloadNOpenFile(activity, file, targetDir);
    }

    /** Lists the current folder again, from the main thread. */
    public static void refreshList(WebDavRemoteSiteActivity activity) {
        WebDavRemoteSiteActivityExtKt.scheduleRefresh(activity, 0);
    }

    /** A background job on the server has ended: the folder is listed again. */
    public static void release(WebDavRemoteSiteActivity activity) {
        WebDavRemoteSiteActivityExtKt.scheduleRefresh(activity, 0);
    }

    /** The player has the stream: the screen asks when to stop it. */
    public static void onStreamStarted(WebDavRemoteSiteActivity activity) {
        WebDavRemoteSiteActivityExtKt.confirmStopStreaming(activity);
    }

    public static void postDelayed(WebDavRemoteSiteActivity activity, Runnable runnable, long delayMillis) {
        WebDavRemoteSiteActivityExtKt.postDelayedRunnable(activity, runnable, delayMillis);
    }
}
