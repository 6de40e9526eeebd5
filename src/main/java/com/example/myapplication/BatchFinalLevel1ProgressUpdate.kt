/*
 * Pushes one fixed first-level progress value to the activity, zeroing both deeper levels.
 */
package com.example.myapplication

class BatchFinalLevel1ProgressUpdate(
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val finalLevel1Progress: Int
) {
    suspend fun process() {
        activity.updateProgress(finalLevel1Progress, 0, 0)
    }
}
