/*
 * Relays the remover's progress as a third progress level. The two outer levels stay fixed from
 * construction, and every update is posted to the main thread, so the remover may call it from a
 * worker thread.
 */
package com.example.myapplication

import android.os.Handler
import android.os.Looper
import com.example.myapplication.background_removal.complex_background.ComplexBackgroundRemover

// 进度回调包装器，将 0-100 转换为 0-99
class ComplexBackgroundProgressCallback(
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val level1Progress: Int,
    private val level2Progress: Int
) : ComplexBackgroundRemover.ProgressCallback {
    /**
     * Integer division floors, so 50 gives 49 and 100 gives 99.
     */
    override fun onProgress(progress: Int, message: String) {
        // 将 0-100 转换为 0-99
        val level3Progress = ((progress * 99) / 100).coerceAtMost(99)
        // 确保在主线程更新 UI
        Handler(Looper.getMainLooper()).post {
            activity.updateProgress(level1Progress, level2Progress, level3Progress)
        }
    }
}
