package app.comichistory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * The comic viewer's history in ComicHistoryDb: one row a path, newest first. The table keeps the
 * path, the time and the extra JSON; the source type and size callers pass along are not stored.
 */
public class ComicDao {
    /** clear() keeps this many of the newest rows. */
    public static final int MAX_HISTORY = 50;

    private final ComicHistoryDb db;

    public ComicDao(ComicHistoryDb db) {
        this.db = db;
    }

    private SQLiteDatabase database() {
        ComicHistoryDb opened = db.open();
        if (opened == null) {
            throw new IllegalStateException("comic history database cannot be opened");
        }
        return opened.getDatabase();
    }

    private static Vector<ComicEntry> read(Cursor c) {
        Vector<ComicEntry> result = new Vector<ComicEntry>();
        try {
            while (c.moveToNext()) {
                result.add(new ComicEntry(c.getInt(0), c.getString(1), c.getLong(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static final String[] COLUMNS = {ComicHistoryDb.COL_ID, ComicHistoryDb.COL_PATH, ComicHistoryDb.COL_DATE,
            ComicHistoryDb.COL_EXTRA};
    private static final String NEWEST_FIRST = ComicHistoryDb.COL_DATE + " DESC";

    /** Every row, newest first. */
    public Vector<ComicEntry> getRecent() {
        return read(database().query(ComicHistoryDb.TB_COMIC_HISTORY, COLUMNS, null, null, null, null, NEWEST_FIRST));
    }

    /** count rows from the start-th newest. */
    public Vector<ComicEntry> queryRange(int start, int count) {
        return read(database().query(ComicHistoryDb.TB_COMIC_HISTORY, COLUMNS, null, null, null, null, NEWEST_FIRST,
                start + "," + count));
    }

    public ComicEntry findByPath(String path) {
        Vector<ComicEntry> found = read(database().query(ComicHistoryDb.TB_COMIC_HISTORY, COLUMNS,
                ComicHistoryDb.COL_PATH + "=?", new String[]{path}, null, null, NEWEST_FIRST, "1"));
        return found.isEmpty() ? null : found.get(0);
    }

    public Integer findIdByPath(String path) {
        ComicEntry entry = findByPath(path);
        return entry == null ? null : entry.id;
    }

    private static ContentValues values(String path, long date, String extra) {
        ContentValues values = new ContentValues();
        values.put(ComicHistoryDb.COL_PATH, path);
        values.put(ComicHistoryDb.COL_DATE, date);
        values.put(ComicHistoryDb.COL_EXTRA, extra);
        return values;
    }

    public long insert(int sourceType, String path, long date, long size, String extra) {
        return database().insert(ComicHistoryDb.TB_COMIC_HISTORY, null, values(path, date, extra));
    }

    public boolean update(int id, int sourceType, String path, long date, long size, String extra) {
        return database().update(ComicHistoryDb.TB_COMIC_HISTORY, values(path, date, extra),
                ComicHistoryDb.COL_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteById(int id) {
        return database().delete(ComicHistoryDb.TB_COMIC_HISTORY, ComicHistoryDb.COL_ID + "=?",
                new String[]{String.valueOf(id)}) > 0;
    }

    /** Trims the history to the MAX_HISTORY newest rows. */
    public void clear() {
        Vector<ComicEntry> old = queryRange(MAX_HISTORY, Integer.MAX_VALUE - MAX_HISTORY);
        for (ComicEntry entry : old) {
            deleteById(entry.id);
        }
    }
}
