/*
 * Holds a menu entry's id, title, normal and pressed icons, and optionally a key and summary.
 */
package app.dialog;

import android.graphics.drawable.BitmapDrawable;

public class MenuItem2 {
	public int id;
	public CharSequence title;
	public String key;
	public String summary;
	public BitmapDrawable icon;
	public BitmapDrawable pressedIcon;
	
	/**
	 * This constructor leaves key and summary null.
	 */
	public MenuItem2(CharSequence title, int id, BitmapDrawable icon, BitmapDrawable pressedIcon) {
		this.title = title;
		this.id = id;
		this.icon = icon;
		this.pressedIcon = pressedIcon;
	}
	
	public MenuItem2(int id, CharSequence title, String key, String summary, BitmapDrawable icon, BitmapDrawable pressedIcon) {
		this.id = id;
		this.title = title;
		this.key = key;
		this.summary = summary;
		this.icon = icon;
		this.pressedIcon = pressedIcon;
	}
}
