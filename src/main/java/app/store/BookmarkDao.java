package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.LogUtil;

/**
 * This class manages access to the bookmark database table, providing comprehensive
 * CRUD operations (Create, Read, Update, Delete). It handles database operations for
 * text file bookmarks, including adding, updating, deleting, and querying bookmarks,
 * along with bookmark counting and capacity management.
 * 
 * The class follows the Data Access Object (DAO) pattern to separate database logic
 * from the application's business logic. trimBookmarks keeps at most 1000 bookmarks
 * by removing the oldest entries.
 */
public class BookmarkDao {
	private DatabaseManager manager;	// Database manager instance for database connections
	private SQLiteDatabase db;			// SQLite database instance for operations

	/**
	 * SQL statement for creating the bookmark table
	 * Creates the table with the following columns:
	 * - _id: Primary key with autoincrement
	 * - COL_FILEPATH: File path of the bookmarked file
	 * - COL_COMMENT: User-added comment for the bookmark
	 * - COL_LINENUM: Line number in the file
	 * - COL_DISTANCE_FROMTOP: Scroll position from top
	 * - COL_ETC: Additional metadata field
	 */
	public static final String CREATE_BOOKMARK_TABLE = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT);", DatabaseManager.TABLE_BOOKMARK_NAME, DatabaseManager.COL_ID, DatabaseManager.COL_FILEPATH, DatabaseManager.COL_COMMENT,
			DatabaseManager.COL_LINENUM, DatabaseManager.COL_DISTANCE_FROMTOP, DatabaseManager.COL_ETC);

	/**
	 * Constructor for BookmarkDao
	 * Initializes the DAO with a database manager instance
	 *
	 * @param manager DatabaseManager instance for database operations
	 */
	public BookmarkDao(DatabaseManager manager) {
		this.manager = manager;
		// The handle is read from the manager once, here, and every method in this class uses it.
		// Build this DAO only after manager.open() has succeeded, because isReady checks the
		// manager's current database and not this copy.
		db = this.manager.getDatabase();
	}

	/**
	 * Adds a new bookmark to the database
	 * Inserts the provided bookmark information into the bookmark table
	 * 
	 * @param data Bookmark object containing the information to be stored
	 * @return true if the bookmark was successfully added, false otherwise
	 */
	public boolean addBookmark(Bookmark data) {
		if (!manager.isReady())
			return false;

		ContentValues cv = new ContentValues();
		cv.put(DatabaseManager.COL_FILEPATH, data.filePath);
		cv.put(DatabaseManager.COL_COMMENT, data.comment);
		cv.put(DatabaseManager.COL_LINENUM, data.lineNum);
		cv.put(DatabaseManager.COL_DISTANCE_FROMTOP, data.distanceFromTop);
		cv.put(DatabaseManager.COL_ETC, data.etc);

		long res = db.insert(DatabaseManager.TABLE_BOOKMARK_NAME, null, cv);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so any id of zero or more
		// counts as success.
		return (res >= 0) ? true : false;
	}

	/**
	 * Updates an existing bookmark in the database
	 * Modifies the bookmark information based on the provided Bookmark object
	 * 
	 * @param data Bookmark object containing updated information
	 * @return true if the bookmark was successfully updated, false otherwise
	 */
	public boolean updateBookmark(Bookmark data) {
		if (!manager.isReady())
			return false;

		String where = DatabaseManager.COL_ID + " = ?";
		String[] whereArgs = { String.valueOf(data.bookmarkId) };

		ContentValues cv = new ContentValues();
		cv.put(DatabaseManager.COL_FILEPATH, data.filePath);
		cv.put(DatabaseManager.COL_COMMENT, data.comment);
		cv.put(DatabaseManager.COL_LINENUM, data.lineNum);
		cv.put(DatabaseManager.COL_DISTANCE_FROMTOP, data.distanceFromTop);
		cv.put(DatabaseManager.COL_ETC, data.etc);

		long res = db.update(DatabaseManager.TABLE_BOOKMARK_NAME, cv, where, whereArgs);
		// update returns the number of rows changed, so an id that matches no row gives false.
		return (res > 0) ? true : false;
	}

	/**
	 * Deletes a bookmark from the database by its ID
	 * 
	 * @param bookmarkId The ID of the bookmark to delete
	 * @return true if the database was ready and the delete was issued, false otherwise
	 */
	public boolean deleteBookmark(int bookmarkId) {
		if (!manager.isReady())
			return false;
		// Returns true whether or not a row with this id existed.
		db.delete(DatabaseManager.TABLE_BOOKMARK_NAME, DatabaseManager.COL_ID + "=" + bookmarkId, null);
		return true;
	}

	/**
	 * Maintains the bookmark count at 1000 entries or less
	 * Removes the oldest bookmarks if the count exceeds 1000
	 */
	public void trimBookmarks() {
		if (!manager.isReady())
			return;

		// If the count query fails or returns no row, totalCount stays 0 and no trim happens.
		int totalCount = 0;
		String query = String.format("SELECT count(*) FROM %s ", DatabaseManager.TABLE_BOOKMARK_NAME);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					totalCount = cursor.getInt(0);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
		// Example: with 1005 rows the subquery selects the 5 smallest _id values, leaving 1000.
		// Because _id is autoincrement, the smallest ids are the earliest inserted rows.
		if (totalCount > 1000) {
			int trimCount = 1000;
			try {
				String subQuery = String.format("SELECT %s FROM %s ORDER BY %s asc limit %d", DatabaseManager.COL_ID, DatabaseManager.TABLE_BOOKMARK_NAME, DatabaseManager.COL_ID, (totalCount - trimCount));
				// The select and the delete run as a single statement.
				String delQuery = String.format("DELETE FROM %s WHERE %s in (%s)", DatabaseManager.TABLE_BOOKMARK_NAME, DatabaseManager.COL_ID, subQuery);
				db.execSQL(delQuery);
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Retrieves all bookmarks
	 * 
	 * @param maxCount Not used
	 * @param offset Not used
	 * @return Vector of Bookmark objects
	 */
	public Vector getBookmarks(int maxCount, int offset) {
		Vector res = new Vector();
		if (!manager.isReady())
			return res;

		// No ORDER BY, so callers must not rely on the order of the rows.
		String query = String.format("SELECT * FROM %s", DatabaseManager.TABLE_BOOKMARK_NAME);
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			try {
				int idxBookmarkId = cursor.getColumnIndex(DatabaseManager.COL_ID);
				int idxFilePath = cursor.getColumnIndex(DatabaseManager.COL_FILEPATH);
				int idxComment = cursor.getColumnIndex(DatabaseManager.COL_COMMENT);
				int idxLineNum = cursor.getColumnIndex(DatabaseManager.COL_LINENUM);
				int idxDistanceFromTop = cursor.getColumnIndex(DatabaseManager.COL_DISTANCE_FROMTOP);
				int idxEtc = cursor.getColumnIndex(DatabaseManager.COL_ETC);
				// Return early if any column is missing. The finally block still closes the
				// cursor.
				if (idxBookmarkId == -1 || idxFilePath == -1 || idxComment == -1 ||
					idxLineNum == -1 || idxDistanceFromTop == -1 || idxEtc == -1) {
					LogUtil.e("TvBookMarkDao", "Required columns not found in cursor");
					return res;
				}
				while (cursor.moveToNext()) {
					int bookmarkId = cursor.getInt(idxBookmarkId);
					String filePath = cursor.getString(idxFilePath);
					String comment = cursor.getString(idxComment);
					int lineNum = cursor.getInt(idxLineNum);
					int distanceFromTop = cursor.getInt(idxDistanceFromTop);
					String etc = cursor.getString(idxEtc);
					Bookmark data = new Bookmark(bookmarkId, filePath, comment, lineNum, distanceFromTop, etc);
					res.add(data);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Retrieves a vector of bookmarks for a specific file
	 * Excludes bookmarks with line number -1
	 * 
	 * @param filePath File path to filter bookmarks by
	 * @return Vector of Bookmark objects for the specified file
	 */
	public Vector getBookmarksForFile(String filePath) {
		Vector res = new Vector();
		if (!manager.isReady())
			return res;
		
		// A lineNum of -1 marks an entry for the file as a whole rather than a line. Those rows
		// are left out here, and findBookmark looks them up instead.
		String[] args = { filePath, String.valueOf(-1) };
		String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s != ?",
				DatabaseManager.TABLE_BOOKMARK_NAME, DatabaseManager.COL_FILEPATH, DatabaseManager.COL_LINENUM);
		
		Cursor cursor = db.rawQuery(query, args);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Column indexes are looked up again for every row. If an exception occurs
					// partway through, the catch only logs it, so the rows already added are still
					// returned.
					int bookmarkId = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_ID));
					String filePathData = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_FILEPATH));
					String comment = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_COMMENT));
					int lineNum = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_LINENUM));
					int distanceFromTop = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_DISTANCE_FROMTOP));
					String etc = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_ETC));
					Bookmark data = new Bookmark(bookmarkId, filePathData, comment, lineNum, distanceFromTop, etc);
					res.add(data);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
		return res;
	}
	
	/**
	 * Finds a specific bookmark by file path
	 * Searches for a bookmark with the specified file path and line number -1
	 * 
	 * @param filePath File path to search for
	 * @return Bookmark object if found, null otherwise
	 */
	public Bookmark findBookmark(String filePath) {
		Bookmark res = null;
		if (!manager.isReady())
			return res;

		String[] args = { filePath, String.valueOf(-1) };
		// Matches only the whole-file entry (lineNum -1) for this path.
		String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?", DatabaseManager.TABLE_BOOKMARK_NAME,
				DatabaseManager.COL_FILEPATH, DatabaseManager.COL_LINENUM);

		Cursor cursor = db.rawQuery(query, args);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int bookmarkId = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_ID));
					String filePathData = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_FILEPATH));
					String comment = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_COMMENT));
					int lineNum = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_LINENUM));
					int distanceFromTop = cursor.getInt(cursor.getColumnIndex(DatabaseManager.COL_DISTANCE_FROMTOP));
					String etc = cursor.getString(cursor.getColumnIndex(DatabaseManager.COL_ETC));
					res = new Bookmark(bookmarkId, filePathData, comment, lineNum, distanceFromTop, etc);
					// Only the first matching row is kept. With no ORDER BY, which row that is
					// when several match is not fixed.
					break;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				cursor.close();
			}
		}
		return res;
	}
}
