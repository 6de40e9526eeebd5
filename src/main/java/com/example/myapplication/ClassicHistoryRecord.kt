/*
 * Holds one history entry for an image operation. The id defaults to a random UUID, the timestamp
 * to the moment the record is created, and the counts and target size default to zero. It also
 * turns the timestamp and type into display text.
 */
package com.example.myapplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class ClassicHistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val type: Type,
    val imageUris: List<String>,
    val coverImageUri: String,
    val timestamp: Long = System.currentTimeMillis(),
    val status: Status,
    val completedCount: Int = 0,
    val totalCount: Int = 0,
    val targetKb: Int = 0
) {
    enum class Type {
        COMPRESS,
        FORMAT_CONVERT,
        BATCH_RENAME,
        QUALITY_COMPRESS,
        IMAGE_TO_PDF,
        IMAGE_REMOVE_BG,
        IMAGE_FLIP,
        MORE_FORMAT_CONVERT
    }

    enum class Status {
        IN_PROGRESS,
        COMPLETED,
        INTERRUPTED
    }

    fun getFormattedDate(): String {
        // A new formatter is built on each call and uses the default time zone. The pattern prints
        // the month and day without leading zeros.
        val sdf = SimpleDateFormat("yyyy年M月d号", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun getTypeText(): String {
        // This `when` covers every Type constant, so adding a new constant will not compile until
        // it gets a label here.
        return when (type) {
            Type.COMPRESS -> "图片压缩"
            Type.FORMAT_CONVERT -> "格式转换"
            Type.BATCH_RENAME -> "批量改后缀"
            Type.QUALITY_COMPRESS -> "质量压缩"
            Type.IMAGE_TO_PDF -> "图片转PDF"
            Type.IMAGE_REMOVE_BG -> "图片去背景"
            Type.IMAGE_FLIP -> "图片水平翻转"
            Type.MORE_FORMAT_CONVERT -> "更多格式转换"
        }
    }
}
