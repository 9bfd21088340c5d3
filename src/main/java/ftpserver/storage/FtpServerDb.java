/*
 * Stores FTP server settings as rows of one SQLite table and maps them to and from FtpSettings
 * objects. A DatabaseManager supplies the database, and every public method first checks that the
 * manager is present and open, returning false or an empty list otherwise. Rows are keyed by the
 * autoincrement _id, which FtpSettings carries as its index. save inserts a row and writes the new
 * id back, update rewrites an existing row, and each hands over to the other when the row's
 * presence does not match what it expects.
 */
package ftpserver.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ftp.command.FtpSettings;

import java.util.Vector;

import ftp.DatabaseManager;
import org.test.flashtest.util.LogUtil;

public class FtpServerDb {
	public static final String TB_FTP_SERVER_INFO = "TB_FTP_SERVER_INFO";
	public static final String COL_ADDR = "COL_ADDR";
	public static final String COL_PORT = "COL_PORT";
	public static final String COL_NAME = "COL_NAME";
	public static final String COL_PASSWORD = "COL_PASSWORD";
	public static final String COL_PATH = "COL_PATH";
	public static final String COL_ENCODING = "COL_ENCODING";
	public static final String COL_CONNECTMODE = "COL_CONNECTMODE";
	public static final String COL_SENDMODE = "COL_SENDMODE";
	public static final String COL_ANONYMOUS = "COL_ANONYMOUS";
	
	/**
	 * The _id column comes first and is autoincremented, and its values become the FtpSettings
	 * indexes; the boolean setting is stored as an INTEGER 0 or 1.
	 */
	public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER ) ;",
																TB_FTP_SERVER_INFO,
																"_id",
																COL_ADDR, COL_PORT, COL_NAME, COL_PASSWORD, COL_PATH, COL_ENCODING, COL_CONNECTMODE, COL_SENDMODE, COL_ANONYMOUS
																);

	DatabaseManager manager;
	
	SQLiteDatabase database;
	
	/**
	 * The database handle is taken only when a manager is given; with a null manager it stays
	 * null, and the manager checks in every method keep it from being used.
	 */
	public FtpServerDb(DatabaseManager manager) {
		this.manager = manager;
		if(this.manager != null) {
			database = this.manager.getDatabase();
		}
	}
	
	/**
	 * Deletes by the settings' index and returns true whenever the manager is open, even if no row
	 * matched.
	 */
	public boolean delete(FtpSettings selected) {
		if(manager == null || !manager.isOpen()) return false;
		database.delete(TB_FTP_SERVER_INFO, "_id=" + selected.getIndex(), null);
		return true;
	}
	
	/**
	 * Looks up the given id in the table named by tArtist; any query failure is logged and
	 * reported as false, and the cursor is always closed.
	 */
	public boolean exists(String tArtist, int artistId) {
		if(manager == null || !manager.isOpen()) return false;
		Cursor cursor = null;
		try {
			cursor = database.query(true,
								
								tArtist,
								new String[] { "_id" },
								"_id = ?",
								new String[] { String.valueOf(artistId) },
								null, null, null,null);
			int length = cursor.getCount();
			return length > 0 ? true : false;
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Reads every row in ascending _id order; a row whose FtpSettings construction throws is
	 * logged and skipped, so the list can be shorter than the table.
	 */
	public Vector getAll() {
		Vector<FtpSettings> list = new Vector<FtpSettings>();
		if(manager == null || !manager.isOpen()) return list;
		String sql = String.format("SELECT * FROM %s ORDER BY %s asc ",
				TB_FTP_SERVER_INFO,
				"_id");
			
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int index = cursor.getInt(cursor.getColumnIndex("_id"));
					String host = cursor.getString(cursor.getColumnIndex(COL_ADDR));
					int port = cursor.getInt(cursor.getColumnIndex(COL_PORT));
					String id = cursor.getString(cursor.getColumnIndex(COL_NAME));
					String password = cursor.getString(cursor.getColumnIndex(COL_PASSWORD));
					String path = cursor.getString(cursor.getColumnIndex(COL_PATH));					
					String encoding = cursor.getString(cursor.getColumnIndex(COL_ENCODING));
					int connectMode = cursor.getInt(cursor.getColumnIndex(COL_CONNECTMODE));
					int sendMode = cursor.getInt(cursor.getColumnIndex(COL_SENDMODE));					
					// Any non-zero stored value reads back as true.
					boolean anonymous = cursor.getInt(cursor.getColumnIndex(COL_ANONYMOUS)) != 0;
					
					try {
						FtpSettings l = new FtpSettings(index, host, port, id, password, path, encoding, connectMode, sendMode, anonymous);
						list.add(l);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Hands over to update when a row with the settings' index already exists; otherwise it
	 * inserts and, on success, stores the generated row id back into settings so later saves
	 * update that row.
	 */
	public boolean save(FtpSettings settings) {
		if(manager == null || !manager.isOpen()) return false;
		boolean ret = true;
		if(exists(TB_FTP_SERVER_INFO, settings.getIndex())) {
			ret = update(settings);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(COL_ADDR, settings.getHost());
			cv.put(COL_PORT, settings.getPort());
			cv.put(COL_NAME, settings.getUsername());
			cv.put(COL_PASSWORD, settings.getPassword());
			cv.put(COL_PATH, settings.getRemoteDir());
			cv.put(COL_ENCODING, settings.getEncoding());
			cv.put(COL_CONNECTMODE, settings.getMode());
			cv.put(COL_SENDMODE, settings.getLimit());
			// The anonymous column is filled from isSecure(), as 1 or 0.
			cv.put(COL_ANONYMOUS, settings.isSecure() ? 1 : 0);
			long newRowId =  database.insert(TB_FTP_SERVER_INFO, null, cv);
			// insert reports failure as -1, which becomes false here and leaves the settings'
			// index unchanged.
			if(newRowId < 0) {
				ret = false;
			} else {
				settings.setIndex((int)newRowId);
			}
		}
		return ret;
	}
	
	/**
	 * Hands over to save when no row has the index; save only calls update back after exists has
	 * found the row, so the pair does not loop while the row's presence stays the same.
	 */
	public boolean update(FtpSettings settings) {
		if(manager == null || !manager.isOpen()) return false;
		boolean ret = true;
		if(!exists(TB_FTP_SERVER_INFO, settings.getIndex())) {
			ret = save(settings);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(COL_ADDR, settings.getHost());
			cv.put(COL_PORT, settings.getPort());
			cv.put(COL_NAME, settings.getUsername());
			cv.put(COL_PASSWORD, settings.getPassword());
			cv.put(COL_PATH, settings.getRemoteDir());
			cv.put(COL_ENCODING, settings.getEncoding());
			cv.put(COL_CONNECTMODE, settings.getMode());
			cv.put(COL_SENDMODE, settings.getLimit());
			cv.put(COL_ANONYMOUS, settings.isSecure() ? 1 : 0);
			long affected = database.update(TB_FTP_SERVER_INFO, cv, "_id = ?", new String[] { String.valueOf(settings.getIndex()) });
			// True only if at least one row with that _id was rewritten.
			ret = affected > 0;			
		}
		return ret;
	}
}
