/*
 * Keeps user-named folder bookmarks in one SQLite table and builds the list shown to the user.
 * loadFavorites puts up to two built-in entries first, photos with id -1 and music with id -2,
 * then appends every stored row. Each public method first checks FavoriteDatabase.isOpen() and
 * does nothing when it is closed; loadFavorites then returns only the built-ins. The
 * SQLiteDatabase handle is read once in the constructor, so build the DAO after
 * FavoriteDatabase.open() has succeeded, and make a new one after reopening.
 */
package favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import prefs.AppPrefs;

public class FavoriteDao {

    private FavoriteDatabase db = null;
    private SQLiteDatabase database = null;
    
    static final String TABLE_NAME = "TB_FAVORITE_INFO";
    private static final String COL_ID = "_id";
    private static final String COL_NAME = "COL_NAME";
    private static final String COL_FOLDER = "COL_FOLDER";
    
    /**
     * A null helper is allowed; the DAO then keeps a null handle, and every method takes its
     * closed-database path.
     */
    public FavoriteDao(FavoriteDatabase dBhelper){
        this.db = dBhelper;
        if (this.db != null) {
            database = db.getDatabase();
        }
    }
    
    /**
     * Returns true whenever the database is open, even when no row has that id; rows are matched
     * on _id only.
     */
    public boolean deleteFavorite(int id) {
        if (db == null || !db.isOpen())
            return false;

        database.delete(TABLE_NAME, new StringBuffer(COL_ID).append("=").append(id).toString(), null);

        return true;
    }
    
    public Vector getFavorites(int type, int extraCount) {
        return loadFavorites(type, extraCount, false);
    }
    
    /**
     * fordialog forces both built-in folders on; otherwise each one follows its preference, which
     * counts as on when unset.
     */
    public Vector loadFavorites(int type, int extraCount, boolean fordialog) {
        boolean use_picture = false;
        boolean use_music = false;
        if (fordialog) {
            use_picture = true;
            use_music = true;
        } else {
            use_picture = AppPrefs.getBooleanOr(ImageViewerApp.instance, "pref_fav_use_dcim", true);
            use_music = AppPrefs.getBooleanOr(ImageViewerApp.instance, "pref_fav_use_muisic", true);
        }
        
        Vector favorites = new Vector();
        if (use_picture) {
            String default_pic_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
            String pictureFolder = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_DCIM, default_pic_folder);
            FavoriteItem item = new FavoriteItem(-1, ImageViewerApp.getInstance()
                    .getString(R.string.photo), pictureFolder);
            favorites.add(item);
        }
        if (use_music) {
            String default_mus_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
            String musicFolder = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_MUSIC, default_mus_folder);
            FavoriteItem item = new FavoriteItem(-2, ImageViewerApp.getInstance()
                    .getString(R.string.search_type_music), musicFolder);
            favorites.add(item);
        }
        // The built-in entries are still returned when the database is closed, so callers get at
        // least those while either preference is on.
        if (db == null || !db.isOpen())
            return favorites;
        
        Cursor cr = null;

        String newQuery;
        
        // There is no ORDER BY, so stored rows come in whatever order SQLite returns them.
        newQuery = String.format("SELECT * FROM %s  ", TABLE_NAME);
        
        cr = database.rawQuery(newQuery, null);

        if (cr == null)
            return favorites;

        try {
            while (cr.moveToNext()) {
                int id = cr.getInt(cr.getColumnIndex(COL_ID));
                String folder = cr.getString(cr.getColumnIndex(COL_FOLDER));
                String name = cr.getString(cr.getColumnIndex(COL_NAME));
                
                FavoriteItem item = new FavoriteItem(id, name, folder);
                favorites.add(item);
            }
        } catch (Exception e) {
            // A failure while reading rows is logged, and the rows read so far are still returned;
            // the finally block closes the cursor either way.
            LogUtil.e(e);
        } finally {
            cr.close();
            cr = null;
        }
        
        return favorites;
    }
    
    public boolean addFavorite(String name, String folder) {
        if (db == null || !db.isOpen())
            return false;
        
        ContentValues cv = new ContentValues();
        cv.put(COL_NAME, name);
        cv.put(COL_FOLDER, folder);
        
        // insert returns -1 on failure, which becomes false; on success the new row gets the next
        // autoincrement _id.
        long ret = database.insert(TABLE_NAME, null, cv);
        
        if (ret < 0) {
            return false;
        }
        
        return true;
    }
    
    public boolean updateFavorite(int id, String name, String folder) {
        if (db == null || !db.isOpen())
            return false;
        
        ContentValues cv = new ContentValues();
        cv.put(COL_NAME, name);
        cv.put(COL_FOLDER, folder);
        
        int ret = 0;
        
        // update returns the number of changed rows, so an id with no row gives 0 and false.
        ret = database.update(TABLE_NAME, cv, "_id = ?", new String[]{String.valueOf(id)});
        
        if (ret <= 0) {
            return false;
        }
        return true;
    }
    
    /**
     * AUTOINCREMENT starts _id at 1 and only counts up, so stored ids never collide with the
     * negative ids of the built-in entries. FavoriteDbHelper.onCreate runs this statement on the
     * first open.
     */
    public static final String createTableQuery = String.format(
            "CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT);", TABLE_NAME, COL_ID,
            COL_NAME, COL_FOLDER);
}
