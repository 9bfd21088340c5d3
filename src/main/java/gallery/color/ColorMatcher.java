/*
 * Finds the ColorPalette entry nearest to a given color by Euclidean distance over red, green and
 * blue, ignoring alpha, and keeps the input color and the winning index for the getters.
 */
package gallery.color;

import android.graphics.Color;

public class ColorMatcher {

  private int index = 0;
  private int color = 0;

  /**
   * 512 exceeds the largest possible RGB distance, about 441.7 for black against white, so the
   * first palette entry always sets a match and later entries replace it only when strictly
   * closer.
   */
  private double distance = 512.0D;

  public ColorMatcher(int color) {
    setColor(color);
  }

  public int getNearestPaletteColor() {
    if (this.index == 0) {
      return 0;
    }
    return ColorPalette.colors[this.index];
  }

  public int getColor() {
    return this.color;
  }

  public int getIndex() {
    return this.index;
  }

  // Picks the palette entry closest to the given color by RGB distance.
  public void setColor(int color) {
    this.index = 0;
    this.color = color;
    this.distance = 512.0D;
    for (int i = 0; i < ColorPalette.colors.length; i++) {
      double d = Math.sqrt(Math.pow(ColorPalette.reds[i] - Color.red(color), 2.0D) + Math.pow(ColorPalette.greens[i] - Color.green(color), 2.0D) + Math.pow(ColorPalette.blues[i] - Color.blue(color), 2.0D));
      if (d < this.distance) {
        this.distance = d;
        this.index = i;
      }
    }
  }
}
