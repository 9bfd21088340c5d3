/*
 * Opens and closes the writable SQLite file that holds favorites; the table is created from
 * FavoriteDao.createTableQuery the first time the file is made. open() must succeed before a
 * FavoriteDao is built, and isOpen() is the check every DAO call makes.
 */
package favorite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteDatabase {
    
    private final String dbName = "Favoriate.db";
    private final int version = 1;
    
    private Context context = null;
    private FavoriteDbHelper helper = null;
    private SQLiteDatabase database = null;
    
    public FavoriteDatabase(Context context){
        this.context = context;
    }
    
    public void close(){
        if (!isOpen()) 
            return;
        
        helper.close();
        helper = null;
        
        database.close();
        database = null;
    }
    
    
    public SQLiteDatabase getDatabase(){
        return database;
    }
    
    /**
     * Open means both the helper and the handle exist and SQLite still reports the handle open; a
     * handle closed elsewhere counts as closed.
     */
    public boolean isOpen(){
        if (helper != null && database != null && database.isOpen()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns this on success, or when already open, without making a second helper. It returns
     * null for a null context or when SQLite throws, and leaves both fields null so that isOpen()
     * stays false.
     */
    public FavoriteDatabase open(){
        if (context == null) {
            return null;
        }
        try {
            if (!isOpen()) {
                helper = new FavoriteDbHelper(context);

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
            helper = null;
            database = null;
            return null;
        }
        return this;
    }
    
    private class FavoriteDbHelper extends SQLiteOpenHelper {
        
        public FavoriteDbHelper(Context context) {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FavoriteDao.createTableQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, so stored favorites are
            // lost.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", FavoriteDao.TABLE_NAME));
            onCreate(db);
        }
    }
    
}
