package app.filetransfer;

import org.json.JSONObject;

/**
 * Reads values of a packet's JSON, with a default for a missing one.
 */
public class JsonHelper {
    private final JSONObject json;

    public JsonHelper(JSONObject json) {
        this.json = json;
    }

    public JSONObject getObject(String name) {
        return json.optJSONObject(name);
    }

    public String getString(String name, String defValue) {
        return json.optString(name, defValue);
    }

    public int getInt(String name, int defValue) {
        return json.optInt(name, defValue);
    }

    public long getLong(String name, long defValue) {
        return json.optLong(name, defValue);
    }

    public boolean getBoolean(String name, boolean defValue) {
        return json.optBoolean(name, defValue);
    }
}
