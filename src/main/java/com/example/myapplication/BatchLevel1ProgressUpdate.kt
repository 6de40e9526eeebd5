/*
 * Reports a first-level progress value to the activity with deeper levels zeroed.
 */
package com.example.myapplication

class BatchLevel1ProgressUpdate(
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val level1Progress: Int
) {
    suspend fun process() {
        activity.updateProgress(level1Progress, 0, 0)
    }
}
