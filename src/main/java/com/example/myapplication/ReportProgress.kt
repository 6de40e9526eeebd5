/*
 * Passes a progress value straight to the activity's updateProgress.
 */
package com.example.myapplication

private suspend fun ClassicBatchRenamePreviewActivity.reportProgress(progress: Int) {
    updateProgress(progress)
}
