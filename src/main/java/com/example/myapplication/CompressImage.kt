/*
 * Decodes a picked image and re-encodes it in memory until its byte size is at or below a target
 * read from a seek bar. It then writes the result to a fresh folder in the cache, records it in
 * the compression history and opens the result screen. compressImage drives the whole flow.
 * Decoding and encoding run on the IO dispatcher, while the view updates and the activity start
 * run afterwards on the caller's context. PNG output is shrunk only by scaling, while JPEG and
 * WEBP output first goes through a quality search and then through scaling.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the output extension in step with the format compressImage picks from the same name. For
 * example, "a.PNG" stays "a.PNG", "a.heic" becomes "a.jpg", and ".hidden" (dot at index 0) becomes
 * ".hidden.jpg".
 */
private fun encodedOutputName(name: String): String {
    val dot = name.lastIndexOf('.')
    val ext = if (dot > 0) name.substring(dot).lowercase(Locale.ROOT) else ""
    return if (ext in setOf(".png", ".webp", ".jpg", ".jpeg")) name
    else (if (dot > 0) name.substring(0, dot) else name) + ".jpg"
}

/**
 * A compression result's file, in a folder of its own under cacheDir/compress, so a later result
 * of the same name does not overwrite it.
 */
internal fun compressResultFile(cacheDir: File, name: String): File {
    // A new UUID folder on every call gives paths like compress/<uuid>/name, so two results with
    // the same display name never collide.
    val folder = File(cacheDir, "compress/${UUID.randomUUID()}").apply { mkdirs() }
    return File(folder, encodedOutputName(name))
}

private fun compressOutputFile(activity: CompressActivity, displayName: String): File {
    // File(displayName).name drops any directory part, so "a/../b.png" is reduced to "b.png"
    // inside cacheDir.
    val file = File(activity.cacheDir, File(displayName).name)
    // This rejects names that still escape cacheDir. For example, ".." survives File(..).name,
    // resolves to cacheDir's parent, and throws here.
    if (file.canonicalFile.parentFile != activity.cacheDir.canonicalFile) {
        throw SecurityException("Invalid file name: $displayName")
    }
    // Only the checked name is reused; the bytes are written into a fresh UUID folder, not
    // directly into cacheDir.
    return compressResultFile(activity.cacheDir, file.name)
}

/**
 * 记入压缩历史（设置 → 压缩历史）：原图大小从 originalUri 读出，压缩后大小取自 compressedPath 的文件。
 */
internal fun addCompressionRecord(context: Context, originalUri: Uri, compressedPath: String) {
    // The whole original is read just to count its bytes. If the stream is null, the size is 0.
    val originalSize = context.contentResolver.openInputStream(originalUri)?.use { it.readBytes().size.toLong() } ?: 0L
    val compressed = File(compressedPath)
    // For example, 50000 compressed bytes from 200000 original bytes gives 0.25. An original of
    // size 0 gives 0f, so there is no division by zero.
    val ratio = if (originalSize > 0) compressed.length().toFloat() / originalSize else 0f
    // The format label comes from the compressed file's extension, for example "JPG".
    CompressionHistoryManager.addRecord(context, CompressionRecord(UUID.randomUUID().toString(), originalUri.toString(),
        compressedPath, originalSize, compressed.length(), ratio, System.currentTimeMillis(), compressed.extension.uppercase(Locale.ROOT)))
}

/**
 * 图片压缩处理逻辑（支持 IO 异步）
 */
