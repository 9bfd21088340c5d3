package model;

/**
 * One row of the app-permission menu: a permission with its label and group, and how many
 * installed apps hold it.
 */
public class MenuItem2 {
    private int group;
    private String title;
    private String permission;
    private int count;

    public void setGroup(int group) {
        this.group = group;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }
}
