/*
 * Keeps a capped log of opened files on top of FileOpenHistoryDao, through one shared instance per
 * process built from the application context. Every public call switches to Dispatchers.IO before
 * reaching the DAO, so callers can use it from main-thread coroutines. Recording an open inserts
 * the row first, then counts rows and trims the oldest.
 */
package com.dalvero.myedit.db.history

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打开文件历史记录管理类
 * 提供便捷的记录和查询功能
 */
class FileOpenHistoryManager private constructor(private val context: Context) {
    
    private val dao = FileOpenHistoryDao.getInstance(context)
    
    companion object {
        @Volatile
        private var INSTANCE: FileOpenHistoryManager? = null
        
        const val MAX_HISTORY_COUNT = 100  // 最大历史记录数
        
        fun getInstance(context: Context): FileOpenHistoryManager {
            // Double-checked locking: the @Volatile read skips the lock once the instance is set,
            // and the second check inside synchronized keeps two racing threads from both
            // constructing one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FileOpenHistoryManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 记录打开文件
     * @param filePath 文件路径
     * @param maxHistoryCount 最大历史记录数（默认）
     * @return 插入的历史记录ID
     */
    suspend fun recordFileOpen(filePath: String, maxHistoryCount: Int = MAX_HISTORY_COUNT): Long = withContext(Dispatchers.IO) {
        val history = FileOpenHistory.create(filePath)
        val id = dao.insert(history)
        
        // 检查是否超过最大记录数，如果是则删除最旧的记录
        val totalCount = dao.getCount()
        // With a cap of 100 and a count of 103 after the insert, 3 of the oldest rows are removed;
        // the insert, count and trim are separate DAO calls, not one transaction.
        if (totalCount > maxHistoryCount) {
            val deleteCount = totalCount - maxHistoryCount
            deleteOldestHistories(deleteCount)
        }
        
        id
    }
    
    /**
     * 获取最近打开的文件列表
     * @param limit 限制数量，默认20
     * @return 最近打开的文件历史
     */
    suspend fun getRecentHistory(limit: Int = 20): List<FileOpenHistory> = withContext(Dispatchers.IO) {
        dao.getRecent(limit)
    }
    
    /**
     * 获取所有历史记录
     * @return 所有历史记录
     */
    suspend fun getAllHistory(): List<FileOpenHistory> = withContext(Dispatchers.IO) {
        dao.getAll()
    }
    
    /**
     * 获取历史记录总数
     * @return 历史记录总数
     */
    suspend fun getHistoryCount(): Int = withContext(Dispatchers.IO) {
        dao.getCount()
    }
    
    /**
     * 根据文件路径查询历史记录
     * @param filePath 文件路径
     * @return 历史记录
     */
    suspend fun getHistoryByFilePath(filePath: String): FileOpenHistory? = withContext(Dispatchers.IO) {
        // Yields null when no row has this path; when several match, only the first in the DAO's
        // order is returned.
        dao.getByFilePath(filePath).firstOrNull()
    }
    
    /**
     * 删除指定文件路径的历史记录
     * @param filePath 文件路径
     * @return 删除的记录数量
     */
    suspend fun deleteHistoryByFilePath(filePath: String): Int = withContext(Dispatchers.IO) {
        dao.deleteByFilePath(filePath)
    }

    suspend fun deleteHistoryById(id: Long): Int = withContext(Dispatchers.IO) {
        dao.deleteById(id)
    }
    
    /**
     * 删除旧的历史记录
     * @param daysAgo 删除多少天前的记录
     * @return 删除的记录数量
     */
    suspend fun deleteOldHistory(daysAgo: Int): Int = withContext(Dispatchers.IO) {
        // For daysAgo = 7 the cutoff is now minus 604,800,000 ms; the trailing Long factor makes
        // the millisecond product Long.
        val cutoffTime = System.currentTimeMillis() - (daysAgo * 24 * 60 * 60 * 1000L)
        dao.deleteOlderThan(cutoffTime)
    }
    
    /**
     * 清空所有历史记录
     * @return 删除的记录数量
     */
    suspend fun clearAllHistory(): Int = withContext(Dispatchers.IO) {
        dao.deleteAll()
    }
    
    /**
     * 删除最旧的历史记录
     * @param count 要删除的记录数量
     * @return 实际删除的记录数量
     */
    private suspend fun deleteOldestHistories(count: Int): Int = withContext(Dispatchers.IO) {
        dao.deleteOldestN(count)
    }
}
