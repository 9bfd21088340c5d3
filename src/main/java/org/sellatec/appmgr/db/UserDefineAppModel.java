package org.sellatec.appmgr.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One user-chosen app for a file extension: a row of UserDefineAssociateAppDao's table.
 */
public class UserDefineAppModel {
    public int _id;
    public String fileExtension;
    public boolean enable;
    public long updateDate;
    public String packageName;
    public String className;
    public String extra;

    public UserDefineAppModel() {
    }

    public UserDefineAppModel(boolean enable, String packageName, String className, String fileExtension, String extra, long updateDate) {
        this.enable = enable;
        this.packageName = packageName;
        this.className = className;
        this.fileExtension = fileExtension;
        this.extra = extra;
        this.updateDate = updateDate;
    }

    /** Reads the cursor's current row. */
    public void setCursor(Cursor cursor) {
        _id = cursor.getInt(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_ID));
        fileExtension = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_FILE_EXTENSION));
        enable = cursor.getInt(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_ENABLE)) != 0;
        updateDate = cursor.getLong(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_UPDATEDATE));
        packageName = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_PACKAGE_NAME));
        className = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_CLASS_NAME));
        extra = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAssociateAppDao.DB_FIELD_EXTRA));
    }

    /** The row's values, without _id (the table gives it). */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(UserDefineAssociateAppDao.DB_FIELD_FILE_EXTENSION, fileExtension);
        values.put(UserDefineAssociateAppDao.DB_FIELD_ENABLE, enable ? 1 : 0);
        values.put(UserDefineAssociateAppDao.DB_FIELD_UPDATEDATE, updateDate);
        values.put(UserDefineAssociateAppDao.DB_FIELD_PACKAGE_NAME, packageName);
        values.put(UserDefineAssociateAppDao.DB_FIELD_CLASS_NAME, className);
        values.put(UserDefineAssociateAppDao.DB_FIELD_EXTRA, extra);
        return values;
    }
}
