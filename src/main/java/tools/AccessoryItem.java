package tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tool of the start page's tools popup: its id, whether it shows, its icon, title and the
 * activity class it opens. Its place and visibility are saved as {"id":..,"visible":..}.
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

    /**
     * Takes the saved visibility; a missing "visible" keeps the current one.
     */
    public void readJson(JSONObject obj) {
        visible = obj.optBoolean("visible", visible);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("visible", visible);
        obj.put("id", id);
        return obj;
    }
}
