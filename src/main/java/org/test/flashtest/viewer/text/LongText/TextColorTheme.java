package org.test.flashtest.viewer.text.LongText;

import java.util.EnumMap;

/**
 * Colours of the text viewer's highlighted code: the background, the plain code, the line numbers
 * and one colour per tag kind of the "[Tag@#_" markers (c, d, e/j, f, g, h, l, o, q). The theme is
 * picked by AppSettings.themeName; an item without a colour keeps the viewer's own.
 */
public class TextColorTheme {

	public enum ThemeItem {
		BACKGROUND, CODE, LINE_NUMBER, TAG_C, TAG_D, TAG_F, TAG_G, TAG_H, TAG_J, TAG_L, TAG_O, TAG_Q
	}

	public enum ThemeName {
		Default, Eclipse, Monochrome, Kawa;

		public static ThemeName fromName(String name) {
			if (name == null)
				return null;
			for (ThemeName t : values()) {
				if (t.name().equalsIgnoreCase(name))
					return t;
			}
			return null;
		}
	}

	private final EnumMap<ThemeItem, Integer> colors = new EnumMap<ThemeItem, Integer>(ThemeItem.class);

	private TextColorTheme set(ThemeItem item, int color) {
		colors.put(item, color);
		return this;
	}

	public boolean hasColor(ThemeItem item) {
		return colors.containsKey(item);
	}

	public void clear() {
		colors.clear();
	}

	private int get(ThemeItem item) {
		Integer c = colors.get(item);
		return c != null ? c : 0xFF000000;
	}

	public int getBackgroundColor() { return get(ThemeItem.BACKGROUND); }
	public int getCodeColor() { return get(ThemeItem.CODE); }
	public int getLineNumberColor() { return get(ThemeItem.LINE_NUMBER); }
	public int getTagColorC() { return get(ThemeItem.TAG_C); }
	public int getTagColorD() { return get(ThemeItem.TAG_D); }
	public int getTagColorF() { return get(ThemeItem.TAG_F); }
	public int getTagColorG() { return get(ThemeItem.TAG_G); }
	public int getTagColorH() { return get(ThemeItem.TAG_H); }
	public int getTagColorJ() { return get(ThemeItem.TAG_J); }
	public int getTagColorL() { return get(ThemeItem.TAG_L); }
	public int getTagColorO() { return get(ThemeItem.TAG_O); }
	public int getTagColorQ() { return get(ThemeItem.TAG_Q); }

	private static TextColorTheme tags(TextColorTheme t, int c, int d, int f, int g, int h, int j, int l, int o, int q) {
		return t.set(ThemeItem.TAG_C, c).set(ThemeItem.TAG_D, d).set(ThemeItem.TAG_F, f).set(ThemeItem.TAG_G, g)
				.set(ThemeItem.TAG_H, h).set(ThemeItem.TAG_J, j).set(ThemeItem.TAG_L, l).set(ThemeItem.TAG_O, o)
				.set(ThemeItem.TAG_Q, q);
	}

	public static TextColorTheme createDefault() {
		return tags(new TextColorTheme(), 0xFF008800, 0xFF880000, 0xFF000088, 0xFF660066, 0xFF444444, 0xFF000088,
				0xFF006666, 0xFF666600, 0xFF880088);
	}

	public static TextColorTheme createDark() {
		return tags(new TextColorTheme(), 0xFF88CC88, 0xFFEE8888, 0xFF8899FF, 0xFFDD88DD, 0xFFBBBBBB, 0xFF8899FF,
				0xFF66CCCC, 0xFFCCCC66, 0xFFDD88DD);
	}

	public static TextColorTheme createEclipse() {
		return tags(new TextColorTheme().set(ThemeItem.BACKGROUND, 0xFFFFFFFF).set(ThemeItem.CODE, 0xFF000000)
				.set(ThemeItem.LINE_NUMBER, 0xFF787878), 0xFF3F7F5F, 0xFF2A00FF, 0xFF7F0055, 0xFF7F9FBF, 0xFF000000,
				0xFF7F0055, 0xFF0000C0, 0xFF646464, 0xFF3F5FBF);
	}

	public static TextColorTheme createMonochrome() {
		return tags(new TextColorTheme().set(ThemeItem.BACKGROUND, 0xFFFFFFFF).set(ThemeItem.CODE, 0xFF000000)
				.set(ThemeItem.LINE_NUMBER, 0xFF808080), 0xFF808080, 0xFF404040, 0xFF000000, 0xFF404040, 0xFF000000,
				0xFF000000, 0xFF404040, 0xFF606060, 0xFF606060);
	}

	public static TextColorTheme createKawa() {
		return tags(new TextColorTheme().set(ThemeItem.BACKGROUND, 0xFF1E1E2E).set(ThemeItem.CODE, 0xFFD4D4D4)
				.set(ThemeItem.LINE_NUMBER, 0xFF6C7086), 0xFF6A9955, 0xFFCE9178, 0xFF569CD6, 0xFFC586C0, 0xFFD4D4D4,
				0xFF569CD6, 0xFF4EC9B0, 0xFFDCDCAA, 0xFF9CDCFE);
	}
}
