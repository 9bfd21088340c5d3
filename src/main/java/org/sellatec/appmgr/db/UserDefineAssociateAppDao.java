/*
 * Stores one row per file extension, linking it to an app package and class with an enable flag,
 * an update time and an extra text field, in an SQLite table reached through the handle the
 * controller gives out. All methods except Get and GetTotalCount first check that the controller
 * is open; if it is not, they return false, nothing or an empty list. Insert goes through Exist,
 * which finds any matching row and copies its id into the model, so a repeated extension is
 * updated in place instead of added again.
 */
package org.sellatec.appmgr.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;

public class UserDefineAssociateAppDao {
    public static final String DB_TABLE_NAME = "TB_USER_DEFINE_ASSOCIATE";

    public static final String DB_FIELD_ID = "_id";
    public static final String DB_FIELD_FILE_EXTENSION = "fileExtension";
    public static final String DB_FIELD_ENABLE = "enable";
    public static final String DB_FIELD_UPDATEDATE = "updateDate";
    public static final String DB_FIELD_PACKAGE_NAME = "packageName";
    public static final String DB_FIELD_CLASS_NAME = "className";
    public static final String DB_FIELD_EXTRA = "extra";

    public static final String DB_CREATE_TABLE;

    static {
        StringBuilder sb = new StringBuilder();
        // The id column autoincrements, and fileExtension is UNIQUE, so each extension can appear
        // in at most one row.
        DB_CREATE_TABLE = String.format(sb.append("CREATE TABLE %s (")
                .append("%s integer not null primary key autoincrement, ")
                .append(" %s TEXT UNIQUE, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT")
                .append(") ;")
                .toString(), DB_TABLE_NAME, DB_FIELD_ID, DB_FIELD_FILE_EXTENSION, DB_FIELD_ENABLE,
                DB_FIELD_UPDATEDATE, DB_FIELD_PACKAGE_NAME, DB_FIELD_CLASS_NAME, DB_FIELD_EXTRA);
    }

    UserDefineAssociateAppDbController dbController = null;
    SQLiteDatabase database = null;

    /**
     * The database handle is read once here, so the controller must already be opened before the
     * DAO is built; if it is still closed, the handle stays null.
     */
    public UserDefineAssociateAppDao(final UserDefineAssociateAppDbController dbCtrl) {
        this.dbController = dbCtrl;
        if (dbCtrl != null) {
            this.database = dbCtrl.GetDB();
        }
    }

    public boolean Delete(UserDefineAppModel data) {
        boolean ret = false;
        if (dbController == null || !dbController.IsOpen()) {
            return ret;
        }
        // Matches only by _id, so the model needs the id set, for example by Exist or by a loaded
        // row; once the database is open the method returns true even when no row matched.
        String strWhere = new StringBuilder().append(DB_FIELD_ID).append("=")
                .append(data._id).toString();
        database.delete(DB_TABLE_NAME, strWhere, null);
        ret = true;
        return ret;
    }

    public void DeleteAll() {
        if (dbController == null || !dbController.IsOpen()) {
            return;
        }
        database.delete(DB_TABLE_NAME, null, null);
    }

    /**
     * 데이터를 반정한 만큼만 남기고 지운다.
     *
     * @param limitCount
     */
    public void DeleteForOverSize(int limitCount) {
        if (dbController == null || !dbController.IsOpen()) {
            return;
        }

        // With 12 rows and a limit of 10, deleteCount is 2, and the two rows with the smallest
        // updateDate are removed; at or under the limit nothing runs.
        int totalCount = GetTotalCount();
        if (totalCount > limitCount) {
            int deleteCount = totalCount - limitCount;
            StringBuilder sb = new StringBuilder();
            // A subquery picks the ids to remove, because the DELETE statement itself is given no
            // ORDER BY or LIMIT here.
            sb.append("DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ").append(DB_FIELD_ID)
                    .append(" IN ( ")
                    .append("SELECT ").append(DB_FIELD_ID).append(" FROM ").append(DB_TABLE_NAME)
                    .append(" ORDER BY ").append(DB_FIELD_UPDATEDATE).append(" ASC ");
            sb.append(" LIMIT ").append(deleteCount);
            sb.append(");");
            database.execSQL(sb.toString());
        }
    }

    public boolean Exist(UserDefineAppModel data) {
        boolean ret = false;
        if (dbController == null || !dbController.IsOpen()) {
            return ret;
        }

        Cursor cursor = null;
        try {
            // A positive id is taken as already known and looked up directly; otherwise the
            // extension is the key.
            if (data._id > 0) {
                cursor = database.query(true, DB_TABLE_NAME, new String[]{DB_FIELD_ID},
                        DB_FIELD_ID + " = ?", new String[]{String.valueOf(data._id)}, null, null,
                        null, null);
            } else {
                cursor = database
                        .query(true, DB_TABLE_NAME, new String[]{DB_FIELD_ID}, DB_FIELD_FILE_EXTENSION
                                + " = ?", new String[]{data.fileExtension}, null, null, null, null);
            }
            if (cursor.getCount() > 0) {
                ret = true;
                if (cursor.moveToFirst()) {
                    // Writing the found id back is what lets Insert call Update, whose WHERE
                    // clause matches on _id.
                    data._id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_FIELD_ID));
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public UserDefineAppModel Get(String fileExtension) {
        String[] KEYS = {fileExtension};
        UserDefineAppModel data = null;
        Cursor cursor = null;
        try {
            // The UNIQUE extension column means the first row is the only one; the result stays
            // null when nothing matches or the query throws.
            cursor = database.query(DB_TABLE_NAME, null, new StringBuilder().append(
                    DB_FIELD_FILE_EXTENSION).append(" = ? ").toString(), KEYS, null, null, null, null);
            if (cursor.moveToFirst()) {
                data = new UserDefineAppModel();
                // The row is read before the finally block closes the cursor, which still runs on
                // this early return.
                data.setCursor(cursor);
                return data;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    public List<UserDefineAppModel> GetList() {
        Cursor cursor = null;
        List<UserDefineAppModel> arrData = new ArrayList<UserDefineAppModel>();
        if (dbController == null || !dbController.IsOpen()) {
            return arrData;
        }

        try {
            cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                UserDefineAppModel data = new UserDefineAppModel();
                data.setCursor(cursor);
                arrData.add(data);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrData;
    }

    public int GetTotalCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
            // The count comes from reading every row; if the query fails, 0 is returned, so
            // DeleteForOverSize then deletes nothing.
            count = cursor.getCount();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public boolean Insert(UserDefineAppModel data) {
        if (dbController == null || !dbController.IsOpen()) {
            return false;
        }

        // Exist also fills data._id, so the update replaces the existing row for this id or
        // extension.
        if (Exist(data)) {
            return Update(data);
        }

        ContentValues newRow = data.toValues();
        long id = database.insert(DB_TABLE_NAME, null, newRow);
        // SQLiteDatabase.insert returns -1 on failure, so any row id of zero or more counts as
        // success.
        return id >= 0;
    }

    public boolean Update(UserDefineAppModel data) {
        long rowCnt = -1;
        if (dbController == null || !dbController.IsOpen()) {
            return false;
        }
        String whereClasue = DB_FIELD_ID + " = ?";
        String[] whereArgs = {String.valueOf(data._id)};
        try {
            rowCnt = database.update(DB_TABLE_NAME, data.toValues(), whereClasue, whereArgs);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // True only when at least one row with this id was changed; a failed update or a missing
        // id gives false.
        return rowCnt > 0;
    }
}
