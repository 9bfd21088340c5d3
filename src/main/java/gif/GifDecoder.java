package gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an animated GIF and hands out its frames and their delays. The decoding is Glide's GIF
 * decoder; frames are decoded in order, so asking for an earlier frame decodes again from the first.
 */
public class GifDecoder {
    public static final int STATUS_OK = StandardGifDecoder.STATUS_OK;
    public static final int STATUS_FORMAT_ERROR = StandardGifDecoder.STATUS_FORMAT_ERROR;
    public static final int STATUS_OPEN_ERROR = StandardGifDecoder.STATUS_OPEN_ERROR;

    public int width;
    public int height;
    /** Cleared by the player to stop using this decoder. */
    public volatile boolean active = true;

    private StandardGifDecoder decoder;
    private int frameIndex = -1;
    private Bitmap frame;

    /** Reads the whole stream and closes it; returns one of the STATUS_ values. */
    public int read(InputStream is) {
        if (is == null) {
            return STATUS_OPEN_ERROR;
        }
        decoder = new StandardGifDecoder(new BitmapProvider());
        int status = decoder.read(is, 0);
        try {
            is.close();
        } catch (IOException e) {
            // the data is already read
        }
        if (status == STATUS_OK && decoder.getFrameCount() > 0) {
            width = decoder.getWidth();
            height = decoder.getHeight();
        } else {
            width = 0;
            height = 0;
        }
        return status;
    }

    public synchronized int getFrameCount() {
        return decoder == null ? 0 : decoder.getFrameCount();
    }

    /** The delay of frame n in milliseconds. */
    public synchronized int getDelay(int n) {
        if (decoder == null || n < 0 || n >= decoder.getFrameCount()) {
            return 0;
        }
        return decoder.getDelay(n);
    }

    /** Frame n as a full image, or null when there is no such frame. */
    public synchronized Bitmap getFrame(int n) {
        if (decoder == null || n < 0 || n >= decoder.getFrameCount()) {
            return null;
        }
        if (n == frameIndex) {
            return frame;
        }
        if (n < frameIndex) {
            decoder.resetFrameIndex();
            frameIndex = -1;
        }
        while (frameIndex < n) {
            decoder.advance();
            frame = decoder.getNextFrame();
            frameIndex++;
        }
        return frame;
    }

    public synchronized void release() {
        active = false;
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
        frame = null;
        frameIndex = -1;
    }

    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
