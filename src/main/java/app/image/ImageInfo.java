/*
 * Reads a file's media type and EXIF orientation once at construction, and again on each reload().
 * The orientation becomes a clockwise rotation in degrees, and the media type code becomes a MIME
 * string.
 */
package app.image;

import android.media.ExifInterface;

import java.io.File;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

public class ImageInfo {
    public File file = null;
    public int orientation = 0;
    public int rotation = 0;
    private int mediaType = 0;

    public ImageInfo(File imageFile) {
        loadFile(imageFile);
    }

    private void loadFile(File file) {
        this.file = file;
        this.mediaType = FileUtil.getMediaTypeOfFile(file);
        // Missing files and directories skip EXIF reading, so orientation and rotation keep their
        // previous values, which are 0 on the first load.
        if (file.exists() && file.isFile()) {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                this.orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        -1);

                // Rotation is reset only after the EXIF data opens, so any orientation other than
                // the three rotate values leaves it at 0, including a missing tag (-1).
                this.rotation = 0;
                if (this.orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    this.rotation = 180;
                } else if (this.orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    this.rotation = 90;
                } else if (this.orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    this.rotation = 270;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public String getMimeType() {
        int type = this.mediaType;
        if (type == 17) {
            return "image/jpeg";
        }
        if (type == 18) {
            return "image/png";
        }
        if (type == 19) {
            return "image/bmp";
        }
        if (type == 16) {
            return "image/gif";
        }
        if (type == 20) {
            return "image/tiff";
        }
        if (type == 21) {
            return "image/svg+xml";
        }
        // Any code not matched above falls back to the same type as code 17.
        return "image/jpeg";
    }

    /**
     * Re-runs loadFile on the stored file so the fields match the file's current contents.
     */
    public void reload() {
        if (this.file != null) {
            loadFile(this.file);
        }
    }
}
