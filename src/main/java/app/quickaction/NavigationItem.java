/*
 * Holds one navigation entry. The id, title and icon are fixed at construction, while subtitle,
 * badge count and checked state can change later and start as null, 0 and false.
 */
package app.quickaction;

import android.graphics.drawable.Drawable;

public class NavigationItem {
	private String title;
	private String subtitle;
	private int badgeCount;
	private Drawable icon;
	private boolean checked;
	
	private int id;

	/**
	 * Creates an entry with no icon.
	 */
	public NavigationItem(int id, String title) {
		this(id, title, null);
	}
	
	public NavigationItem(int id, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
