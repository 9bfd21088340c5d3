/*
 * Owns the database file and the schema of the file-open history table, giving one shared instance
 * to FileOpenHistoryDao through getInstance. onCreate builds the table at the current version, and
 * onUpgrade brings older databases to the same schema, where each file path appears once.
 */
package com.dalvero.myedit.db.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 文件打开记录数据库帮助类
 *
 * 使用 SQLite 管理文件打开记录表
 */
class FileOpenHistoryDbHelper private constructor(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        const val DATABASE_NAME = "FileOpenHistory.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next
         * open.
         */
        const val DATABASE_VERSION = 2

        const val TABLE_NAME = "file_open_history"
        const val COLUMN_ID = "id"
        const val COLUMN_FILE_PATH = "file_path"
        const val COLUMN_OPEN_TIME = "open_time"

        /**
         * The UNIQUE file_path is what lets the DAO's insert replace a path's earlier record.
         */
        private const val SQL_CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,$COLUMN_FILE_PATH TEXT NOT NULL UNIQUE,$COLUMN_OPEN_TIME INTEGER NOT NULL)"

        private const val SQL_DELETE_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME"

        @Volatile
        private var INSTANCE: FileOpenHistoryDbHelper? = null

        fun getInstance(context: Context): FileOpenHistoryDbHelper {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FileOpenHistoryDbHelper(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // SQLite cannot add a UNIQUE constraint in place, so the table is rebuilt: one row per
        // path keeps the latest open_time (a.txt at 100 and 300 becomes one a.txt row at 300 with
        // a new id), then the old table is dropped and the new one renamed.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE ${TABLE_NAME}_new ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,$COLUMN_FILE_PATH TEXT NOT NULL UNIQUE,$COLUMN_OPEN_TIME INTEGER NOT NULL)")
            db.execSQL("INSERT INTO ${TABLE_NAME}_new ($COLUMN_FILE_PATH, $COLUMN_OPEN_TIME) SELECT $COLUMN_FILE_PATH, MAX($COLUMN_OPEN_TIME) FROM $TABLE_NAME GROUP BY $COLUMN_FILE_PATH")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            db.execSQL("ALTER TABLE ${TABLE_NAME}_new RENAME TO $TABLE_NAME")
        }
    }
}
