/*
 * Copies values between a model object's public instance fields and a database row or JSON object
 * by reflection, matching each field name to a column name or JSON key. setCursor fills fields
 * from the cursor's current row, setJson fills them from the JSON keys, and toValues collects them
 * into ContentValues for writing back. Subclasses declare their columns as public non-static
 * fields. String, int, long, boolean and byte[] get typed handling, and other types are read as
 * strings or raw objects.
 */
package org.test.flashtest.minecraft.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

public class DbModel {
    /**
     * Row id, filled by setCursor and setJson like any other public field but never written by
     * toValues.
     */
    public int _id;

    @SuppressLint("DefaultLocale")
    public boolean setCursor(Cursor cur) {
        // getFields returns only public fields, including inherited ones, so _id declared here is
        // seen by subclasses too.
        Field[] fields = getClass().getFields();
        int cnt = fields.length;

        for (int i = 0; i < cnt; i++) {
            Field field = fields[i];
            String fieldName = field.getName();
            Class<?> type = field.getType();
            int mod = field.getModifiers();
            //Here only need for "public".
            if (!Modifier.isPublic(mod))
                continue;
            if (Modifier.isStatic(mod))
                continue;
            // getColumnIndex gives -1 when the cursor has no such column; those fields keep their
            // current value.
            int idx = cur.getColumnIndex(fieldName);
            if (idx == -1) {
                continue;
            }
            Object value = null;
            try {
                if (type.equals(String.class)) {
                    value = cur.getString(idx);
                } else if (type.equals(long.class)) {
                    value = cur.getLong(idx);
                } else if (type.equals(int.class)) {
                    value = cur.getInt(idx);
                } else if (type.equals(boolean.class)) {
                    // Booleans are stored as integers, and only exactly 1 becomes true, so 2 or -1
                    // read as false.
                    int n = cur.getInt(idx);
                    value = n == 1;
                } else if (type.equals(byte[].class)) {
                    value = cur.getBlob(idx);
                } else {
                    value = cur.getString(idx);
                }
            } catch (Exception ignore) {
                // A read failure stops the whole fill and returns false, while fields already set
                // earlier in the loop stay changed.
                LogUtil.e(ignore);
                return false;
            }
            // A null from getString or getBlob leaves the field unchanged rather than clearing it.
            if (value == null) {
                continue;
            }
            try {
                if (type.equals(String.class)) {
                    field.set(this, value);
                } else if (type.equals(long.class)) {
                    field.setLong(this, (Long) value);
                } else if (type.equals(int.class)) {
                    field.setInt(this, (Integer) value);
                } else if (type.equals(boolean.class)) {
                    field.setBoolean(this, (Boolean) value);
                } else {
                    field.set(this, value);
                }
            } catch (Exception ignore) {
                // Unlike read failures, a failed assignment is only logged and the remaining
                // fields are still filled.
                LogUtil.e(ignore);
            }
        }
        return true;
    }


    public void setJson(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Field field = null;
            Object value = null;
            try {
                // getField finds only public fields, so a JSON key with no matching field is
                // logged and skipped.
                field = getClass().getField(key);
            } catch (NoSuchFieldException e) {
                LogUtil.e(e);
            }
            if (field == null)
                continue;
            Class<?> type = field.getType();
            try {
                if (type.equals(String.class)) {
                    value = json.getString(key);
                } else if (type.equals(int.class)) {
                    // JSONObject.getInt coerces numbers and numeric strings, so 12.7 or "12" both
                    // give 12.
                    Integer d = json.getInt(key);
                    value = d;
                } else if (type.equals(long.class)) {
                    Long d = json.getLong(key);
                    value = d;
                } else {
                    value = json.get(key);
                }
            } catch (JSONException e) {
                // After a JSONException the value stays null, so the check below skips this field.
                LogUtil.e(e);
            }
            if (value == null)
                continue;
            try {
                if (type.equals(String.class)) {
                    field.set(this, value);
                } else if (type.equals(int.class)) {
                    field.setInt(this, (Integer) value);
                } else if (type.equals(long.class)) {
                    field.setLong(this, (Long) value);
                } else
                    field.set(this, value);
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
        }
    }


    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            // _id is left out so the returned values never carry the row id.
            if ("_id".equals(field.getName()))
                continue;
            Class<?> type = field.getType();
            int mod = field.getModifiers();
            if (!Modifier.isPublic(mod))
                continue;
            if (Modifier.isStatic(mod))
                continue;

            Object value = null;
            String key = null;
            try {
                // field.get boxes primitive values, which lets the casts below unbox them.
                value = field.get(this);
                key = field.getName();
            } catch (Exception ignore) {
                continue;
            }
            try {
                if (type.equals(int.class)) {
                    cv.put(key, (Integer) value);
                } else if (type.equals(long.class)) {
                    cv.put(key, (Long) value);
                } else if (type.equals(boolean.class)) {
                    cv.put(key, (Boolean) value);
                } else if (type.equals(byte[].class)) {
                    cv.put(key, (byte[]) value);
                } else {
                    // Every other field type, String included, is cast to String here.
                    cv.put(key, (String) value);
                }
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
        }
        // Fields whose put failed are simply absent from the returned values.
        return cv;
    }
}
