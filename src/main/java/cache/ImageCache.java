package cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A cache of images in files, one file a key. */
public interface ImageCache {

    /** Stores the bitmap under key; true when it was written. */
    boolean put(String key, Bitmap bitmap) throws FileNotFoundException;

    /** Stores the image bytes read from is under key, reporting the copy to listener. */
    boolean putStream(String key, InputStream is, IoUtils.CopyListener listener) throws IOException;

    /** The file that holds (or would hold) key's image. */
    File get(String key);
}
