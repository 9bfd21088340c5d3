/*
 * Maps ServerInfo objects to rows of one SQLite table holding address, port, user name, password
 * and path, keyed by an autoincrement id. The connection comes from a ServerDatabase at
 * construction time. Each public method first checks that the manager is still open, and otherwise
 * returns false or an empty list. save and update together act as an upsert: each calls exists by
 * id and hands off to the other when the row's presence does not fit. A successful insert writes
 * the new row id back into the ServerInfo.
 */
package app.webdav;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import webdav.ServerInfo;

import java.util.Vector;

import org.test.flashtest.util.LogUtil;

public class ServerInfoDao {

    static final String TABLE_NAME = "TB_WEBDAV_SERVER_INFO";
    private static final String COL_ID = BaseColumns._ID;
    private static final String COL_ADDRESS = "COL_ADDR";
    private static final String COL_PORT = "COL_PORT";
    private static final String COL_NAME = "COL_NAME";
    private static final String COL_PASSWORD = "COL_PASSWORD";
    private static final String COL_PATH = "COL_PATH";

    /**
     * ServerDatabase's open helper runs this on create and again after an upgrade. getAll looks
     * columns up by name, so their order here does not matter to reads.
     */
    public static final String TABLE_SQL =
            String.format(
                    "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT ) ;",
                    TABLE_NAME,
                    COL_ID,
                    COL_ADDRESS,
                    COL_PORT,
                    COL_NAME,
                    COL_PASSWORD,
                    COL_PATH
            );

    ServerDatabase manager;
    /**
     * Captured once in the constructor, so a DAO should be built only after open() has succeeded.
     */
    SQLiteDatabase database;

    public ServerInfoDao(ServerDatabase mgr) {
        manager = mgr;
        if (manager != null) database = manager.getDatabase();
    }

    public boolean delete(ServerInfo si) {
        if (manager == null || !manager.isOpen()) return false;
        // Deletes by id alone and returns true even when no row matched.
        database.delete(TABLE_NAME, COL_ID + "=" + si.getId(), null);
        return true;
    }

    /**
     * 키값이 이미 존재하는지 확인 한다.
     * @return 이미 Row가 존재하면 true를 반환한다.
     */
    public boolean exists(String tableName, int id) {
        if (manager == null || !manager.isOpen()) return false;

        Cursor cursor = null;
        try {
            // Matches on the _id column in whatever table the caller names. Any exception, such as
            // an unknown table, is logged and reported as false.
            cursor = database.query(true, tableName, new String[] { COL_ID },
                    COL_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public Vector getAll() {
        Vector lst = new Vector();
        if (manager == null || !manager.isOpen()) return lst;

        // Rows are read in ascending id order, which for autoincrement keys is the order they were
        // inserted.
        String query = String.format("SELECT * FROM %s ORDER BY %s asc ", TABLE_NAME, COL_ID);
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    String addr = cursor.getString(cursor.getColumnIndex(COL_ADDRESS));
                    int port = cursor.getInt(cursor.getColumnIndex(COL_PORT));
                    String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    String password = cursor.getString(cursor.getColumnIndex(COL_PASSWORD));
                    String path = cursor.getString(cursor.getColumnIndex(COL_PATH));
                    
                    // A row that ServerInfo rejects is logged and skipped, so the list can be
                    // shorter than the table.
                    try {
                        ServerInfo si = new ServerInfo(id, addr, port, name, password, path);
                        lst.add(si);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            finally {
                cursor.close();
            }
        }
        return lst;
    }

    public boolean save(ServerInfo si) {
        if (manager == null || !manager.isOpen()) return false;

        // An id that is already stored switches to update. For example, id 5 already present
        // overwrites row 5 instead of inserting a second row.
        if (exists(TABLE_NAME, si.getId())) {
            return update(si);
        }

        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, si.getAddress());
        values.put(COL_PORT, si.getPort());
        values.put(COL_NAME, si.getUserName());
        values.put(COL_PASSWORD, si.getPassword());
        values.put(COL_PATH, si.getPath());

        // insert returns -1 on failure and otherwise the new rowid. That rowid is cast to int and
        // set on si, so later saves update this row.
        long result = database.insert(TABLE_NAME, null, values);
        if (result < 0) {
            return false;
        }
        si.setId((int) result);
        return true;
    }

    public boolean update(ServerInfo si) {
        if (manager == null || !manager.isOpen()) return false;

        // When no row has this id, for example a new ServerInfo, the object is inserted through
        // save instead.
        if (!exists(TABLE_NAME, si.getId())) {
            return save(si);
        }

        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, si.getAddress());
        values.put(COL_PORT, si.getPort());
        values.put(COL_NAME, si.getUserName());
        values.put(COL_PASSWORD, si.getPassword());
        values.put(COL_PATH, si.getPath());

        int result = database.update(TABLE_NAME, values,
                COL_ID+" = ?", new String[] { String.valueOf(si.getId()) });

        // Reports success only when at least one row changed.
        return result <= 0 ? false : true;
    }


}
