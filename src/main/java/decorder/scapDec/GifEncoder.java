/*
 * Builds an animated GIF from a list of image files through the native gifflen library. encode
 * decodes the first file to fix the frame size and calls init with that size and the delay. It
 * then feeds each file's pixel ints to addFrame and finally calls close. The bitmap and pixels
 * fields hold only the frame in progress.
 */
package decorder.scapDec;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;

public class GifEncoder {

    public Context mContext;

    static GifEncoder giffle;

    static {
        System.loadLibrary("gifflen");
    }

    private static final int COLOR = 256;
    private static final int QUALITY = 100;


    private int width;
    private int height;
    private int length;

    private Bitmap bitmap;
    private int[] pixels;

    public native int init(String filename, int width, int height, int color, int quality, int delay);

    public native int addFrame(int[] pixels);

    public native void close();

    public void encode(Context context, String[] files, int delay, String filename) {
        bitmap = BitmapUtil.decodeBitmapFromFile(new File(files[0]));
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The delay is divided by 10 before init, e.g. 500 becomes 50; a non-zero result recycles
        // the first bitmap and returns before any frame is added or close is called.
        int result = init(filename, width, height, COLOR, QUALITY, delay / 10);
        if (result != 0) {
            bitmap.recycle();
            return;
        }
        for (int i = 0; i < files.length; i++) {
            try {
                // Frame 0 reuses the bitmap decoded for sizing; later files are decoded here and
                // read using the first frame's width and height.
                if (i > 0) {
                    bitmap = BitmapUtil.decodeBitmapFromFile(new File(files[i]));
                }
                pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                addFrame(pixels);
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            } finally {
                // Each bitmap is recycled after its frame, even when reading it failed, and a
                // failed frame is only logged, so the loop goes on to the next file.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        // close runs once after all frames, then a garbage-collection request frees the pixel
        // buffers.
        close();
        DeviceUtil.SystemGc();
    }

}
