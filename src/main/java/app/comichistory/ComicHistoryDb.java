package app.comichistory;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


/**
 * The comic viewer's history database (ComicDao's table: last opened place of each file). Owns one helper and one writable
 * connection; isOpen is true only while both are set and the connection is still open.
 */
public class ComicHistoryDb {

    private final String dbName = "ComicHistory.db";
    private final int version = 1;

    public static final String TB_COMIC_HISTORY = "TB_COMIC_HISTORY";
    public static final String COL_ID = "_id";
    public static final String COL_PATH = "COL_PATH";
    public static final String COL_DATE = "COL_DATE";
    public static final String COL_EXTRA = "COL_EXTRA";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TB_COMIC_HISTORY + " (" + COL_ID
            + " integer not null primary key autoincrement, " + COL_PATH + " TEXT, " + COL_DATE + " INTEGER, "
            + COL_EXTRA + " TEXT)";

    private Context context = null;
    private DbHelper helper = null;
    private SQLiteDatabase database = null;

    public ComicHistoryDb(Context context) {
        this.context = context;
    }

    public void close() {
        if (!isOpen())
            return;
        helper.close();
        helper = null;
        database.close();
        database = null;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        return helper != null && database != null && database.isOpen();
    }

    /**
     * Returns this, or null on failure with both fields reset.
     */
    public ComicHistoryDb open() {
        if (context == null) {
            return null;
        }
        try {
            if (!isOpen()) {
                helper = new DbHelper(context);
                database = helper.getWritableDatabase();
                if (database == null || !database.isOpen()) {
                    helper = null;
                    database = null;
                    return null;
                }
            }
        } catch (SQLException e) {
            helper = null;
            database = null;
            return null;
        }
        return this;
    }

    private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TB_COMIC_HISTORY);
            onCreate(db);
        }
    }
}
