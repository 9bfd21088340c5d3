/*
 * Holds a mode and three factors and passes them, in first, second, third order, to the shared
 * color-matrix routine when applied to a bitmap.
 */
package image.effect;

import android.graphics.Bitmap;

import filter.FilterUtils;
import filter.ImageFilter;

public class ColorMatrixFilter extends ImageFilter {
	private final int mode;
	private final float first;
	private final float third;
	private final float second;

	public ColorMatrixFilter(int mode, float first, float second, float third) {
		this.mode = mode;
		this.first = first;
		this.third = third;
		this.second = second;
	}

	@Override
	public Bitmap apply(Bitmap bitmap) {
		return FilterUtils.applyColorMatrix(mode, first, second, third, bitmap);
	}
}
