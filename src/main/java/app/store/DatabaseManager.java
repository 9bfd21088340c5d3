package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class manages the database connection and initialization for the text viewer application.
 * It handles creating the database, managing table schemas, and providing access to database
 * operations. The manager works with the Data Access Object (DAO) classes to provide
 * database functionality throughout the application.
 */
public class DatabaseManager {
	// database info
	private final String databaseName = "TextViewer.db";	// Name of the SQLite database file
	/**
	 * Raising this number makes onUpgrade run on existing installs, and onUpgrade drops both
	 * tables with all bookmarks and history.
	 */
	private final int databaseVersion = 2;					// Version number for database schema

	// tables and columns
	public static final String TABLE_BOOKMARK_NAME = "TB_BOOKMARK";				// Table name for storing bookmarks
	public static final String TABLE_HISTORY_OPEN_NAME = "TB_HISTORY_OPEN";		// Table name for storing file access history

	// common columns
	public static final String COL_ID = "_id";									// Primary key column name

	// bookmark columns
	public static final String COL_FILEPATH = "COL_FILEPATH";					// File path column
	public static final String COL_COMMENT = "COL_COMMENT";						// Comment/label for bookmark
	public static final String COL_LINENUM = "COL_LINENUM";						// Line number column
	public static final String COL_DISTANCE_FROMTOP = "COL_DISTANCE_FROMTOP";	// Scroll position from top column

	// other columns
	public final static String COL_DATE = "COL_DATE";							// Date column (history table)
	public final static String COL_ETC = "COL_ETC";								// Additional metadata column (both tables)

	// tb_history_open column
	public final static String COL_NAME = "COL_NAME";	// File name column
	
	// class to help easily manage database connections
	private class DatabaseOpenHelper extends SQLiteOpenHelper {
		public DatabaseOpenHelper(Context context) {
			// Name and version come from the enclosing manager's fields.
			super(context, databaseName, null, databaseVersion);
		}

		/**
		 * Called when the database is created for the first time
		 * Creates all necessary tables
		 * 
		 * @param db The SQLite database instance
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BookmarkDao.CREATE_BOOKMARK_TABLE);	// Create bookmark table
			db.execSQL(HistoryDao.CREATE_HISTORY_TABLE);	// Create history table
		}

		/**
		 * Called when the database needs to be upgraded
		 * Drops existing tables and recreates them
		 *
		 * @param db The SQLite database instance
		 * @param oldVersion The old database version
		 * @param newVersion The new database version
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored rows; nothing is migrated.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_BOOKMARK_NAME));		// Drop bookmark table if exists
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_HISTORY_OPEN_NAME));	// Drop history table if exists
			onCreate(db);	// Recreate tables
		}
	}

	private Context context;	// Context to use for opening/creating databases
	private DatabaseOpenHelper helper = null;		// Helper for database operations
	private SQLiteDatabase database = null;			// SQLite database instance

	/**
	 * Gets the current database instance
	 * 
	 * @return The SQLite database instance
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Checks if the database is ready for operations
	 * 
	 * @return true if database is initialized and open, false otherwise
	 */
	public boolean isReady() {
		// All three must hold: helper created, database set, and database still open.
		return (helper == null || database == null || !database.isOpen()) ? false : true;
	}

	/**
	 * Constructor for DatabaseManager
	 * 
	 * @param context Application context for database operations
	 */
	public DatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database connection
	 * Creates and initializes the database if it doesn't exist
	 * 
	 * @return This manager if successful, null if failed
	 */
	public DatabaseManager open() {
		// With no context, returns null without changing the current state.
		if(this.context == null)
			return null;

		try {
			// If the manager is already ready, nothing is reopened and this manager is returned as
			// is.
			if(!isReady()) {
				helper = new DatabaseOpenHelper(context);
				database = helper.getWritableDatabase();

				// Check if the open operation was successful
				if (database == null) {
					// Both fields are cleared on every failure path so that isReady reports false
					// and a later open() tries again.
					helper = null;
					return null;
				}

				// Also verify that the database is actually open
				if (!database.isOpen()) {
					helper = null;
					database = null;
					return null;
				}
			}
		}
		catch(Exception e) {
			helper = null;
			database = null;
			return null;
		}
		return this;
	}

	/**
	 * Closes the database connection; a later open() opens it again
	 */
	public void close() {
		if (helper != null)
			helper.close();
		helper = null;
		database = null;
	}
}
