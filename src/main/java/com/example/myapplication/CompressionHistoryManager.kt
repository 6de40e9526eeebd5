/*
 * Keeps the compression history as one JSON array under a single key in private SharedPreferences,
 * converted with Gson. Each public call reads and parses the whole list through getHistory,
 * changes it in memory and writes it back through saveHistory. Removing records, by trimming,
 * deleting or clearing, also deletes each removed record's compressed file from disk. Records are
 * kept newest first.
 */
package com.example.myapplication

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object CompressionHistoryManager {
    private const val PREFS_NAME = "compression_history"
    private const val KEY_HISTORY = "history_records"
    private val gson = Gson()

    fun addRecord(context: Context, record: CompressionRecord) {
        val history = getHistory(context).toMutableList()
        // Inserting at index 0 keeps the newest record first, which is the order the history
        // screen shows.
        history.add(0, record)

        // 只保留最近50条记录
        if (history.size > 50) {
            // With 50 stored records, adding one gives 51, so subList(50, 51) holds just the
            // oldest record, whose file is deleted before it is dropped.
            val toRemove = history.subList(50, history.size)
            // 删除对应的文件
            toRemove.forEach {
                deleteFile(it.compressedPath)
            }
            history.removeAll(toRemove)
        }

        saveHistory(context, history)
    }

    fun getHistory(context: Context): List<CompressionRecord> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key, as after clearHistory, falls back to an empty JSON array, which parses to
        // an empty list.
        val json = prefs.getString(KEY_HISTORY, "[]") ?: "[]"

        return try {
            val type = object : TypeToken<List<CompressionRecord>>() {}.type
            // A null result from Gson is turned into an empty list, so callers always get a
            // non-null list.
            gson.fromJson<List<CompressionRecord>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Any parse failure also yields an empty list, so the next addRecord would overwrite
            // the unreadable entry.
            emptyList()
        }
    }

    fun deleteRecord(context: Context, recordId: String) {
        val history = getHistory(context).toMutableList()
        // Only the first record with this id is removed; an unknown id changes nothing, and no
        // file is deleted.
        val record = history.find { it.id == recordId }

        if (record != null) {
            // 删除文件
            deleteFile(record.compressedPath)
            history.remove(record)
            saveHistory(context, history)
        }
    }

    fun clearHistory(context: Context) {
        val history = getHistory(context)

        // 删除所有文件
        history.forEach { deleteFile(it.compressedPath) }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The key is removed rather than set to an empty array; getHistory's default covers the
        // missing key.
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    fun getTotalSpaceSaved(context: Context): Long {
        val history = getHistory(context)
        // Each record adds its own saving, so a file that grew subtracts: 1000 to 800 bytes adds
        // 200, while 1000 to 1200 adds -200.
        return history.sumOf { it.originalSize - it.compressedSize }
    }

    private fun saveHistory(context: Context, history: List<CompressionRecord>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(history)
        // apply writes to disk in the background, but the in-memory value updates at once, so the
        // next getHistory sees this list.
        prefs.edit().putString(KEY_HISTORY, json).apply()
    }

    private fun deleteFile(path: String) {
        try {
            val file = File(path)
            // The false return for a missing file is ignored, so deleting a record whose file is
            // already gone still succeeds.
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
