/*
 * Keeps a folder-open history table inside the database owned by an AppDatabase, using that
 * object's isOpen check and public db connection, so the owner must be opened first. addFolder
 * refreshes the time of a known path or inserts a new row with the path, the name and the current
 * epoch milliseconds. getHistory pages rows newest first as FolderEntry objects, and trimHistory
 * cuts the table to 20 rows by deleting the oldest times.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Vector;

import org.test.flashtest.util.LogUtil;

public class FolderHistory {
    private static final String TB_FOLDER_OPEN_HISTORY = "TB_FOLDER_OPEN_HISTORY";
    private static final String COL_PATH = "COL_PATH";
    private static final String COL_NAME = "COL_NAME";
    private static final String COL_TIME = "COL_TIME";

    /**
     * Run by AppDatabase's OpenHelper.onCreate; COL_TIME holds System.currentTimeMillis values, so
     * numeric order is time order.
     */
    public static final String createSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %S INTEGER);", TB_FOLDER_OPEN_HISTORY, AppDatabase.ID, COL_PATH, COL_NAME, COL_TIME);

    private AppDatabase manager = null;

    public FolderHistory(AppDatabase manager) {
        this.manager = manager;
    }

    public void trimHistory() {
        if (!manager.isOpen())
            return;
        int count = 0;
        String sql;
        sql = String.format("SELECT count(*) FROM %s ", TB_FOLDER_OPEN_HISTORY);
        Cursor c = manager.db.rawQuery(sql, null);
        try {
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (c != null)
                c.close();
        }
        final int MAX_COUNT = 20;
        // With 27 rows, count - 20 = 7 rows with the oldest COL_TIME are removed; 20 or fewer
        // leaves the table unchanged. Callers must invoke this themselves, because getHistory does
        // not.
        if (count > MAX_COUNT) {
            try {
                sql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s asc limit %d)", TB_FOLDER_OPEN_HISTORY, AppDatabase.ID, AppDatabase.ID, TB_FOLDER_OPEN_HISTORY, COL_TIME, count - MAX_COUNT);
                manager.db.execSQL(sql);
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * unit and offset are formatted into the SQL as integers; returns a raw Vector of FolderEntry
     * that is empty when closed and keeps the rows read before any cursor error.
     */
    public Vector getHistory(int offset, int unit) {
        Vector vt = new Vector();
        if (!manager.isOpen())
            return vt;
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC limit %d offset %d", TB_FOLDER_OPEN_HISTORY, COL_TIME, unit, offset);
        Cursor c = manager.db.rawQuery(sql, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int rowId = c.getInt(c.getColumnIndex(AppDatabase.ID));
                    String path = c.getString(c.getColumnIndex(COL_PATH));
                    long time = c.getLong(c.getColumnIndex(COL_TIME));
                    FolderEntry entry = new FolderEntry(rowId, path, time);
                    vt.add(entry);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                c.close();
            }
        }
        return vt;
    }

    /**
     * Returns false both when closed and when the folder was already present and only its time was
     * refreshed; it returns true only after a new row is inserted.
     */
    public boolean addFolder(File dir) {
        if (!manager.isOpen())
            return false;
        if (touchFolder(dir))
            return false;
        ContentValues values = new ContentValues();
        values.put(COL_PATH, dir.getAbsolutePath());
        values.put(COL_NAME, dir.getName());
        values.put(COL_TIME, System.currentTimeMillis());

        long ret = manager.db.insert(TB_FOLDER_OPEN_HISTORY, null, values);
        return ret >= 0;
    }

    /**
     * Looks the folder up by absolute path and, if found, sets its COL_TIME to now; returns false
     * when the folder is absent, which addFolder takes as the cue to insert.
     */
    public boolean touchFolder(File dir) {
        if (!manager.isOpen())
            return false;
        int id = findRowId(dir);
        if (id < 0)
            return false;

        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put(COL_TIME, now);

        String whereClause = String.format("%s = ?", AppDatabase.ID);

        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(id);

        long ret = manager.db.update(TB_FOLDER_OPEN_HISTORY, values, whereClause, whereArgs);

        return ret > 0;
    }

    /**
     * Matches COL_PATH exactly against the absolute path without canonicalizing, so two spellings
     * of one folder are separate rows; returns the _id of the first match, or -1.
     */
    public int findRowId(File dir) {
        if (!manager.isOpen())
            return -1;
        int rowId = -1;

        // SELECT DISTINCT _id, COL_PATH FROM TB_FOLDER_OPEN_HISTORY WHERE COL_PATH = ?
        String selection = String.format("%s = ?", COL_PATH);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = dir.getAbsolutePath();
        Cursor c = manager.db.query(true, TB_FOLDER_OPEN_HISTORY, new String[] {AppDatabase.ID, COL_PATH}, selection, selectionArgs, null, null, null, null);

        if (c.moveToFirst()) {
            rowId = c.getInt(c.getColumnIndex(AppDatabase.ID));
        }
        c.close();

        return rowId;
    }

    /**
     * Plain holder for one history row; time is in epoch milliseconds taken from COL_TIME.
     */
    public static class FolderEntry {
        public int rowId;
        public String path;
        public long time;

        public FolderEntry(int rowId, String path, long time) {
            this.rowId = rowId;
            this.path = path;
            this.time = time;
        }
    }
}
