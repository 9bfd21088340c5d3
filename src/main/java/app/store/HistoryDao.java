package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import org.test.flashtest.util.LogUtil;

/**
 * This class manages access to the history database table, providing comprehensive
 * CRUD operations (Create, Read, Update, Delete). It handles database operations for
 * text file history records, including adding, updating, deleting, and querying
 * history entries.
 * 
 * The class follows the Data Access Object (DAO) pattern to separate database logic
 * from the application's business logic.
 */
public class HistoryDao {
	private DatabaseManager manager;	// Database manager instance for database connections
	private SQLiteDatabase db;			// SQLite database instance for operations

	/**
	 * SQL statement for creating the history table
	 * Creates the table with the following columns:
	 * - _id: Primary key with autoincrement
	 * - COL_NAME: File name or title
	 * - COL_FILEPATH: Full path to the file
	 * - COL_DATE: Timestamp of the history event
	 * - COL_ETC: Additional metadata
	 */
	public static final String CREATE_HISTORY_TABLE = String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, %s TEXT);", DatabaseManager.TABLE_HISTORY_OPEN_NAME, DatabaseManager.COL_ID, DatabaseManager.COL_NAME, DatabaseManager.COL_FILEPATH, DatabaseManager.COL_DATE, DatabaseManager.COL_ETC);

	/**
	 * Constructor for HistoryDao
	 * Initializes the DAO with a database manager instance
	 *
	 * @param manager DatabaseManager instance for database operations
	 */
	public HistoryDao(DatabaseManager manager) {
		this.manager = manager;
		db = this.manager.getDatabase();
	}

	/**
	 * Adds a new history record to the database
	 * Inserts the provided history information into the history table
	 * 
	 * @param data History object containing the information to be stored
	 * @return true if the history was successfully added, false otherwise
	 */
	public boolean addHistory(History data) {
		if (!manager.isReady())
			return false;

		ContentValues cv = new ContentValues();
		cv.put(DatabaseManager.COL_FILEPATH, data.filePath);
		cv.put(DatabaseManager.COL_NAME, data.name);
		// Stored in an INTEGER column and read back with getLong. getHistoryPage sorts on it,
		// newest first.
		cv.put(DatabaseManager.COL_DATE, data.date);
		cv.put(DatabaseManager.COL_ETC, data.etc);

		long res = db.insert(DatabaseManager.TABLE_HISTORY_OPEN_NAME, null, cv);
		return (res >= 0) ? true : false;
	}

	/**
	 * Updates an existing history record in the database
	 * Modifies the history information based on the provided History object
	 * 
	 * @param data History object containing updated information
	 * @return true if the history was successfully updated, false otherwise
	 */
	public boolean updateHistory(History data) {
		if (!manager.isReady())
			return false;

		String where = DatabaseManager.COL_ID + " = ?";
		// Only the row with this id is changed. A zero return from update means no row matched.
		String[] whereArgs = { String.valueOf(data.historyId) };

		ContentValues cv = new ContentValues();
		cv.put(DatabaseManager.COL_FILEPATH, data.filePath);
		cv.put(DatabaseManager.COL_NAME, data.name);
		cv.put(DatabaseManager.COL_DATE, data.date);
		cv.put(DatabaseManager.COL_ETC, data.etc);

		long res = db.update(DatabaseManager.TABLE_HISTORY_OPEN_NAME, cv, where, whereArgs);
		return (res > 0) ? true : false;
	}

	/**
	 * Deletes a history record from the database by its ID
	 * 
	 * @param historyId The ID of the history record to delete
	 * @return true if the database was ready and the delete was issued, false otherwise
	 */
	public boolean deleteHistory(int historyId) {
		if (!manager.isReady())
			return false;
		// Returns true whether or not a row with this id existed.
		db.delete(DatabaseManager.TABLE_HISTORY_OPEN_NAME, DatabaseManager.COL_ID + "=" + historyId, null);
		return true;
	}

	/**
	 * Retrieves a page of history records with pagination
	 * 
	 * @param offset Starting offset for pagination (newer = smaller value, older = larger value)
	 * @param maxCount Maximum number of records to retrieve
	 * @return Vector of History objects
	 */
	public Vector<History> getHistoryPage(int offset, int maxCount) {
		Vector<History> res = new Vector<History>();
		if (!manager.isReady())
			return res;

		// Build SQL query: newer = smaller offset value, older = larger offset value
		String query = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT ? OFFSET ?",
				DatabaseManager.TABLE_HISTORY_OPEN_NAME, DatabaseManager.COL_DATE);
		
		// Set up query parameters
		String[] selectionArgs = new String[] {String.valueOf(maxCount), String.valueOf(offset)};
		
		// Initialize cursor for database results
		Cursor cursor = null;
		// rawQuery runs inside the try so its exceptions are logged. If it throws, cursor stays
		// null, which is why the finally block checks for null.
		try {
			cursor = db.rawQuery(query, selectionArgs);
			
			// Get column indices for history data retrieval
			int idxId = cursor.getColumnIndex(DatabaseManager.COL_ID);					// Index for record ID
			int idxFilePath = cursor.getColumnIndex(DatabaseManager.COL_FILEPATH);		// Index for file path
			int idxName = cursor.getColumnIndex(DatabaseManager.COL_NAME);				// Index for file name
			int idxDate = cursor.getColumnIndex(DatabaseManager.COL_DATE);				// Index for timestamp
			int idxEtc = cursor.getColumnIndex(DatabaseManager.COL_ETC);				// Index for metadata
			if (idxId == -1 || idxFilePath == -1 || idxName == -1 || idxDate == -1 || idxEtc == -1) {
				LogUtil.e("TvHistoryOpenDao", "Required columns not found in cursor");
				// cursor is closed in finally block
				return res;
			}
			// Process query results
			while (cursor.moveToNext()) {
				int id = cursor.getInt(idxId);						// Get record ID
				String filePath = cursor.getString(idxFilePath);	// Get file path
				String name = cursor.getString(idxName);			// Get file name
				long date = cursor.getLong(idxDate);				// Get timestamp
				String etc = cursor.getString(idxEtc);				// Get metadata
				History data = new History(id, name, filePath, date, etc);		// Create History object
				res.add(data);										// Add to results vector
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			// Always close cursor, even if an exception occurs
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return res;
	}
	
	/**
	 * Retrieves the most recent history records
	 * 
	 * @return Vector of History objects (at most 20 records)
	 */
	public Vector<History> getRecentHistory() {
		// First page only: offset 0, at most 20 rows.
		return getHistoryPage(0, 20); // Limit to 20 records max
	}
	
	/**
	 * Finds a specific history record by file path
	 * 
	 * @param filePath Full path to the file to search for
	 * @return History object if found, null otherwise
	 */
	public History findHistory(String filePath) {
		History res = null;
		if (!manager.isReady())
			return res;

		String[] args = { filePath };
		// The table has no unique constraint on the path, so addHistory can store several rows for
		// one file. Only the first match is returned here.
		String query = String.format("SELECT * FROM %s WHERE %s = ?", DatabaseManager.TABLE_HISTORY_OPEN_NAME,
				DatabaseManager.COL_FILEPATH);

		Cursor cursor = db.rawQuery(query, args);
		if (cursor != null) {
			try {
				int idxId = cursor.getColumnIndex(DatabaseManager.COL_ID);
				int idxFilePath = cursor.getColumnIndex(DatabaseManager.COL_FILEPATH);
				int idxName = cursor.getColumnIndex(DatabaseManager.COL_NAME);
				int idxDate = cursor.getColumnIndex(DatabaseManager.COL_DATE);
				int idxEtc = cursor.getColumnIndex(DatabaseManager.COL_ETC);
				if (idxId == -1 || idxFilePath == -1 || idxName == -1 || idxDate == -1 || idxEtc == -1) {
					LogUtil.e("TvHistoryOpenDao", "Required columns not found in cursor");
					// A missing column gives the same null as no match.
					return null;
				}
				while (cursor.moveToNext()) {
					int id = cursor.getInt(idxId);
					String filePathData = cursor.getString(idxFilePath);
					String name = cursor.getString(idxName);
					long date = cursor.getLong(idxDate);
					String etc = cursor.getString(idxEtc);
					res = new History(id, name, filePathData, date, etc);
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

	/**
	 * Clears all history records from the database
	 * This operation cannot be undone
	 */
	public void clearHistory() {
		if (!manager.isReady())
			return;

		// Delete all records from TB_HISTORY_OPEN table
		db.delete(DatabaseManager.TABLE_HISTORY_OPEN_NAME, null, null);
	}
}
