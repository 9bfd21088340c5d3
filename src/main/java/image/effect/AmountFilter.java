/*
 * Wraps an amount so the shared amount routine can run on a bitmap through the common filter
 * interface.
 */
package image.effect;

import android.graphics.Bitmap;

import filter.FilterUtils;
import filter.ImageFilter;

public class AmountFilter extends ImageFilter {

	private int amount;

	public AmountFilter(int amount) {
		this.amount = amount;
	}

	@Override
	public Bitmap apply(Bitmap source) {
		return FilterUtils.applyAmount(amount, source);
	}
}
