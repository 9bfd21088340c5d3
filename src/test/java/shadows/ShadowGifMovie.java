package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Robolectric has no android.graphics.Movie: decoding answered null, so an animated GIF played nothing. Here a GIF
 * is decoded with the JDK's ImageIO into its frames, each composed over the ones before as the GIF's disposal says,
 * with their delays; setTime picks the frame of that time and draw draws it. Anything but a GIF decodes to null,
 * as Movie reads GIF only.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
    private int width;
    private int height;
    private Bitmap[] frames;
    private int[] starts;
    private int duration;
    private int time;

    @Implementation
    protected static Movie nativeDecodeStream(InputStream is) {
        try {
            return decode(is.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        return decode(Arrays.copyOfRange(data, offset, offset + length));
    }

    @Implementation
    protected static void nativeDestructor(long nativeMovie) {
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected boolean isOpaque() {
        return false;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int time) {
        int before = frameAt(this.time);
        this.time = time;
        return frameAt(time) != before;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawBitmap(frames[frameAt(time)], x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    private int frameAt(int time) {
        int t = Math.max(0, Math.min(time, duration));
        int frame = 0;
        while (frame + 1 < starts.length && starts[frame + 1] <= t) {
            frame++;
        }
        return frame;
    }

    private static Movie decode(byte[] bytes) {
        if (bytes.length < 6 || !new String(bytes, 0, 4).equals("GIF8")) {
            return null;
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int count = reader.getNumImages(true);
            int w = screen != null ? number(screen, "logicalScreenWidth") : reader.getWidth(0);
            int h = screen != null ? number(screen, "logicalScreenHeight") : reader.getHeight(0);
            int[] shown = new int[w * h];
            Bitmap[] frames = new Bitmap[count];
            int[] starts = new int[count];
            int at = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node place = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = number(place, "imageLeftPosition"), top = number(place, "imageTopPosition");
                String disposal = control == null ? "none" : attribute(control, "disposalMethod");
                int[] before = shown.clone();
                for (int y = 0; y < image.getHeight() && top + y < h; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < w; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            shown[(top + y) * w + left + x] = argb;
                        }
                    }
                }
                frames[i] = Bitmap.createBitmap(shown, w, h, Bitmap.Config.ARGB_8888);
                starts[i] = at;
                at += control == null ? 0 : number(control, "delayTime") * 10;
                if (disposal.equals("restoreToBackgroundColor")) {
                    for (int y = top; y < Math.min(h, top + image.getHeight()); y++) {
                        Arrays.fill(shown, y * w + left, y * w + Math.min(w, left + image.getWidth()), 0);
                    }
                } else if (disposal.equals("restoreToPrevious")) {
                    shown = before;
                }
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = w;
            shadow.height = h;
            shadow.frames = frames;
            shadow.starts = starts;
            shadow.duration = at;
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int number(Node node, String name) {
        return Integer.parseInt(attribute(node, name));
    }
}
