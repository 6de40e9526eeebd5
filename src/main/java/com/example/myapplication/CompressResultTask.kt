/*
 * Reads one image from a content Uri, encodes it to fit a byte budget and writes the bytes to a
 * file in the cache directory. It returns a map whose keys CompressBatchTask reads back. PNG
 * output only shrinks the bitmap, while JPEG and WEBP first search encoder quality and then
 * shrink. An image that can't be decoded, or a name that resolves outside the cache directory,
 * ends in an IllegalArgumentException thrown out of run.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Compresses one image to at most kb KiB and writes the result into a folder of its own in the
 * cache directory under fileNameInput, with .jpg for a name whose extension is encoded as JPEG.
 */
class CompressResultTask(
    private val activity: CompressActivity,
    private val uri: Uri,
    private val kb: Int,
    private val extPart: String,
    private val fileNameInput: String
) {
    suspend fun run(): Map<String, Any> {
        val inputStream = activity.contentResolver.openInputStream(uri)
        val originalBitmap = BitmapFactory.decodeStream(inputStream)
        inputStream?.close()
        if (originalBitmap == null) throw IllegalArgumentException("Cannot decode image: $uri")
        // Budget in bytes; for example, kb = 200 gives 204800.
        val maxSize = kb * 1024

        // Only .png and .webp pick their own encoders, so .jpg, .jpeg or any other extension is
        // encoded as JPEG.
        val format = when (extPart) {
            ".png" -> Bitmap.CompressFormat.PNG
            ".webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }

        var bestBytes = ByteArray(0)
        // The PNG encoder ignores the quality setting, so only the pixel size is lowered. Each
        // round rescales the original by a further factor of 0.9, for example 1000×800, then
        // 900×720, then 810×648. Once either side would fall under 32 px, the last encoding is
        // kept even if it still exceeds the budget.
        if (format == Bitmap.CompressFormat.PNG) {
            var scale = 1.0
            var resizedBitmap = originalBitmap
            while (true) {
                val baos = ByteArrayOutputStream()
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val bytes = baos.toByteArray()
                if (bytes.size <= maxSize) {
                    bestBytes = bytes
                    break
                }
                scale *= 0.9
                val newWidth = (originalBitmap.width * scale).toInt()
                val newHeight = (originalBitmap.height * scale).toInt()
                if (newWidth < 32 || newHeight < 32) {
                    bestBytes = bytes
                    break
                }
                resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
            }
            return saveResult(bestBytes)
        } else {
            // JPEG/WEBP: 先以最高质量尝试
            val baos = ByteArrayOutputStream()
            originalBitmap.compress(format, 100, baos)
            val bytes = baos.toByteArray()
            if (bytes.size <= maxSize) {
                // 不用缩小尺寸就能满足目标大小
                return saveResult(bytes)
            }
            // 如果不行再降低质量、缩小尺寸
            var scale = 1.0
            var resizedBitmap = originalBitmap
            while (true) {
                if (scale != 1.0) {
                    // Each round rescales from the original bitmap, so the factor compounds as
                    // 0.9, 0.81 and so on of the original size.
                    resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (originalBitmap.width * scale).toInt(), (originalBitmap.height * scale).toInt(), true)
                }
                val left = 10
                val right = 100
                var bestQuality = left
                var smallestDiff = Int.MAX_VALUE
                var foundBytes: ByteArray? = null
                var l = left
                var r = right
                // 二分查找满足目标大小的最高质量
                while (l <= r) {
                    val mid = (l + r) / 2
                    val baosMid = ByteArrayOutputStream()
                    resizedBitmap.compress(format, mid, baosMid)
                    val bytesMid = baosMid.toByteArray()
                    if (bytesMid.size <= maxSize) {
                        l = mid + 1
                        bestQuality = mid
                    } else {
                        r = mid - 1
                    }
                }
                // 从该质量向下挑选最接近目标大小的结果
                for (quality in bestQuality downTo left) {
                    val baosFinal = ByteArrayOutputStream()
                    resizedBitmap.compress(format, quality, baosFinal)
                    val bytesFinal = baosFinal.toByteArray()
                    if (bytesFinal.size <= maxSize) {
                        val diff = maxSize - bytesFinal.size
                        if (diff < smallestDiff) {
                            smallestDiff = diff
                            foundBytes = bytesFinal
                        }
                    }
                }
                if (foundBytes != null) {
                    bestBytes = foundBytes
                    break
                } else {
                    scale *= 0.9
                    val newWidth = (originalBitmap.width * scale).toInt()
                    val newHeight = (originalBitmap.height * scale).toInt()
                    // Below 32 px, the current bitmap is encoded at quality 10 and accepted even
                    // if it is still over the budget.
                    if (newWidth < 32 || newHeight < 32) {
                        val baosFinal = ByteArrayOutputStream()
                        resizedBitmap.compress(format, 10, baosFinal)
                        bestBytes = baosFinal.toByteArray()
                        break
                    }
                }
            }
            return saveResult(bestBytes)
        }
    }

    /**
     * Returns the path, the name and the byte count.
     */
    private fun saveResult(bytes: ByteArray): Map<String, Any> {
        // Only the last path segment of the checked name is passed on. only_name keeps
        // fileNameInput as given, and only_size is the number of bytes written.
        val outputFile = compressResultFile(activity.cacheDir, resolveInCacheDir(fileNameInput).name)
        FileOutputStream(outputFile).use { it.write(bytes) }
        return mapOf(
            "only_path" to outputFile.absolutePath,
            "only_name" to fileNameInput,
            "only_size" to bytes.size
        )
    }

    private fun resolveInCacheDir(name: String): File {
        val baseDir = activity.cacheDir.canonicalFile
        val target = File(baseDir, name).canonicalFile
        // Both paths are canonical, so a name with a separator or .. resolves to a different
        // parent and is rejected: a/b.jpg and ../b.jpg both throw.
        if (target.parentFile?.path != baseDir.path) {
            throw IllegalArgumentException("Invalid output file name: $name")
        }
        return target
    }
}
