/*
 * Hides the overlay and clears the processing flag, then builds, shows and returns a dialog
 * containing the exception's message.
 */
package com.example.myapplication

import androidx.appcompat.app.AlertDialog

/**
 * 显示去背景错误
 */
suspend fun ClassicImageRemoveBackgroundActivity.showRemoveBackgroundError(e: Exception): AlertDialog {
    hideOverlay()
    isProcessing = false

    return AlertDialog.Builder(this)
        .setTitle("去背景失败")
        .setMessage("去背景过程中发生错误: ${e.message}")
        .setPositiveButton("确定", null)
        .show()
}
