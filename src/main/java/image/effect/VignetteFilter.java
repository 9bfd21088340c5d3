/*
 * Darkens a bitmap's edges by drawing a vignette drawable over it. The drawable is scaled to the
 * source size and drawn with the given alpha, which ranges from 0 to 255.
 */
package image.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.dalvero.zipperplus7v2.R;

import filter.ImageFilter;

public class VignetteFilter extends ImageFilter {

	private Context context;
	private int alpha;

	public VignetteFilter(Context context, int alpha) {
		this.context = context;
		this.alpha = alpha;
	}

	@Override
	public Bitmap apply(Bitmap source) {

		Bitmap vignetteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette);

		vignetteBitmap = Bitmap.createScaledBitmap(vignetteBitmap, source.getWidth(), source.getHeight(), true);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(alpha);

		// The source is drawn on in place and returned, so it must be a mutable bitmap.
		Canvas canvas = new Canvas(source);
		canvas.drawBitmap(vignetteBitmap, 0, 0, paint);

		return source;
	}

}
