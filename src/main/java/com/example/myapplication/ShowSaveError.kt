/*
 * Hides the overlay first, then shows and returns a dialog containing the exception message with a
 * single dismiss button.
 */
package com.example.myapplication

import androidx.appcompat.app.AlertDialog

// 显示保存错误
private suspend fun ClassicBatchRenamePreviewActivity.showSaveError(
    e: Exception
): AlertDialog {
    hideOverlay()

    return AlertDialog.Builder(this)
        .setTitle("保存失败")
        .setMessage("保存过程中发生错误: ${e.message}")
        .setPositiveButton(getString(R.string.ok), null)
        .show()
}
