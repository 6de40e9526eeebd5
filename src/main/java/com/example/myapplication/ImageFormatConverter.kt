package com.example.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * 图片格式转换（JPG / PNG / WEBP）。convertImage 会阻塞，调用方自行选择线程。
 */
object ImageFormatConverter {

    enum class ImageFormat(val mimeType: String) {
        JPG("image/jpeg"),
        PNG("image/png"),
        WEBP("image/webp")
    }

    /**
     * Decodes sourceUri and writes it in targetFormat to a cache file named after the source with
     * the target's extension, e.g. "photo.png" to WEBP gives ".../photo.webp". Each call gets its
     * own folder, so equal names never overwrite each other. Returns null on any failure.
     */
    fun convertImage(context: Context, sourceUri: Uri, targetFormat: ImageFormat, quality: Int): File? {
        return try {
            val bitmap = context.contentResolver.openInputStream(sourceUri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            var baseName = "image"
            context.contentResolver.query(sourceUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) baseName = it.getString(0).substringBeforeLast('.').ifEmpty { baseName }
            }
            val dir = File(context.cacheDir, "format_convert/${System.nanoTime()}").apply { mkdirs() }
            val outFile = File(dir, "$baseName.${targetFormat.name.lowercase()}")
            val compressFormat = when (targetFormat) {
                ImageFormat.JPG -> Bitmap.CompressFormat.JPEG
                ImageFormat.PNG -> Bitmap.CompressFormat.PNG
                ImageFormat.WEBP -> Bitmap.CompressFormat.WEBP
            }
            val encoded = if (compressFormat == Bitmap.CompressFormat.JPEG) onWhite(bitmap) else bitmap
            val ok = FileOutputStream(outFile).use { encoded.compress(compressFormat, quality, it) }
            bitmap.recycle()
            if (ok) outFile else null
        } catch (e: Exception) {
            null
        }
    }

    /** JPEG has no alpha: a bitmap with transparency is laid on white, else its clear pixels turn black. */
    fun onWhite(bitmap: Bitmap): Bitmap = if (!bitmap.hasAlpha()) bitmap else
        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
        }

    // 格式化文件大小
    fun formatFileSize(size: Long): String {
        return when {
            size > 1024 * 1024 -> String.format("%.1fMB", size / 1024f / 1024f)
            size > 1024 -> String.format("%dKB", size / 1024)
            else -> String.format("%dB", size)
        }
    }
}
