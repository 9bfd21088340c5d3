/*
 * Manages editing sessions in which each opened file is edited through a separate working copy,
 * with its metadata kept in the session database. openFile reuses a stored record for the path,
 * restoring a missing working copy, or else copies the original and inserts a new record;
 * createUntitledDocument starts from an empty working copy. saveToOriginal can write a .bak of the
 * original, then writes the working copy back through a temporary file and rename, falling back to
 * overwriting in place, and marks the session unmodified. Copies touching the original hold
 * GlobalLock.fileSaveLock, and closeSession removes both the working copy and the record.
 */
package com.dalvero.myedit.db

import android.content.Context
import com.dalvero.myedit.R
import com.dalvero.myedit.preference.Pref
import com.dalvero.myedit.util.GlobalLock
import com.dalvero.myedit.util.LogUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.SyncFailedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private; getInstance keeps one instance per process that holds the
 * application context.
 */
class FileSessionManager private constructor(private val context: Context) {

    private val dao: FileSessionDao = FileSessionDao.getInstance(context)

    companion object {
        @Volatile
        private var instance: FileSessionManager? = null

        fun getInstance(context: Context): FileSessionManager {
            return instance ?: synchronized(this) {
                instance ?: FileSessionManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 打开或创建文件会话
     * 如果文件已被打开，则返回已存在的会话，否则创建新会话并复制到工作副本
     */
    suspend fun openFile(originalPath: String, encoding: String): FileSession = withContext(Dispatchers.IO) {
        // 检查数据库中是否已有会话
        dao.getByOriginalPath(originalPath)?.let { existingSession ->
            // 如果工作副本丢失，重新复制原文件
            val workingFile = File(existingSession.workingCopyPath)

            // Untitled sessions have no original to restore from, so a lost working copy is
            // recreated empty.
            if (existingSession.isUntitledDocument) {
                if (!workingFile.exists()) {
                    workingFile.createNewFile()
                }
            } else {
                if (!workingFile.exists()) {
                    val originalFile = File(originalPath)
                    // If the original is also gone, an empty working copy is created instead of
                    // failing, so the stored session still opens.
                    if (originalFile.exists()) {
                        // Holding the save lock keeps this copy from interleaving with a save that
                        // writes the same files.
                        synchronized(GlobalLock.fileSaveLock) {
                            originalFile.copyTo(workingFile, overwrite = true)
                        }
                    } else {
                        workingFile.createNewFile()
                    }
                }
            }

            // The stored session is returned as is; the encoding argument only applies to new
            // sessions.
            return@withContext existingSession
        }

        // 如果文件不存在，抛出异常
        val originalFile = File(originalPath)
        // Only a brand-new session requires the original file to exist.
        if (!originalFile.exists()) {
            throw IOException(context.getString(R.string.error_original_file_not_found, originalPath))
        }

        // 创建新的文件会话
        val newSession = FileSession.create(context, originalPath, encoding)

        // 检查新会话的originalPath是否已被使用
        if (newSession.originalPath.isNotBlank() && getSessionByOriginalPath(newSession.originalPath) != null || dao.getById(newSession.id) != null) {
            // Raised when the path already has a session or the generated id matches a stored one.
            throw Exception(context.getString(R.string.dialog_file_already_opened_title))
        }

        // 拷贝原文件到工作副本
        val workingFile = File(newSession.workingCopyPath)
        // The working copy is written before the record is inserted, so a failed copy leaves no
        // database row.
        synchronized(GlobalLock.fileSaveLock) {
            originalFile.copyTo(workingFile, overwrite = true)
        }

        // 保存会话到数据库
        dao.insert(newSession)

        return@withContext newSession
    }

    /**
     * 保存文件内容到原文件
     */
    fun saveToOriginal(session: FileSession) {
        // Untitled documents have no original path to write to.
        if (session.isUntitledDocument) {
            throw IllegalArgumentException("Cannot save untitled document. Use promoteToRegularDocument first.")
        }

        val workingFile = File(session.workingCopyPath)
        val originalFile = File(session.originalPath)

        if (!workingFile.exists()) {
            throw IOException(context.getString(R.string.error_working_file_not_found, session.workingCopyPath))
        }

        // 备份原文件
        if (Pref.createBackupFile && originalFile.exists()) {
            // Backup failures are logged and swallowed, and the save continues.
            synchronized(GlobalLock.bakFileSaveLock) {
                // For example, notes.txt gets notes.txt.bak beside it, replaced on every save.
                val backupFile = File(originalFile.absolutePath + ".bak")
                try {
                    LogUtil.d("FileSessionManager", "Creating backup file: ${backupFile.absolutePath}")
                    originalFile.copyTo(backupFile, overwrite = true)
                } catch (e: Exception) {
                    LogUtil.e("FileSessionManager", "Failed to create backup file: ${backupFile.absolutePath}", e)
                    e.printStackTrace()
                }
            }
        }

        // 复制工作副本到原文件
        LogUtil.d("EditorFragment", "Copying to original file: ${session.originalPath}, encoding: ${session.encoding}")
        // This is the same lock that openFile holds while copying, so the two never write at once.
        synchronized(GlobalLock.fileSaveLock) {
            copyToOriginalSafely(workingFile, originalFile)
        }

        // 更新会话状态
        val updatedSession = session.copy(lastEditTime = System.currentTimeMillis(), isModified = false)
        dao.update(updatedSession)
        // The caller's object is updated in place so its holder sees the saved state without
        // reloading.
        session.isModified = updatedSession.isModified
        session.lastEditTime = updatedSession.lastEditTime
    }

    /**
     * 关闭会话并清理工作副本
     */
    fun closeSession(session: FileSession) {
        // 删除工作副本
        if (session.workingCopyPath.isNotEmpty()) {
            val workingFile = File(session.workingCopyPath)
            if (workingFile.exists()) {
                // The record is deleted below whether or not this delete succeeds.
                workingFile.delete()
            }
        }

        // 从数据库中删除记录
        dao.delete(session.id)
    }


    /**
     * 更新会话
     */
    fun updateSession(session: FileSession) {
        dao.update(session)
    }

    /**
     * 根据ID获取会话
     */
    fun getSessionById(id: String): FileSession? {
        return dao.getById(id)
    }

    /**
     * 根据原始路径获取会话
     */
    fun getSessionByOriginalPath(originalPath: String): FileSession? {
        return dao.getByOriginalPath(originalPath)
    }

    /**
     * 插入新的会话
     */
    fun insertSession(session: FileSession) {
        dao.insert(session)
    }

    /**
     * 获取所有文件会话
     */
    fun getAllSessions(): List<FileSession> {
        return dao.getAll()
    }

    /**
     * 更新最后打开时间
     */
    fun updateLastOpenTime(id: String) {
        dao.updateLastOpenTime(id)
    }

    /**
     * Update cursor position for a session
     */
    fun updateCursorPosition(id: String, line: Int, column: Int) {
        dao.updateCursorPosition(id, line, column)
    }

    /**
     * 创建新的未命名文档会话
     */
    suspend fun createUntitledDocument(encoding: String): FileSession = withContext(Dispatchers.IO) {
        // 创建未命名文档会话
        val untitledSession = FileSession.createUntitled(context, encoding)

        // 向工作副本写入空内容
        val workingFile = File(untitledSession.workingCopyPath)
        // Creates or truncates the working file to zero bytes before the record is inserted.
        workingFile.writeText("")

        // 保存到数据库
        dao.insert(untitledSession)

        return@withContext untitledSession
    }

    /**
     * 将工作副本拷贝到原文件：优先写入临时文件后 rename 替换原文件，失败时直接覆盖写入原文件。
     */
    @Throws(IOException::class)
    private fun copyToOriginalSafely(workingFile: File, originalFile: File) {
        // The temp file must sit in the original's directory so renameTo can replace it;
        // absoluteFile lets a relative path still yield a parent.
        val parent = originalFile.absoluteFile.parentFile
        var tmpFile: File? = null
        if (parent != null) {
            tmpFile = try {
                // createTempFile needs a prefix of at least three characters, and padStart pads on
                // the left, so a file named a gives the prefix _.a.
                File.createTempFile(".${originalFile.name}".padStart(3, '_'), ".tmp", parent)
            } catch (e: Exception) {
                LogUtil.d("FileSessionManager", "Cannot create temp file, writing in place: " + e.message)
                null
            }
        }

        // Records whether the temp file replaced the original; it drives both the in-place
        // fallback and the cleanup in finally.
        var renamed = false
        try {
            var out: FileOutputStream? = null
            if (tmpFile != null) {
                @Suppress("BlockingMethodInNonBlockingContext")
                out = try {
                    FileOutputStream(tmpFile)
                } catch (e: Exception) {
                    LogUtil.d("FileSessionManager", "Cannot create temp file, writing in place: " + e.message)
                    null
                }
            }
            // The complete content is written and synced to the temp file before renaming, so the
            // original is replaced only by finished data.
            if (tmpFile != null && out != null) {
                out.use {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    FileInputStream(workingFile).use { `in` ->
                        `in`.copyTo(it)
                    }
                    it.flush()
                    syncQuietly(it)
                }
                // renameTo reports failure by returning false rather than throwing, so the
                // in-place write below handles it.
                renamed = tmpFile.renameTo(originalFile)
                if (!renamed) {
                    LogUtil.d("FileSessionManager", "Rename failed, writing in place: ${originalFile.absolutePath}")
                }
            }
            // Also reached when the temp file or its stream could not be created; the original is
            // then truncated and rewritten directly.
            if (!renamed) {
                @Suppress("BlockingMethodInNonBlockingContext")
                FileOutputStream(originalFile).use {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    FileInputStream(workingFile).use { `in` ->
                        `in`.copyTo(it)
                    }
                    it.flush()
                    syncQuietly(it)
                }
            }
        } finally {
            // Removes a leftover temp file whenever no rename happened, including when a copy
            // throws.
            tmpFile?.let {
                if (!renamed && it.exists()) {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    it.delete()
                }
            }
        }
    }

    private fun syncQuietly(out: FileOutputStream) {
        try {
            // Forces written bytes to storage; only SyncFailedException is swallowed, so other
            // IOExceptions still propagate.
            out.fd.sync()
        } catch (e: SyncFailedException) {
            // 同步失败时记录日志并吞掉异常
            LogUtil.d("FileSessionManager", "fd.sync() failed: " + e.message)
        }
    }

}
