package app.util.graphics;

/**
 * Fields are set only in the constructor and have no setters, so the shared constants cannot
 * change.
 */
public class RgbColor {

	private int red;
	private int green;
	private int blue;

	/**
	 * A simple Color class that does NOT use the awt package.
	 */
	public static final RgbColor MAGENTA = new RgbColor(255, 0, 255);

	public static final RgbColor GREEN = new RgbColor(0, 255, 0);

	public static final RgbColor BLACK = new RgbColor(0, 0, 0);

	public static final RgbColor RED = new RgbColor(255, 0, 0);

	public static final RgbColor WHITE = new RgbColor(255, 255, 255);

	public static final RgbColor ORANGE = new RgbColor(255, 200, 0);

	public static final RgbColor CYAN = new RgbColor(0, 255, 255);

	public static final RgbColor BLUE = new RgbColor(0, 0, 255);

	public static final RgbColor LIGHT_GRAY = new RgbColor(192, 192, 192);

	public static final RgbColor GRAY = new RgbColor(128, 128, 128);

	public static final RgbColor DARK_GRAY = new RgbColor(64, 64, 64);

	public static final RgbColor YELLOW = new RgbColor(255, 255, 0);

	public static final RgbColor PINK = new RgbColor(255, 175, 175);

	/**
	 * Create an instance of the Color class that allows you to store a var that
	 * represents the color you want to use to generate images. The Format for
	 * the arguments passed is (Red,Green,Blue).
	 * <p>
	 * 
	 * @param red
	 *            must be between 0-255 inclusive
	 * @param green
	 *            must be between 0-255 inclusive
	 * @param blue
	 *            must be between 0-255 inclusive
	 */
	public RgbColor(int red, int green, int blue) {
		// Validation runs before assignment, so an out-of-range color is never created.
		validateRgb(red, green, blue);
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	private static void validateRgb(int red, int green, int blue) {
		// Every bad channel is listed. (300, -1, 10) gives "Color parameter outside of expected
		// range: Red Green".
		String msg = "";
		boolean fail = false;
		if (red < 0 || red > 255) {
			msg += " Red";
			fail = true;
		}
		if (green < 0 || green > 255) {
			msg += " Green";
			fail = true;
		}
		if (blue < 0 || blue > 255) {
			msg += " Blue";
			fail = true;
		}
		if (fail == true) {
			throw new IllegalArgumentException("Color parameter outside of expected range:" + msg);
		}
	}

	public int getBlue() {
		return blue;
	}

	public int getGreen() {
		return green;
	}

	public int getRed() {
		return red;
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares channels only, matching hashCode.
		if (!(o instanceof RgbColor))
			return false;
		RgbColor rgb = (RgbColor) o;
		return rgb.getRed() == this.getRed() && rgb.getGreen() == this.getGreen() && rgb.getBlue() == this.getBlue();
	}

	@Override
	public int hashCode() {
		// Packs the color as 0xRRGGBB, so ORANGE (255, 200, 0) gives 0xFFC800. Validated channels
		// make the hash unique per color.
		return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}

	@Override
	public String toString() {
		return "RGB {" + red + ", " + green + ", " + blue + "}";
	}

}
