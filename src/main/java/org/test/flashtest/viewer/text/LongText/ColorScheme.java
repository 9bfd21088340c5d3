package org.test.flashtest.viewer.text.LongText;

/**
 * The text viewer's colour schemes; each kind gives its font colour. Default is the viewer's
 * white text (AppSettings.fontColor's default).
 */
public class ColorScheme {

	public enum SchemeKind {
		Default(0xffffffff);

		private final int color;

		SchemeKind(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}
	}
}
