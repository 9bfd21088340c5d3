package bookmark;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.AppDatabase;
import favorite.FavoriteItem;

import java.util.Vector;

import org.test.flashtest.util.LogUtil;

/**
 * Bookmarked folders (TB_BOOKMARK_INFO), one row per path, stored through the shared AppDatabase
 * connection. Its COL_URI column lets AppDatabase.findRowIdIn/existsIn look paths up in it.
 */
public class BookmarkTable {
    public static final String TB_BOOKMARK_INFO = "TB_BOOKMARK_INFO";
    private static final String COL_URI = "COL_URI";
    private static final String COL_TITLE = "COL_TITLE";
    private static final String COL_SAVE_DATE = "COL_SAVE_DATE";

    public static final String createSql = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER);", TB_BOOKMARK_INFO, AppDatabase.ID, COL_URI, COL_TITLE, COL_SAVE_DATE);

    private final AppDatabase manager;

    public BookmarkTable(AppDatabase manager) {
        this.manager = manager;
    }

    /**
     * Returns false when the path is already bookmarked or the insert fails.
     */
    public boolean addBookmark(String path, String title) {
        if (!manager.isOpen() || manager.existsIn(TB_BOOKMARK_INFO, path))
            return false;
        ContentValues values = new ContentValues();
        values.put(COL_URI, path);
        values.put(COL_TITLE, title);
        values.put(COL_SAVE_DATE, System.currentTimeMillis());
        return manager.db.insert(TB_BOOKMARK_INFO, null, values) >= 0;
    }

    public boolean deleteBookmark(String path) {
        if (!manager.isOpen())
            return false;
        return manager.db.delete(TB_BOOKMARK_INFO, COL_URI + " = ?", new String[] { path }) > 0;
    }

    public int getCount() {
        if (!manager.isOpen())
            return 0;
        Cursor c = manager.db.rawQuery("SELECT count(*) FROM " + TB_BOOKMARK_INFO, null);
        try {
            if (c != null && c.moveToFirst())
                return c.getInt(0);
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (c != null)
                c.close();
        }
        return 0;
    }

    /**
     * The bookmarked folders as favorite.FavoriteItem (id, title, path), newest first; maxCount 0
     * returns them all.
     */
    public Vector getBookmarks(int maxCount, int offset) {
        Vector res = new Vector();
        if (!manager.isOpen())
            return res;
        String limit = maxCount > 0 ? offset + "," + maxCount : null;
        Cursor c = manager.db.query(TB_BOOKMARK_INFO, new String[] { AppDatabase.ID, COL_URI, COL_TITLE }, null, null, null, null, COL_SAVE_DATE + " DESC", limit);
        try {
            while (c != null && c.moveToNext())
                res.add(new FavoriteItem(c.getInt(0), c.getString(2), c.getString(1)));
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (c != null)
                c.close();
        }
        return res;
    }
}
