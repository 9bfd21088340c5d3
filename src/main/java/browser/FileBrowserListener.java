package browser;

import android.media.MediaScannerConnection;

import org.test.flashtest.ImageViewerApp;

/** Tells the rest of the device about a file a screen has just written. */
public class FileBrowserListener {

    /** The new file is scanned into the media store, so galleries and pickers list it. */
    public static void onFileCreated(String path) {
        MediaScannerConnection.scanFile(ImageViewerApp.getInstance(), new String[]{path}, null, null);
    }
}