suspend fun compressImage(
    activity: CompressActivity,
    displayName: String,
    seekBar: SeekBar,
    imageUri: Uri?,
    progressBar: ProgressBar,
    btnCompress: Button
) {
    val dotIndex = displayName.lastIndexOf('.')
    val nameWithoutExtCompress = if (dotIndex > 0) displayName.substring(0, dotIndex) else displayName
    // The extension is lowercased so "IMG.PNG" still selects PNG below.
    val extCompress = if (dotIndex > 0) displayName.substring(dotIndex).lowercase(Locale.ROOT) else ""
    // This must match CompressSeekBarListener: progress 0 gives 10 KB, and progress 9 gives 100
    // KB.
    val targetKb = (seekBar.progress + 1) * 10
    val resultMap = withContext(Dispatchers.IO) {
        val inputStream = activity.contentResolver.openInputStream(imageUri!!)
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream?.close()
        // A decode failure throws out of compressImage, so the progress bar and button lines after
        // this block are not reached.
        if (bitmap == null) throw IllegalArgumentException("Cannot decode image: $imageUri")
        // This is the byte limit the output must meet. For example, a 50 KB target gives 51200
        // bytes.
        val minSize = targetKb * 1024
        val format = when (extCompress) {
            ".png" -> Bitmap.CompressFormat.PNG
            ".webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        if (format == Bitmap.CompressFormat.PNG) {
            // PNG：压缩+缩放循环，直到大小达标
            var scaleList = 1.0
            var curBmp = bitmap
            var compressResult: ByteArray? = null
            while (true) {
                val out = ByteArrayOutputStream()
                curBmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                val curList = out.toByteArray()
                if (curList.size <= minSize) {
                    compressResult = curList
                    break
                }
                // 缩小
                scaleList *= 0.9
                // Each size comes from the original bitmap times the running scale, not from the
                // previous scaled copy. For example, 1000×800 becomes 900×720 and then 810×648.
                val newWidth = (bitmap.width * scaleList).toInt()
                val newHeight = (bitmap.height * scaleList).toInt()
                if (newWidth < 32 || newHeight < 32) {
                    // When the limit is reached, the last encoding is kept even though it is still
                    // above minSize.
                    compressResult = curList
                    break
                }
                curBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            }
            val compressFile = compressOutputFile(activity, displayName)
            FileOutputStream(compressFile).use { it.write(compressResult!!) }
            mapOf(
                "only_path" to compressFile.absolutePath,
                "only_name" to displayName,
                "only_size" to compressResult!!.size
            )
        } else {
            // JPEG/WEBP：质量+缩放循环
            // 最高质量已达标时直接保存
            val fullOut = ByteArrayOutputStream()
            bitmap.compress(format, 100, fullOut)
            val fullBytes = fullOut.toByteArray()
            // If full quality already fits, it is saved as is and no search is run.
            if (fullBytes.size <= minSize) {
                val compressFile = compressOutputFile(activity, displayName)
                FileOutputStream(compressFile).use { it.write(fullBytes) }
                return@withContext mapOf(
                    "only_path" to compressFile.absolutePath,
                    "only_name" to displayName,
                    "only_size" to fullBytes.size
                )
            }
            var curBmp = bitmap
            var curWidth = bitmap.width
            var curHeight = bitmap.height
            var scaleList = 1.0
            var compressResult: ByteArray? = null
            // 先尝试只用quality压缩
            while (true) {
                // 二分查找最大quality
                var left = 10
                var right = 100
                var bestQuality = 10
                while (left <= right) {
                    val mid = (left + right) / 2
                    val out = ByteArrayOutputStream()
                    curBmp.compress(format, mid, out)
                    val size = out.toByteArray().size
                    if (size <= minSize) {
                        bestQuality = mid
                        left = mid + 1
                    } else {
                        right = mid - 1
                    }
                }
                // 从最大可行quality向下，找最接近目标大小的结果
                var bestDiff = Int.MAX_VALUE
                var bestBytes: ByteArray? = null
                // Every quality from bestQuality down to 10 is encoded again, and the fitting
                // output with the smallest gap below minSize is kept. If even quality 10 does not
                // fit, bestBytes stays null.
                for (q in bestQuality downTo 10) {
                    val out = ByteArrayOutputStream()
                    curBmp.compress(format, q, out)
                    val bytes = out.toByteArray()
                    if (bytes.size <= minSize) {
                        val diff = minSize - bytes.size
                        if (diff < bestDiff) {
                            bestDiff = diff
                            bestBytes = bytes
                        }
                    }
                }
                if (bestBytes != null) {
                    compressResult = bestBytes
                    curWidth = curBmp.width
                    curHeight = curBmp.height
                    break
                }
                // 只用quality压缩无法达到目标，尝试缩小
                scaleList *= 0.9
                // As in the PNG branch, scaling always starts from the original bitmap.
                val newWidth = (bitmap.width * scaleList).toInt()
                val newHeight = (bitmap.height * scaleList).toInt()
                if (newWidth < 32 || newHeight < 32) {
                    // 缩到极限还不行，直接用最低quality
                    val out = ByteArrayOutputStream()
                    // curBmp is the last scaled copy that was still at least 32 px per side. Its
                    // quality-10 output may still exceed minSize.
                    curBmp.compress(format, 10, out)
                    compressResult = out.toByteArray()
                    curWidth = curBmp.width
                    curHeight = curBmp.height
                    break
                }
                curBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            }
            val compressFile = compressOutputFile(activity, displayName)
            FileOutputStream(compressFile).use { it.write(compressResult!!) }
            mapOf(
                "only_path" to compressFile.absolutePath,
                "only_name" to displayName,
                "only_size" to compressResult!!.size
            )
        }
    }
    // The history record reads the whole original, so it runs on IO too.
    withContext(Dispatchers.IO) { addCompressionRecord(activity, imageUri!!, resultMap["only_path"] as String) }
    // This runs on the caller's context. These view updates need the main thread, so compressImage
    // must be called from there.
    progressBar.visibility = View.GONE
    btnCompress.text = activity.getString(R.string.start_compress)
    btnCompress.isEnabled = true
    // 跳转到结果页
    val intent = Intent(activity, CompressResultActivity::class.java)
    (resultMap["only_path"] as? String)?.let { intent.putExtra("only_path", it) }
    (resultMap["only_name"] as? String)?.let { intent.putExtra("only_name", it) }
    (resultMap["only_size"] as? Int)?.let { intent.putExtra("only_size", it) }
    activity.startActivity(intent)
}
