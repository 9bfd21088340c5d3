package com.dalvero.myedit.db.history

/**
 * 文件打开记录实体类
 *
 * 用于记录最近打开过的文件
 *
 * @property id 自增主键
 * @property filePath 文件路径（唯一标识）
 * @property openTime 打开时间（毫秒时间戳）
 */
data class FileOpenHistory(
    val id: Long = 0,
    val filePath: String,
    val openTime: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * 创建新记录
         */
        fun create(filePath: String): FileOpenHistory {
            // The id stays 0 until the row is stored; openTime is taken when this runs.
            return FileOpenHistory(filePath = filePath)
        }
    }
}
