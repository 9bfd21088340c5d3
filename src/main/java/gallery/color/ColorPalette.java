package gallery.color;

/**
 * The named colours that ColorMatcher picks from; entry i is named by R.array.color_names[i].
 */
public class ColorPalette {
  public static final int[] colors = {
    0xFF000000 /* Black */,
    0xFFFFFFFF /* White */,
    0xFFFF0000 /* Red */,
    0xFF008000 /* Green */,
    0xFF0000FF /* Blue */,
    0xFFFFFF00 /* Yellow */,
    0xFF00FFFF /* Cyan */,
    0xFFFF00FF /* Magenta */,
    0xFF808080 /* Gray */,
    0xFFC0C0C0 /* Silver */,
    0xFF800000 /* Maroon */,
    0xFF808000 /* Olive */,
    0xFF00FF00 /* Lime */,
    0xFF008080 /* Teal */,
    0xFF000080 /* Navy */,
    0xFF800080 /* Purple */,
    0xFFFFA500 /* Orange */,
    0xFFA52A2A /* Brown */,
    0xFFFFC0CB /* Pink */,
    0xFF4B0082 /* Indigo */,
    0xFFEE82EE /* Violet */,
    0xFFFFD700 /* Gold */,
    0xFFF5F5DC /* Beige */,
    0xFF87CEEB /* Sky Blue */,
    0xFF006400 /* Dark Green */,
    0xFF404040 /* Dark Gray */,
    0xFFD3D3D3 /* Light Gray */
  };
  public static final int[] reds = new int[colors.length];
  public static final int[] greens = new int[colors.length];
  public static final int[] blues = new int[colors.length];

  static {
    for (int i = 0; i < colors.length; i++) {
      reds[i] = (colors[i] >> 16) & 0xFF;
      greens[i] = (colors[i] >> 8) & 0xFF;
      blues[i] = colors[i] & 0xFF;
    }
  }
}
