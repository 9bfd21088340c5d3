/*
 * Persists FileSession rows in the SQLite table file_sessions through a single shared helper. The
 * insert and update methods, including cursorToSession's counterparts for cursor and open time,
 * are @Synchronized on the one instance; the read methods are not. Each update is narrow: update
 * writes the editable fields, updateCursorPosition writes only the cursor, and updateLastOpenTime
 * only stamps the open time. Reads go through cursorToSession, which turns stored 1/0 integers
 * back into booleans and fills in a blank encoding from preferences.
 */
package com.dalvero.myedit.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.LogUtil

class FileSessionDao private constructor(context: Context) {

    /**
     * Built from the application context passed by getInstance.
     */
    private val dbHelper = FileSessionDbHelper.getInstance(context)

    companion object {
        // Volatile makes a newly created instance visible to other threads before they take the
        // lock.
        @Volatile
        private var INSTANCE: FileSessionDao? = null

        fun getInstance(context: Context): FileSessionDao {
            return INSTANCE ?: synchronized(this) {
                // The application context is kept, so the singleton holds no Activity.
                INSTANCE ?: FileSessionDao(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }


    @Synchronized
    fun insert(session: FileSession) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("id", session.id)
            put("original_path", session.originalPath)
            put("working_copy_path", session.workingCopyPath)
            put("last_edit_time", session.lastEditTime)
            put("last_open_time", session.lastOpenTime)
            put("is_modified", if (session.isModified) 1 else 0)
            put("is_untitled_document", if (session.isUntitledDocument) 1 else 0)
            put("encoding", session.encoding)
        }
        // A row conflicting with these values is replaced, so inserting a session for a path
        // already stored (same id) overwrites it instead of failing. The cursor columns aren't
        // written here.
        db.insertWithOnConflict("file_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun update(session: FileSession) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("original_path", session.originalPath)
            put("last_edit_time", session.lastEditTime)
            put("is_modified", if (session.isModified) 1 else 0)
            put("is_untitled_document", if (session.isUntitledDocument) 1 else 0)
            put("encoding", session.encoding)
        }
        db.update("file_sessions", values, "id = ?", arrayOf(session.id))
    }

    @Synchronized
    fun updateCursorPosition(id: String, line: Int, column: Int) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("cursor_line", line)
            put("cursor_column", column)
        }
        db.update("file_sessions", values, "id = ?", arrayOf(id))
    }

    @Synchronized
    fun updateLastOpenTime(id: String) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            // Uses the current clock, not any lastOpenTime held in memory.
            put("last_open_time", System.currentTimeMillis())
        }
        db.update("file_sessions", values, "id = ?", arrayOf(id))
    }

    @Synchronized
    fun delete(id: String) {
        val db = dbHelper.writableDatabase
        // delete returns the number of rows removed, which tells whether the id existed.
        val deletedRows = db.delete("file_sessions", "id = ?", arrayOf(id))
        if (deletedRows > 0) {
            LogUtil.d("FileSessionDb", "삭제 성공: id=$id, 삭제된 행=$deletedRows")
        }
        else {
            LogUtil.d("FileSessionDb", "삭제 실패: id=$id, 해당 데이터 없음")
        }
    }

    /**
     * Returns the most recently opened sessions first, at most limit rows (10 by default).
     */
    fun getAll(limit: Int = 10): List<FileSession> {
        val sessions = mutableListOf<FileSession>()
        val db = dbHelper.readableDatabase

        db.query(
            "file_sessions",
            null,
            null,
            null,
            null,
            null,
            "last_open_time DESC",
            limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                sessions.add(cursorToSession(cursor))
            }
        }
        return sessions
    }

    fun getById(id: String): FileSession? {
        val db = dbHelper.readableDatabase
        db.query(
            "file_sessions",
            null,
            "id = ?",
            arrayOf(id),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToSession(cursor)
            }
        }
        return null
    }

    /**
     * With no ordering, only the first matching row is returned if several rows share an original
     * path.
     */
    fun getByOriginalPath(originalPath: String): FileSession? {
        val db = dbHelper.readableDatabase
        db.query(
            "file_sessions",
            null,
            "original_path = ?",
            arrayOf(originalPath),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToSession(cursor)
            }
        }
        return null
    }

    private fun cursorToSession(cursor: Cursor): FileSession {
        // Column lookups by name throw IllegalArgumentException if the table lacks a column.
        return FileSession(
            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
            originalPath = cursor.getString(cursor.getColumnIndexOrThrow("original_path")),
            workingCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("working_copy_path")),
            lastEditTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_edit_time")),
            lastOpenTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_open_time")),
            isModified = cursor.getInt(cursor.getColumnIndexOrThrow("is_modified")) == 1,
            isUntitledDocument = cursor.getInt(cursor.getColumnIndexOrThrow("is_untitled_document")) == 1,
            encoding = cursor.getString(cursor.getColumnIndexOrThrow("encoding")).let { if (it.isBlank()) Pref.getResolvedDefaultEncoding() else it },
            cursorLine = cursor.getInt(cursor.getColumnIndexOrThrow("cursor_line")),
            cursorColumn = cursor.getInt(cursor.getColumnIndexOrThrow("cursor_column"))
        )
    }
}
