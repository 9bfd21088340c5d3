package ftp;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ftpserver.storage.FtpServerDb;

/**
 * The FTP client's saved-server database (FtpServerDb's table). Owns one helper and one writable
 * connection; isOpen is true only while both are set and the connection is still open.
 */
public class DatabaseManager {

    private final String dbName = "FtpServer.db";
    private final int version = 1;

    private Context context = null;
    private DbHelper helper = null;
    private SQLiteDatabase database = null;

    public DatabaseManager(Context context) {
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
    public DatabaseManager open() {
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
            db.execSQL(FtpServerDb.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + FtpServerDb.TB_FTP_SERVER_INFO);
            onCreate(db);
        }
    }
}
