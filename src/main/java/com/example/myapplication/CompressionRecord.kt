/*
 * Holds one compression result as CompressionHistoryManager stores it in JSON, plus two helpers
 * that format it for display.
 */
package com.example.myapplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class CompressionRecord(
    val id: String,
    val originalPath: String,
    val compressedPath: String,
    val originalSize: Long,
    val compressedSize: Long,
    val compressionRatio: Float,
    val timestamp: Long,
    val format: String
) {
    fun getCompressionPercentage(): Float {
        val saved = originalSize - compressedSize
        // Percent of the original size saved: 1000 bytes down to 250 gives 75; a larger output is
        // clamped to 0.
        return (saved.toFloat() / originalSize * 100).coerceAtLeast(0f)
    }

    fun getFormattedDate(): String {
        // A new formatter on each call, using the device locale and default time zone, so no
        // instance is shared between callers.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
