/*
 * Holds a strength and applies the shared contrast routine to a bitmap through the common filter
 * interface.
 */
package image.effect;

import android.graphics.Bitmap;

import filter.FilterUtils;
import filter.ImageFilter;

public class ContrastFilter extends ImageFilter {
	private float strength;

	public ContrastFilter(float strength) {
		this.strength = strength;
	}

	@Override
	public Bitmap apply(Bitmap image) {
		return FilterUtils.applyContrast(strength, image);
	}
}
