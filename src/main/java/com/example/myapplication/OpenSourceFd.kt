/*
 * Opens the source Uri read-only through the activity's content resolver.
 */
package com.example.myapplication

import android.net.Uri
import android.os.ParcelFileDescriptor

// 打开源文件的 ParcelFileDescriptor
private suspend fun ClassicBatchRenamePreviewActivity.openSourceFd(srcUri: Uri): ParcelFileDescriptor? {
    return contentResolver.openFileDescriptor(srcUri, "r")
}
