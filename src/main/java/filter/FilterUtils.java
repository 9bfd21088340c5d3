package filter;

import android.graphics.Bitmap;

/**
 * Pixel operations of the photo filters (the work the NativeImageProcessor library did), in Java
 * over the bitmap's ARGB pixels. Each writes into the given bitmap when it is mutable and returns
 * it; otherwise it returns a new bitmap.
 */
public class FilterUtils {

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private interface PixelOp {
        int apply(int r, int g, int b, int[] out);
    }

    private static Bitmap process(Bitmap source, PixelOp op) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] rgb = new int[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            op.apply((p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF, rgb);
            pixels[i] = (p & 0xFF000000) | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
        }
        Bitmap target = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        target.setPixels(pixels, 0, w, 0, 0, w, h);
        return target;
    }

    /** Brightness: adds amount (-255..255) to each channel. */
    public static Bitmap applyAmount(final int amount, Bitmap source) {
        return process(source, new PixelOp() {
            public int apply(int r, int g, int b, int[] out) {
                out[0] = r + amount;
                out[1] = g + amount;
                out[2] = b + amount;
                return 0;
            }
        });
    }

    /** Contrast: scales each channel's distance from mid-grey by strength (1 keeps the image). */
    public static Bitmap applyContrast(final float strength, Bitmap source) {
        return process(source, new PixelOp() {
            public int apply(int r, int g, int b, int[] out) {
                out[0] = Math.round((r - 128) * strength + 128);
                out[1] = Math.round((g - 128) * strength + 128);
                out[2] = Math.round((b - 128) * strength + 128);
                return 0;
            }
        });
    }

    /** Colour overlay: each channel gains depth times its own factor (red, green, blue). */
    public static Bitmap applyColorMatrix(final int depth, final float red, final float green, final float blue, Bitmap source) {
        return process(source, new PixelOp() {
            public int apply(int r, int g, int b, int[] out) {
                out[0] = Math.round(r + depth * red);
                out[1] = Math.round(g + depth * green);
                out[2] = Math.round(b + depth * blue);
                return 0;
            }
        });
    }

    /** Tone curves: the master table maps every channel, then each channel's own table. */
    public static Bitmap applyCurves(final int[] rgb, final int[] red, final int[] green, final int[] blue, Bitmap source) {
        return process(source, new PixelOp() {
            public int apply(int r, int g, int b, int[] out) {
                out[0] = red[clamp(rgb[r])];
                out[1] = green[clamp(rgb[g])];
                out[2] = blue[clamp(rgb[b])];
                return 0;
            }
        });
    }

    /** Saturation: moves each channel away from the pixel's grey by level (0 grey, 1 unchanged). */
    public static Bitmap applySaturation(final float level, Bitmap source) {
        return process(source, new PixelOp() {
            public int apply(int r, int g, int b, int[] out) {
                float grey = 0.299f * r + 0.587f * g + 0.114f * b;
                out[0] = Math.round(grey + (r - grey) * level);
                out[1] = Math.round(grey + (g - grey) * level);
                out[2] = Math.round(grey + (b - grey) * level);
                return 0;
            }
        });
    }
}
