/*
 * Defines the SQLite schema for per-file editing sessions and a process-wide helper that opens it.
 * onCreate builds the current version-3 table in one step, while onUpgrade adds the columns
 * introduced after version 1 so older databases reach the same shape. getInstance lazily builds
 * one helper bound to the application context.
 */
package com.dalvero.myedit.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private, so helpers are obtained only through getInstance.
 */
class FileSessionDbHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    FileSessionDbHelper.DATABASE_NAME,
    null,
    FileSessionDbHelper.DATABASE_VERSION
) {
    override fun onCreate(db: SQLiteDatabase) {
        // Fresh installs get the full version-3 schema at once, so no onUpgrade step runs for
        // them.
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Steps are cumulative. For example, oldVersion 1 adds last_open_time and then both cursor
        // columns, while oldVersion 2 adds only the cursor columns.
        if (oldVersion < 2) {
            // SQLite rejects adding a NOT NULL column without a default, so the default is
            // required; existing rows read 0.
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_LAST_OPEN_TIME INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_CURSOR_LINE INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_CURSOR_COLUMN INTEGER NOT NULL DEFAULT 0")
        }
    }

    companion object {
        const val DATABASE_NAME: String = "FileSession.db"
        /**
         * Raising this number triggers onUpgrade on existing databases. A new column must go both
         * into SQL_CREATE_TABLE and into a new oldVersion branch.
         */
        const val DATABASE_VERSION: Int = 3
        const val TABLE_NAME: String = "file_sessions"
        const val COLUMN_ID: String = "id"
        const val COLUMN_ORIGINAL_PATH: String = "original_path"
        const val COLUMN_WORKING_COPY_PATH: String = "working_copy_path"
        const val COLUMN_LAST_EDIT_TIME: String = "last_edit_time"
        const val COLUMN_LAST_OPEN_TIME: String = "last_open_time"
        const val COLUMN_IS_MODIFIED: String = "is_modified"
        const val COLUMN_IS_UNTITLED_DOCUMENT: String = "is_untitled_document"
        const val COLUMN_ENCODING: String = "encoding"
        const val COLUMN_CURSOR_LINE: String = "cursor_line"
        const val COLUMN_CURSOR_COLUMN: String = "cursor_column"

        private const val SQL_CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
                "$COLUMN_ID TEXT PRIMARY KEY," +
                "$COLUMN_ORIGINAL_PATH TEXT NOT NULL," +
                "$COLUMN_WORKING_COPY_PATH TEXT NOT NULL," +
                "$COLUMN_LAST_EDIT_TIME INTEGER NOT NULL," +
                "$COLUMN_LAST_OPEN_TIME INTEGER NOT NULL DEFAULT 0," +
                "$COLUMN_IS_MODIFIED INTEGER NOT NULL," +
                "$COLUMN_IS_UNTITLED_DOCUMENT INTEGER NOT NULL," +
                "$COLUMN_ENCODING TEXT NOT NULL DEFAULT 'UTF-8'," +
                "$COLUMN_CURSOR_LINE INTEGER NOT NULL DEFAULT 0," +
                "$COLUMN_CURSOR_COLUMN INTEGER NOT NULL DEFAULT 0" +
                ")"

        @Suppress("unused")
        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"

        /**
         * Volatile together with the synchronized double check in getInstance lets only one helper
         * be created across threads.
         */
        @Volatile
        private var instance: FileSessionDbHelper? = null

        fun getInstance(context: Context): FileSessionDbHelper {
            return instance ?: synchronized(this) {
                instance ?: FileSessionDbHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
