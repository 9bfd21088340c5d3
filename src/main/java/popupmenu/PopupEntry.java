package popupmenu;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction popup: an action id, a label and an optional icon.
 */
public class PopupEntry {
    private final int id;
    private final String label;
    private final Drawable icon;
    private boolean enabled = true;
    private boolean selectable;
    private int category;
    private String path;

    public PopupEntry(int id, String label, Drawable icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public PopupEntry(int id, String label) {
        this(id, label, null);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
