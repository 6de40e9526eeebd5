/*
 * Ends a background-removal run by clearing the overlay and processing flag, marking any history
 * record completed with the result count, and passing the results to the save activity before
 * finishing this one.
 */
package com.example.myapplication

import android.content.Intent

/**
 * 显示去背景结果
 */
suspend fun ClassicImageRemoveBackgroundActivity.showRemoveBackgroundResults(results: List<Map<String, Any>>) {
    hideOverlay()
    isProcessing = false

    // 更新历史记录
    historyRecord?.let { record ->
        val updatedRecord = record.copy(
            status = ClassicHistoryRecord.Status.COMPLETED,
            completedCount = results.size
        )
        ClassicHistoryManager.updateRecord(this, updatedRecord)
    }

    // 启动去背景保存Activity
    val intent = Intent(this, ClassicImageRemoveBackgroundSaveActivity::class.java).apply {
        // Each result becomes indexed extras, such as result_path_0 and result_name_0, and the
        // receiver reads the count extra to know which indices exist.
        results.forEachIndexed { index, result ->
            putExtra("result_path_$index", result["path"] as String)
            putExtra("result_name_$index", result["name"] as String)
            // The casts throw if a map lacks a key or holds another type.
            putExtra("result_size_$index", result["size"] as Int)
        }
        putExtra("count", results.size)
    }

    startActivity(intent)
    finish()
}
