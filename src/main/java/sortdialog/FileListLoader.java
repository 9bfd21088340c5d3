package sortdialog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the per-folder sort settings in the LineChunkWriter store, one row per path.
 */
public class FileListLoader {

    public static final String TB_FOLDER_SORT = "TB_FOLDER_SORT";
    public static final String COL_PATH = "COL_PATH";
    public static final String COL_SORT_TYPE = "COL_SORT_TYPE";
    public static final String COL_ASCENDING = "COL_ASCENDING";
    public static final String COL_SEPARATE = "COL_SEPARATE";
    public static final String COL_FOLDER_UP = "COL_FOLDER_UP";
    public static final String COL_NATURAL_SORT = "COL_NATURAL_SORT";
    public static final String COL_FOLDER_SORT_OPT = "COL_FOLDER_SORT_OPT";
    public static final String COL_FOLDER_NAME_ASC = "COL_FOLDER_NAME_ASC";
    public static final String COL_FOLDER_NATURAL_SORT = "COL_FOLDER_NATURAL_SORT";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TB_FOLDER_SORT + " (_id integer not null primary key autoincrement, "
            + COL_PATH + " TEXT UNIQUE, " + COL_SORT_TYPE + " INTEGER, " + COL_ASCENDING + " INTEGER, " + COL_SEPARATE + " INTEGER, "
            + COL_FOLDER_UP + " INTEGER, " + COL_NATURAL_SORT + " INTEGER, " + COL_FOLDER_SORT_OPT + " INTEGER, "
            + COL_FOLDER_NAME_ASC + " INTEGER, " + COL_FOLDER_NATURAL_SORT + " INTEGER)";

    private final LineChunkWriter store;

    /**
     * Throws when the store is missing or closed, so the callers keep no loader.
     */
    public FileListLoader(LineChunkWriter store) {
        if (store == null || !store.isOpen()) {
            throw new IllegalStateException("sort settings store is not open");
        }
        this.store = store;
    }

    private SQLiteDatabase db() {
        return store.getDatabase();
    }

    /** Number of folders that have their own sort settings. */
    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(db(), TB_FOLDER_SORT);
    }

    /** The saved settings of the folder, or null when it has none. */
    public FolderInfo findByPath(String path) {
        if (path == null) {
            return null;
        }
        Cursor c = db().query(TB_FOLDER_SORT, null, COL_PATH + " = ?", new String[]{path}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            FolderInfo fi = new FolderInfo();
            fi.path = c.getString(c.getColumnIndexOrThrow(COL_PATH));
            fi.sortType = c.getInt(c.getColumnIndexOrThrow(COL_SORT_TYPE));
            fi.ascending = c.getInt(c.getColumnIndexOrThrow(COL_ASCENDING)) == 1;
            fi.separate = c.getInt(c.getColumnIndexOrThrow(COL_SEPARATE)) == 1;
            fi.folderUp = c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_UP)) == 1;
            fi.naturalSort = c.getInt(c.getColumnIndexOrThrow(COL_NATURAL_SORT)) == 1;
            fi.folderSortOpt = c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_SORT_OPT)) == 1;
            fi.folderNameAscending = c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_NAME_ASC)) == 1;
            fi.folderNaturalSort = c.getInt(c.getColumnIndexOrThrow(COL_FOLDER_NATURAL_SORT)) == 1;
            return fi;
        } finally {
            c.close();
        }
    }

    public FolderInfo getSettings(String path) {
        return findByPath(path);
    }

    /** Saves the folder's settings, replacing what was saved for the same path. */
    public boolean saveSettings(FolderInfo fi) {
        ContentValues cv = new ContentValues();
        cv.put(COL_PATH, fi.path);
        cv.put(COL_SORT_TYPE, fi.sortType);
        cv.put(COL_ASCENDING, fi.ascending ? 1 : 0);
        cv.put(COL_SEPARATE, fi.separate ? 1 : 0);
        cv.put(COL_FOLDER_UP, fi.folderUp ? 1 : 0);
        cv.put(COL_NATURAL_SORT, fi.naturalSort ? 1 : 0);
        cv.put(COL_FOLDER_SORT_OPT, fi.folderSortOpt ? 1 : 0);
        cv.put(COL_FOLDER_NAME_ASC, fi.folderNameAscending ? 1 : 0);
        cv.put(COL_FOLDER_NATURAL_SORT, fi.folderNaturalSort ? 1 : 0);
        return db().insertWithOnConflict(TB_FOLDER_SORT, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Removes the folder's own settings, so the global sort applies again. */
    public boolean removeSettings(String path) {
        return db().delete(TB_FOLDER_SORT, COL_PATH + " = ?", new String[]{path}) > 0;
    }
}
