package image.effect;

import android.graphics.Bitmap;

import filter.FilterUtils;
import filter.ImageFilter;

public class ColorMatrixFilter extends ImageFilter {
	private final int mode;
	private final float first;
	private final float third;
	private final float second;

	public ColorMatrixFilter(int mode, float param, float param2, float param3) {
		this.mode = mode;
		first = param;
		third = param3;
		second = param2;
	}

	@Override
	public Bitmap apply(Bitmap bitmap) {
		return FilterUtils.applyColorMatrix(mode, first, second, third, bitmap);
	}
}
