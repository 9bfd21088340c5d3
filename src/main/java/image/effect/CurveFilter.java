/*
 * Applies tone curves to a bitmap using a master curve plus separate red, green and blue curves.
 * Each curve is turned into a lookup table on the first call to apply. That first call also sorts
 * the control points by x in place, so the caller's arrays are reordered.
 */
package image.effect;

import android.graphics.Bitmap;

import curve.CurvePoint;
import curve.CurveUtils;
import filter.FilterUtils;
import filter.ImageFilter;

public class CurveFilter extends ImageFilter {
	private CurvePoint[] masterPoints;
	private CurvePoint[] redPoints;
	private CurvePoint[] greenPoints;
	private CurvePoint[] bluePoints;

	private int[] rgbLut;
	private int[] redLut;
	private int[] greenLut;
	private int[] blueLut;

	public CurveFilter(CurvePoint[] master, CurvePoint[] red, CurvePoint[] green, CurvePoint[] blue) {
		// A null channel gets this straight line from (0,0) to (255,255). All null channels share
		// the same array instance.
		CurvePoint[] pt = new CurvePoint[] { new CurvePoint(0.0F, 0.0F), new CurvePoint(255.0F, 255.0F) };
		if (master == null) {
			masterPoints = pt;
		} else {
			masterPoints = master;
		}

		if (red == null) {
			redPoints = pt;
		} else {
			redPoints = red;
		}

		if (green == null) {
			greenPoints = pt;
		} else {
			greenPoints = green;
		}

		if (blue == null) {
			bluePoints = pt;
		} else {
			bluePoints = blue;
		}
	}

	@Override
	public Bitmap apply(Bitmap image) {
		masterPoints = sortPoints(masterPoints);
		redPoints = sortPoints(redPoints);
		greenPoints = sortPoints(greenPoints);
		bluePoints = sortPoints(bluePoints);

		// Tables are built once and cached. Point changes made after the first apply have no
		// effect on later calls.
		if (rgbLut == null) {
			rgbLut = CurveUtils.createLut(masterPoints);
		}

		if (redLut == null) {
			redLut = CurveUtils.createLut(redPoints);
		}

		if (greenLut == null) {
			greenLut = CurveUtils.createLut(greenPoints);
		}

		if (blueLut == null) {
			blueLut = CurveUtils.createLut(bluePoints);
		}

		return FilterUtils.applyCurves(rgbLut, redLut, greenLut, blueLut, image);
	}

	/**
	 * Bubble sort by ascending x over length-1 passes of adjacent swaps. For x values 128, 0, 255,
	 * the first pass swaps the first two, giving 0, 128, 255.
	 */
	public CurvePoint[] sortPoints(CurvePoint[] points) {
		if (points == null) {
			return null;
		}

		for (int i = 1; i < points.length; i++) {
			for (int j = 0; j <= points.length - 2; j++) {
				float f1 = points[j].x;
				float f2 = points[(j + 1)].x;
				if (f1 > f2) {
					CurvePoint tmp = points[j];
					points[j] = points[(j + 1)];
					points[(j + 1)] = tmp;
				}
			}
		}

		return points;
	}

}
