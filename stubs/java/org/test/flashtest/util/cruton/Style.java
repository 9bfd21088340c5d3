/*
 * Stand-in for the Crouton library's Style (de.keyboardsurfer.android.widget.crouton), which is not
 * on Maven Central: the background colour and on-screen time of a crouton.
 */
package org.test.flashtest.util.cruton;

public class Style {
    public static final Style ALERT = new Style(0xFFCC0000, 3000);
    public static final Style CONFIRM = new Style(0xFF669900, 3000);
    public static final Style INFO = new Style(0xFF33B5E5, 3000);

    final int backgroundColor;
    final int durationMillis;

    public Style(int backgroundColor, int durationMillis) {
        this.backgroundColor = backgroundColor;
        this.durationMillis = durationMillis;
    }
}
