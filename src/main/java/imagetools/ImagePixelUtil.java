/*
 * Turns view coordinates into a bitmap pixel by inverting the image view's matrix and clamping the
 * mapped point to the bitmap edges, and left-pads short strings with a zero.
 */
package imagetools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;

public abstract class ImagePixelUtil {

  public static String padWithZero(String str) {
    // Only strings shorter than two characters get the zero: "7" becomes "07", "" becomes "0",
    // "12" passes unchanged.
    if (str.length() < 2) return "0".concat(str);

    return str;
  }

  /**
   * Returns the bitmap pixel under the given view coordinates, clamped to the bitmap bounds.
   */
  public static int getPixelAt(View view, int x, int y) {
    TouchImageView imView = (TouchImageView) view;
    BitmapDrawable drawable = (BitmapDrawable) imView.getDrawable();

    Bitmap bmp = drawable.getBitmap();

    Matrix inverse = new Matrix();
    ((ImageView) view).getImageMatrix().invert(inverse);
    float[] touchPoint = new float[] { x, y };
    // Maps view space back into bitmap space; with a 2x scale, view point (100, 40) becomes (50,
    // 20).
    inverse.mapPoints(touchPoint);
    int X = (int) touchPoint[0];
    int Y = (int) touchPoint[1];

    if(X < 0) {
      X = 0;
    } else if(X > bmp.getWidth()-1) {
      X = bmp.getWidth()-1;
    }

    if(Y < 0) {
      Y = 0;
    } else if(Y > bmp.getHeight()-1) {
      Y = bmp.getHeight()-1;
    }

    int touchedRGB = bmp.getPixel(X, Y);

    return touchedRGB;
  }

}
