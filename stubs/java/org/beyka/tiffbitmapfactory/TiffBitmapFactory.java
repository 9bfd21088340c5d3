package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Replacement of the TIFF decoder library (Android-TiffBitmapFactory, whose native part no
 * registry serves): the pages (directories) of a TIFF file are read by the JDK's ImageIO TIFF
 * reader and turned into Android bitmaps. gLoadLibSuccess is false where ImageIO is absent, and
 * callers then leave TIFF files to other viewers.
 */
public class TiffBitmapFactory {
    public static final boolean gLoadLibSuccess = imageIoPresent();

    private static boolean imageIoPresent() {
        try {
            Class.forName("javax.imageio.ImageIO");
            return ImageIO.getImageReadersByFormatName("tiff").hasNext();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Decode settings and the facts read from the file. */
    public static class Options implements Cloneable {
        public boolean inJustDecodeBounds;
        public int inSampleSize = 1;
        /** The page to read, from 0. */
        public int inDirectoryNumber;
        /** Most bytes the decoded bitmap may take; 0 for no limit. */
        public long inAvailableMemory;
        public int outWidth;
        public int outHeight;
        public int outDirectoryCount;

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reads page options.inDirectoryNumber: always its size and the page count into the out
     * fields; the bitmap too unless inJustDecodeBounds. Returns null when there is no bitmap.
     */
    public static Bitmap decodeFile(File file, Options options) {
        options.outWidth = -1;
        options.outHeight = -1;
        options.outDirectoryCount = 0;
        if (!gLoadLibSuccess || file == null || !file.isFile()) {
            return null;
        }
        ImageInputStream in = null;
        ImageReader reader = null;
        try {
            in = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            reader = readers.next();
            reader.setInput(in, false, true);
            int page = Math.max(0, options.inDirectoryNumber);
            options.outDirectoryCount = reader.getNumImages(true);
            if (page >= options.outDirectoryCount) {
                return null;
            }
            options.outWidth = reader.getWidth(page);
            options.outHeight = reader.getHeight(page);
            if (options.inJustDecodeBounds) {
                return null;
            }
            int sample = Math.max(1, options.inSampleSize);
            if (options.inAvailableMemory > 0) {
                while (4L * (options.outWidth / sample) * (options.outHeight / sample) > options.inAvailableMemory) {
                    sample *= 2;
                }
            }
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(sample, sample, 0, 0);
            BufferedImage image = reader.read(page, param);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to release
                }
            }
        }
    }
}
