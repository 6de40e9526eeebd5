/*
 * Keeps the classic-mode task history as one JSON array under a single key in private
 * SharedPreferences, converted with Gson, as CompressionHistoryManager does for the simple mode.
 * Records are kept newest first. The prefs name contains "compression_history", so
 * CacheManager.clearCacheSafe keeps it.
 */
package com.example.myapplication

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ClassicHistoryManager {
    private const val PREFS_NAME = "classic_compression_history"
    private const val KEY_HISTORY = "history_records"
    private const val MAX_RECORDS = 50
    private val gson = Gson()

    fun addRecord(context: Context, record: ClassicHistoryRecord) {
        val history = getHistory(context).toMutableList()
        // 最新的记录放在最前面，只保留最近50条
        history.add(0, record)
        saveHistory(context, history.take(MAX_RECORDS))
    }

    fun getHistory(context: Context): List<ClassicHistoryRecord> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        return try {
            val type = object : TypeToken<List<ClassicHistoryRecord>>() {}.type
            gson.fromJson<List<ClassicHistoryRecord>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Replaces the stored record that has the same id; an unknown id changes nothing. */
    fun updateRecord(context: Context, record: ClassicHistoryRecord) {
        val history = getHistory(context).toMutableList()
        val index = history.indexOfFirst { it.id == record.id }
        if (index >= 0) {
            history[index] = record
            saveHistory(context, history)
        }
    }

    fun deleteRecord(context: Context, recordId: String) {
        val history = getHistory(context).toMutableList()
        if (history.removeAll { it.id == recordId }) {
            saveHistory(context, history)
        }
    }

    /**
     * Unfinished classic compress tasks, newest first. Only COMPRESS records are returned, because
     * ClassicMainActivity resumes the first one in ClassicCompressActivity.
     */
    fun getIncompleteTasks(context: Context): List<ClassicHistoryRecord> {
        return getHistory(context).filter {
            it.type == ClassicHistoryRecord.Type.COMPRESS && it.status != ClassicHistoryRecord.Status.COMPLETED
        }
    }

    private fun saveHistory(context: Context, history: List<ClassicHistoryRecord>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_HISTORY, gson.toJson(history)).apply()
    }
}
