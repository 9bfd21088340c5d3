/*
 * Stores and reads file-open records in the SQLite table defined by FileOpenHistoryDbHelper,
 * through one process-wide instance that shares that helper's database. Every method that changes
 * rows is synchronized on this instance, so writes run one at a time, while the read methods are
 * not synchronized. Reads map each cursor row through cursorToHistory and close the cursor with
 * use, even if mapping throws.
 */
package com.dalvero.myedit.db.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

/**
 * 文件打开记录数据访问对象
 *
 * 提供对文件打开记录表的CRUD操作
 */
class FileOpenHistoryDao private constructor(context: Context) {

    private val dbHelper = FileOpenHistoryDbHelper.getInstance(context)

    companion object {
        @Volatile
        private var INSTANCE: FileOpenHistoryDao? = null

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each creating one. Only the
        // application context is kept, so no Activity is held alive.
        fun getInstance(context: Context): FileOpenHistoryDao {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FileOpenHistoryDao(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    @Synchronized
    fun insert(history: FileOpenHistory): Long {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(FileOpenHistoryDbHelper.COLUMN_FILE_PATH, history.filePath)
            put(FileOpenHistoryDbHelper.COLUMN_OPEN_TIME, history.openTime)
        }
        // Because file_path is UNIQUE, replace removes any existing row for the same path and
        // inserts a new one, so reopening a file gives it a fresh id and the new openTime instead
        // of a duplicate. history.id is not written; the database assigns it. Returns the new row
        // id, or -1 on error.
        return db.replace(FileOpenHistoryDbHelper.TABLE_NAME, null, values)
    }

    @Synchronized
    fun deleteAll(): Int {
        val db = dbHelper.writableDatabase
        return db.delete(FileOpenHistoryDbHelper.TABLE_NAME, null, null)
    }

    @Synchronized
    fun deleteByFilePath(filePath: String): Int {
        val db = dbHelper.writableDatabase
        return db.delete(
            FileOpenHistoryDbHelper.TABLE_NAME,
            "${FileOpenHistoryDbHelper.COLUMN_FILE_PATH} = ?",
            arrayOf(filePath)
        )
    }

    /**
     * Removes up to n rows with the smallest openTime; for example, with 5 rows and n = 2 the two
     * oldest go and 2 is returned.
     */
    @Synchronized
    fun deleteOldestN(n: Int): Int {
        val db = dbHelper.writableDatabase
        // 先查出最早的 n 条记录的 id，再按 id 删除
        val cursor = db.query(
            FileOpenHistoryDbHelper.TABLE_NAME,
            arrayOf(FileOpenHistoryDbHelper.COLUMN_ID),
            null,
            null,
            null,
            null,
            "${FileOpenHistoryDbHelper.COLUMN_OPEN_TIME} ASC",
            n.toString()
        )
        val ids = mutableListOf<Long>()
        cursor.use {
            while (it.moveToNext()) {
                ids.add(it.getLong(0))
            }
        }
        // Nothing matched (empty table or n of 0), so the second statement is skipped.
        if (ids.isEmpty()) {
            return 0
        }
        // The ids are Longs read from the table, so the IN list contains only digits and commas.
        return db.delete(
            FileOpenHistoryDbHelper.TABLE_NAME,
            "${FileOpenHistoryDbHelper.COLUMN_ID} IN (${ids.joinToString(",")})",
            null
        )
    }

    @Synchronized
    fun deleteById(id: Long): Int {
        val db = dbHelper.writableDatabase
        return db.delete(
            FileOpenHistoryDbHelper.TABLE_NAME,
            "${FileOpenHistoryDbHelper.COLUMN_ID} = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * Strictly older: a row whose openTime equals time is kept.
     */
    @Synchronized
    fun deleteOlderThan(time: Long): Int {
        val db = dbHelper.writableDatabase
        return db.delete(
            FileOpenHistoryDbHelper.TABLE_NAME,
            "${FileOpenHistoryDbHelper.COLUMN_OPEN_TIME} < ?",
            arrayOf(time.toString())
        )
    }

    fun getAll(): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            FileOpenHistoryDbHelper.TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            "${FileOpenHistoryDbHelper.COLUMN_OPEN_TIME} DESC"
        )
        return cursor.use {
            val list = mutableListOf<FileOpenHistory>()
            while (it.moveToNext()) {
                list.add(cursorToHistory(it))
            }
            list
        }
    }

    /**
     * Same newest-first order as getAll, capped at n rows by the query's LIMIT.
     */
    fun getRecent(n: Int): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            FileOpenHistoryDbHelper.TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            "${FileOpenHistoryDbHelper.COLUMN_OPEN_TIME} DESC",
            n.toString()
        )
        return cursor.use {
            val list = mutableListOf<FileOpenHistory>()
            while (it.moveToNext()) {
                list.add(cursorToHistory(it))
            }
            list
        }
    }

    fun getCount(): Int {
        val db = dbHelper.readableDatabase
        val countQuery = "SELECT COUNT(*) FROM ${FileOpenHistoryDbHelper.TABLE_NAME}"
        val cursor = db.rawQuery(countQuery, null)
        return cursor.use {
            // COUNT(*) yields one row even for an empty table; the 0 branch only covers a cursor
            // with no rows.
            if (it.moveToFirst()) {
                it.getInt(0)
            } else {
                0
            }
        }
    }

    /**
     * file_path is UNIQUE, so the list holds at most one record.
     */
    fun getByFilePath(filePath: String): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            FileOpenHistoryDbHelper.TABLE_NAME,
            null,
            "${FileOpenHistoryDbHelper.COLUMN_FILE_PATH} = ?",
            arrayOf(filePath),
            null,
            null,
            "${FileOpenHistoryDbHelper.COLUMN_OPEN_TIME} DESC"
        )
        return cursor.use {
            val list = mutableListOf<FileOpenHistory>()
            while (it.moveToNext()) {
                list.add(cursorToHistory(it))
            }
            list
        }
    }

    /**
     * Looks columns up by name, so it works for any query that returns all three columns; a
     * missing column throws IllegalArgumentException.
     */
    private fun cursorToHistory(cursor: Cursor): FileOpenHistory {
        return FileOpenHistory(
            id = cursor.getLong(cursor.getColumnIndexOrThrow(FileOpenHistoryDbHelper.COLUMN_ID)),
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(FileOpenHistoryDbHelper.COLUMN_FILE_PATH)),
            openTime = cursor.getLong(cursor.getColumnIndexOrThrow(FileOpenHistoryDbHelper.COLUMN_OPEN_TIME))
        )
    }
}
