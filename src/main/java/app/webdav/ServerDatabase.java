/*
 * Opens and holds one writable SQLite connection to the server-info database through a private
 * SQLiteOpenHelper. The helper creates the server table on first use and drops and recreates it
 * when the version changes. Callers run open() first, then pass this object to ServerInfoDao,
 * which reads the connection through getDatabase(). close() releases both the helper and the
 * connection.
 */
package app.webdav;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 서버 정보를 저장하는 데이터베이스
 */
public class ServerDatabase {
    
    private DbOpenHelper helper = null;
    private SQLiteDatabase database = null;
    private Context context = null;

    private final String dbName = "WebDavClient.db";
    /**
     * Raising this number makes onUpgrade drop the server table, so stored rows are lost.
     */
    private final int dbVersion = 3;

    public ServerDatabase(Context ctx) {
        context = ctx;
    }
    
    public void close() {
        // Returns at once when already closed, so calling close twice does nothing.
        if (!isOpen()) return;
        
        helper.close();
        helper = null;
        database.close();
        database = null;
    }
    
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        // Open only when the helper and the connection both exist and SQLite still reports the
        // connection open.
        if (helper == null || database == null || !database.isOpen()) return false;
        return true;
    }

    public ServerDatabase open() {
        // Every failure returns null rather than this, so callers must null-check the result.
        if (context == null) return null;
        try {
            // An instance that is already open is reused and returned unchanged.
            if (!isOpen()) {
                helper = new DbOpenHelper(context);
                database = helper.getWritableDatabase();
                if (database == null) {
                    helper = null;
                    return null;
                }
                if (!database.isOpen()) {
                    helper = null;
                    database = null;
                    return null;
                }
            }
        } catch (SQLException e) {
            // Resetting both fields keeps isOpen false after a failed open.
            helper = null;
            database = null;
            return null;
        }
        return this;
    }

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ServerInfoDao.TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 서버 정보 테이블을 삭제하고 다시 만든다.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", ServerInfoDao.TABLE_NAME));
            // Reusing onCreate makes the rebuilt table match TABLE_SQL exactly.
            onCreate(db);
        }
    }

}
