package tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tool of the start page's tools list: its id, whether it shows, its icon and title, and the
 * class that opens it. The saved order keeps {"id","visible"} per tool.
 */
public class AccessoryItem {
    public int id;
    public boolean visible;
    public int iconResId;
    public String title;
    public String className;

    public AccessoryItem(int id, boolean visible, int iconResId, String title, String className) {
        this.id = id;
        this.visible = visible;
        this.iconResId = iconResId;
        this.title = title;
        this.className = className;
    }

    public void readJson(JSONObject obj) {
        visible = obj.optBoolean("visible", visible);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("visible", visible);
        return obj;
    }
}
