package sortdialog;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


/**
 * The file list's sort settings store: one row of sort options per folder (FileListLoader's table). Owns one helper and one writable
 * connection; isOpen is true only while both are set and the connection is still open.
 */
public class LineChunkWriter {

    private final String dbName = "FolderSort.db";
    private final int version = 1;

    private Context context = null;
    private DbHelper helper = null;
    private SQLiteDatabase database = null;

    public LineChunkWriter(Context context) {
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
    public LineChunkWriter open() {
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
            db.execSQL(FileListLoader.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + FileListLoader.TB_FOLDER_SORT);
            onCreate(db);
        }
    }
}
