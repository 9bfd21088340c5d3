/*
 * Wraps one SQLite database that holds three tables: a recently viewed files list kept here, plus
 * bookmark and folder-history tables. BookmarkTable and FolderHistory supply the SQL for their own
 * tables, receive this object, and use its public db field. Callers must call open() first; while
 * the database is closed, every query method returns false, -1, an empty Vector or nothing.
 * touchUri inserts a path with the current timestamp or refreshes the timestamp of a known path,
 * and getLatest trims the table to 100 rows before returning a page of FileItem objects, newest
 * first, for files that still exist.
 */
package app.db;

import model.FileItem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import bookmark.BookmarkTable;

public class AppDatabase {
    /**
     * key field name
     */
    public static final String ID = "_id";

    /**
     * Creates all three tables on first use; on any version change it drops them and rebuilds
     * them, so stored rows do not survive an upgrade.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 최근 strem 뷰 정보 테이블 생성
            db.execSQL(createTableSql);
            db.execSQL(BookmarkTable.createSql);
            db.execSQL(FolderHistory.createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Each drop uses IF EXISTS, so a missing table is not an error; any exception is
            // logged and onCreate still runs afterwards.
            try {
                // 최근 플래시파일 정보 테이블 삭제 sql
                String dropSql = String.format("DROP TABLE IF EXISTS %s", TB_LATEST_INFO);
                database.execSQL(dropSql);

                // These literal names must stay equal to the names the other tables' createSql
                // uses, or the old tables are left in place.
                dropSql = String.format("DROP TABLE IF EXISTS %s", "TB_BOOKMARK_INFO");
                database.execSQL(dropSql);

                dropSql = String.format("DROP TABLE IF EXISTS %s", "TB_FOLDER_OPEN_HISTORY");
                database.execSQL(dropSql);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            onCreate(database);
        }
    }

    private static final String TB_LATEST_INFO = "TB_LATEST_INFO";
    private static final String COL_URI = "COL_URI";
    private static final String COL_SAVE_DATE = "COL_SAVE_DATE";

    /**
     * Stored dates use the full pattern, whose fixed-width fields run from most to least
     * significant, so text order matches time order and ORDER BY on COL_SAVE_DATE sorts
     * chronologically; the short pattern is only for display.
     */
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    private final String dbName = "SwfViewer.db";
    /**
     * Raising this number makes onUpgrade run, which wipes all three tables.
     */
    private final int dbVersion = 3;
    private final String createTableSql =
            String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);", TB_LATEST_INFO, ID, COL_URI, COL_SAVE_DATE);
    // opening database
    private OpenHelper helper = null;
    private Context context = null;
    /**
     * Public so BookmarkTable and FolderHistory can query the same connection; it is null whenever
     * the database is closed.
     */
    public SQLiteDatabase db = null;

    private BookmarkTable bookmarks;
    private FolderHistory folderHistory;

    public AppDatabase(Context context) {
        this.context = context;
        bookmarks = new BookmarkTable(this);
        folderHistory = new FolderHistory(this);
    }

    /**
     * Adds a row only when the normalized path is not already stored; returns false when closed,
     * on a duplicate, or when insert reports -1.
     */
    private boolean insertLatest(Uri uri, String saveDate) {
        if (!isOpen())
            return false;
        if (findRowIdIn(TB_LATEST_INFO, normalizePath(uri.getPath())) >= 0)
            return false;

        ContentValues values = new ContentValues();
        values.put(COL_URI, normalizePath(uri.getPath()));
        values.put(COL_SAVE_DATE, saveDate);

        long ret = db.insert(TB_LATEST_INFO, null, values);

        return ret >= 0;
    }

    public void close() {
        if (!isOpen())
            return;
        helper.close();
        helper = null;
        db.close();
        db = null;
    }

    public void clearAll() {
        if (!isOpen())
            return;

        db.delete(TB_LATEST_INFO, null, null);
    }

    /**
     * Returns true whenever the database is open, even when no row matched the id.
     */
    public boolean deleteById(String rowId) {
        if (!isOpen())
            return false;

        db.delete(TB_LATEST_INFO, ID + "=?", new String[] { String.valueOf(rowId) });

        return true;
    }

    /**
     * trim latest to 100
     */
    public void trimLatest() {
        if (!isOpen())
            return;

        int count = 0;
        String sql;
        sql = String.format("SELECT count(*) FROM %s ", TB_LATEST_INFO);
        Cursor c = db.rawQuery(sql, null);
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
        final int MAX_COUNT = 100;
        // Deletes the count - 100 rows with the oldest save dates: 130 rows removes the 30 oldest
        // and leaves 100, while 100 or fewer leaves the table unchanged.
        if (count > MAX_COUNT) {
            try {
                sql = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s  ORDER BY %s asc limit %d)", TB_LATEST_INFO, ID, ID, TB_LATEST_INFO, COL_SAVE_DATE, count - MAX_COUNT);
                db.execSQL(sql);
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    public boolean containsUri(Uri uri) {
        if (!isOpen())
            return false;

        return findRowIdIn(TB_LATEST_INFO, normalizePath(uri.getPath())) >= 0;
    }

    /**
     * Returns at most unit rows after skipping offset rows, newest first; rows whose file is
     * missing or whose date fails to parse are dropped, so a page can be shorter than unit even
     * when more rows follow.
     */
    public Vector getLatest(int offset, int unit) {
        Vector<FileItem> vt = new Vector<FileItem>();
        if (!isOpen())
            return vt;

        // Trimming first means offsets count only over the newest 100 entries.
        trimLatest(); // 최대 개수 유지

        // SELECT * FROM TB_LATEST_INFO ORDER BY COL_SAVE_DATE desc limit ? offset ?
        String sql = String.format("SELECT * FROM %s ORDER BY %s desc limit ? offset ? ", TB_LATEST_INFO, COL_SAVE_DATE);
        String[] args = new String[2];
        args[0] = String.valueOf(unit);
        args[1] = String.valueOf(offset);
        Cursor c = db.rawQuery(sql, args);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String path = c.getString(c.getColumnIndex(COL_URI));
                    String date = c.getString(c.getColumnIndex(COL_SAVE_DATE));
                    String rowId = c.getString(c.getColumnIndex(ID));

                    // A failure on one row is logged and skips only that row, because the item is
                    // added after every step has succeeded.
                    try {
                        File f = new File(path);
                        if (f.exists()) {
                            FileItem item = new FileItem();
                            item.name = f.getName();
                            item.path = f.getAbsolutePath();
                            item.id = rowId;

                            String lower = item.name.toLowerCase();

                            // The extension is the lowercased text after the last dot: "Clip.SWF"
                            // gives lastPos 4 and ext "swf"; "notes." has its dot at the last
                            // index, so it gets media type 0, as does a name with no dot.
                            int lastPos = lower.lastIndexOf('.');
                            if (lastPos >= 0 && lastPos < lower.length() - 1) {
                                String ext = lower.substring(lastPos + 1);
                                item.mediaType = FileUtil.getMediaTypeFromExtension(ext, lower);
                            } else {
                                item.mediaType = 0;
                            }

                            // Turns the stored full timestamp into the short month, day, hour and
                            // minute form shown to the user.
                            Date dt = fullDateFormat.parse(date);
                            item.modifiedText = shortDateFormat.format(dt);
                            item.selected = true;
                            vt.add(item);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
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
     * Reports open only when the helper and the connection both exist and the connection says it
     * is open; close() nulls both, so this then reads false.
     */
    public boolean isOpen() {
        if (helper == null || db == null || !db.isOpen()) {
            return false;
        }
        return true;
    }

    /**
     * Returns this on success or when already open, and null if context is missing or the database
     * cannot be opened; on failure helper and db are reset so isOpen stays false.
     */
    public AppDatabase open() {
        if (context == null) {
            return null;
        }
        try {
            if (!isOpen()) {
                helper = new OpenHelper(context);
                db = helper.getWritableDatabase();
                if (db == null) {
                    helper = null;
                    db = null;
                    return null;
                }
                if (!db.isOpen()) {
                    helper = null;
                    db = null;
                    return null;
                }
            }
        } catch (SQLException e) {
            helper = null;
            db = null;
            return null;
        }
        return this;
    }

    /**
     * Stamps the path with the current time: a new path is inserted and a known path has its
     * COL_SAVE_DATE updated, which moves it to the top of getLatest.
     */
    public boolean touchUri(Uri uri) {
        if (!isOpen())
            return false;

        String dateValue = fullDateFormat.format(new Date());
        if (!containsUri(uri)) {
            return insertLatest(uri, dateValue);
        } else {
            ContentValues values = new ContentValues();
            values.put(COL_SAVE_DATE, dateValue);
            String selection = String.format("%s = ?", COL_URI);
            String[] selectionArgs = new String[1];
            // normalizePath returns its argument unchanged, so the raw path here matches what
            // insertLatest stored.
            selectionArgs[0] = uri.getPath();
            long ret = db.update(TB_LATEST_INFO, values, selection, selectionArgs);
            return ret > 0;
        }
    }

    /**
     * Returns the path as given; insert and lookup both call it before touching COL_URI.
     */
    public String normalizePath(String path) {
        return path;
    }

    /**
     * Queries any table by its COL_URI column and returns the _id of the first match, or -1 when
     * closed or when nothing matches; the named table must have both columns.
     */
    public int findRowIdIn(String tbName, String path) {
        if (!isOpen())
            return -1;

        int rowId = -1;
        String selection = String.format("%s = ?", COL_URI);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = path;
        Cursor c = db.query(true, tbName, new String[] { ID, COL_URI }, selection, selectionArgs, null, null, null, null);

        if (c.moveToFirst()) {
            rowId = c.getInt(c.getColumnIndex(ID));
        }
        c.close();

        return rowId;
    }

    public boolean existsIn(String tbName, String path) {
        int rowId = findRowIdIn(tbName, path);
        return rowId > -1;
    }

    public BookmarkTable getBookmarks() {
        return bookmarks;
    }

    public FolderHistory getFolderHistory() {
        return folderHistory;
    }
}
