/*
 * Reports first- and second-level progress to the activity, with the third level zero.
 */
package com.example.myapplication

class BatchLevel2ProgressUpdate(
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val level1Progress: Int,
    private val level2Progress: Int
) {
    suspend fun process() {
        activity.updateProgress(level1Progress, level2Progress, 0)
    }
}
