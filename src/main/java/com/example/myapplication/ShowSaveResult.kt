/*
 * Hides the overlay, then shows and returns a dialog with the success and failure counts, read
 * from each Ref.IntRef's element at the moment of the call.
 */
package com.example.myapplication

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// 显示保存结果
private suspend fun ClassicBatchRenamePreviewActivity.showSaveResult(
    successCount: Ref.IntRef,
    failCount: Ref.IntRef
): AlertDialog {
    hideOverlay()

    return AlertDialog.Builder(this)
        .setTitle(getString(R.string.save_completed))
        .setMessage(getString(R.string.save_result, successCount.element, failCount.element))
        .setPositiveButton(getString(R.string.ok), null)
        .show()
}
