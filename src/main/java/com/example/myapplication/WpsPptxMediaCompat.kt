/*
 * Checks PPTX bytes as a ZIP archive and opens them with Apache POI, retrying with a more lenient
 * ZIP reader when the standard open fails with errors that point to data descriptors or media. The
 * two scan methods each walk the archive once with ZipInputStream and return false on any failure,
 * so a failed scan never blocks parsing. createFilteredOPCPackage makes a single standard open
 * attempt and yields null on any failure. parsePptxWithMediaFilter tries the standard open first,
 * then the lenient reader, and returns null if both fail. No state is kept between calls.
 */
package com.example.myapplication

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.poi.openxml4j.exceptions.InvalidFormatException
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.openxml4j.util.ZipArchiveThresholdInputStream
import org.apache.poi.openxml4j.util.ZipInputStreamZipEntrySource
import org.apache.poi.xslf.usermodel.XMLSlideShow

object WpsPptxMediaCompat {

    private const val TAG = "WpsPptxMediaCompat"

    /**
     * 检测是否是WPS转换生成的PPT
     */
    fun isWpsGenerated(pptBytes: ByteArray): Boolean {
        // Any failure during the scan, including a corrupt archive, gives false rather than an
        // exception.
        return try {
            val zipIn = ZipInputStream(ByteArrayInputStream(pptBytes))
            var entry = zipIn.nextEntry
            var hasWpsMarkers = false

            while (entry != null) {
                val entryName = entry.name
                // Only entry names are matched and no entry content is read, so
                // "ppt/media/WPS_img.png" counts as a marker.
                if (entryName.contains("wps", ignoreCase = true) ||
                    entryName.contains("kingsoft", ignoreCase = true) ||
                    entryName.contains("WPS", ignoreCase = true)) {
                    hasWpsMarkers = true
                    // The scan stops at the first matching entry.
                    break
                }
                entry = zipIn.nextEntry
            }
            zipIn.close()
            hasWpsMarkers
        } catch (e: Exception) {
            Log.w(TAG, "检测WPS标记失败", e)
            false
        }
    }

    /**
     * 检测媒体文件（尤其是.wps文件）是否有问题的描述符
     * 这些文件可能导致数据描述符错误
     */
    fun hasUnsupportedMediaDescriptors(pptBytes: ByteArray): Boolean {
        return try {
            val zipIn = ZipInputStream(ByteArrayInputStream(pptBytes))
            var entry = zipIn.nextEntry
            var hasProblematicMedia = false

            // The loop ends after the first problematic media entry, so the result never depends
            // on later entries.
            while (entry != null && !hasProblematicMedia) {
                val entryName = entry.name
                // Entries outside these two folders are passed over without being read.
                if (entryName.startsWith("ppt/media/") || entryName.startsWith("ppt/medias/")) {
                    // Lowercasing makes the extension match case-insensitive, for example
                    // "ppt/media/clip.WMV" matches ".wmv".
                    val lowerName = entryName.lowercase()

                    // 可能导致描述符问题的媒体格式
                    val unsupportedExtensions = listOf(".wps", ".kso", ".wmv", ".wma",
                        ".asf", ".flv", ".f4v", ".rm", ".rmvb")
                    if (unsupportedExtensions.any { lowerName.endsWith(it) }) {
                        Log.w(TAG, "检测到不支持的媒体文件扩展名: $entryName")
                        hasProblematicMedia = true
                    }

                    // 检查文件能否正常读取
                    else {
                        try {
                            val buffer = ByteArray(64) // 只读取前64字节检查
                            // This reads up to 64 bytes of the current entry only; -1 means the
                            // entry has no data.
                            val bytesRead = zipIn.read(buffer)

                            // 如果文件大小异常或无法读取，视为问题文件
                            if (entry.size > 0 && bytesRead < 0) {
                                Log.w(TAG, "检测到可能不支持的媒体文件（读取失败）: $entryName")
                                hasProblematicMedia = true
                            }
                        } catch (e: ZipException) {
                            Log.w(TAG, "检测到ZIP异常媒体文件: $entryName", e)
                            hasProblematicMedia = true
                        } catch (e: IOException) {
                            // 文件读取错误可能表明问题文件
                            Log.d(TAG, "读取媒体文件时IO异常（可能正常）: $entryName", e)
                            // 不立即标记为有问题，继续检查其他文件
                        }
                    }
                }
                // Moving to the next entry skips the unread rest of this one. A ZipException
                // thrown here reaches the outer catch, which returns false.
                entry = zipIn.nextEntry
            }
            zipIn.close()
            hasProblematicMedia
        } catch (e: Exception) {
            Log.w(TAG, "检测媒体描述符失败", e)
            false // 检测失败时，假设没有问题，让正常流程处理
        }
    }

    /**
     * 打开OPCPackage，失败时返回null
     */
    fun createFilteredOPCPackage(pptBytes: ByteArray): OPCPackage? {
        return try {
            val inputStream = ByteArrayInputStream(pptBytes)
            // On success the caller owns the package and must close it.
            OPCPackage.open(inputStream)
        } catch (e: InvalidFormatException) {
            // 检查是否是数据描述符错误或媒体文件问题
            if (e.message?.contains("data descriptor", ignoreCase = true) == true ||
                e.message?.contains("media", ignoreCase = true) == true ||
                e.message?.contains("Unsupported feature", ignoreCase = true) == true) {
                Log.w(TAG, "检测到媒体描述符错误，将在解析时跳过", e)
                // 返回null，让上层代码知道需要特殊处理
                null
            } else {
                Log.e(TAG, "OPCPackage格式无效", e)
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建OPCPackage失败", e)
            null
        }
    }

    /**
     * 尝试解析包含媒体文件问题的PPTX
     */
    @Throws(IOException::class)
    fun parsePptxWithMediaFilter(pptBytes: ByteArray): XMLSlideShow? {
        // This is declared outside the try so that every failure path can close a package that is
        // partly built.
        var opcPackage: OPCPackage? = null
        return try {
            // 方法1：尝试直接解析
            try {
                val inputStream = ByteArrayInputStream(pptBytes)
                opcPackage = OPCPackage.open(inputStream)
                val ppt = XMLSlideShow(opcPackage)
                Log.d(TAG, "使用标准OPCPackage成功解析PPTX")
                // This returns straight from the function, and the open package stays with the
                // returned slide show.
                return ppt
            } catch (e: InvalidFormatException) {
                // 检查是否是媒体描述符问题
                if (e.message?.contains("data descriptor", ignoreCase = true) == true ||
                    e.message?.contains("media", ignoreCase = true) == true ||
                    e.message?.contains("Unsupported feature", ignoreCase = true) == true) {

                    Log.w(TAG, "检测到媒体描述符错误（InvalidFormatException），尝试兼容处理", e)
                    // This is non-null only when open succeeded but the XMLSlideShow constructor
                    // failed.
                    opcPackage?.close()
                    opcPackage = null
                } else {
                    // 其他InvalidFormatException，不是媒体问题，重新抛出
                    throw e
                }
            } catch (e: ZipException) {
                // Any ZipException leads to the fallback, whatever its message.
                Log.w(TAG, "检测到ZIP异常，可能是媒体文件描述符问题", e)
                // 如果直接解析失败，尝试使用更宽松的方式
                // 某些媒体文件可能无法被OPCPackage正确处理，但PPT仍然可以读取
                opcPackage?.close()
                opcPackage = null
                // 继续执行下面的兼容模式解析
            } catch (e: UnsupportedOperationException) {
                // POI库不支持的操作，可能是媒体文件问题
                if (e.message?.contains("data descriptor", ignoreCase = true) == true ||
                    e.message?.contains("media", ignoreCase = true) == true) {
                    Log.w(TAG, "检测到不支持的媒体操作异常", e)
                    opcPackage?.close()
                    opcPackage = null
                } else {
                    // This rethrow also ends in the final catch, which returns null.
                    throw e
                }
            }

            // 如果标准方式失败，尝试更宽松的解析方式：允许带数据描述符的 STORED 条目（标准方式拒绝）
            return try {
                // The two true flags ask commons-compress to use Unicode extra fields and to
                // accept STORED entries with data descriptors. POI's threshold stream wraps the
                // reader.
                val inputStream2 = ZipArchiveThresholdInputStream(ZipArchiveInputStream(ByteArrayInputStream(pptBytes), "UTF-8", true, true))
                opcPackage = OPCPackage.open(ZipInputStreamZipEntrySource(inputStream2))
                val ppt = XMLSlideShow(opcPackage)

                // 尝试访问幻灯片列表，但捕获媒体相关错误
                try {
                    // Reading the slides is only a probe, and its result is only logged.
                    val slides = ppt.slides
                    if (slides.isNotEmpty()) {
                        Log.d(TAG, "使用兼容模式成功解析PPTX（跳过媒体异常）")
                    }
                } catch (e3: Exception) {
                    // 如果访问slides时出错，但slideShow已经创建，可以继续使用
                    val errorMsg = e3.message ?: ""
                    // Errors that do not match are rethrown to the generic catch below, which
                    // closes the package and returns null.
                    if (errorMsg.contains("data descriptor", ignoreCase = true) ||
                        errorMsg.contains("media", ignoreCase = true) ||
                        errorMsg.contains("Unsupported feature", ignoreCase = true) ||
                        e3 is ZipException ||
                        e3 is UnsupportedOperationException) {
                        Log.w(TAG, "访问slides时遇到媒体异常，但slideShow已创建，继续使用", e3)
                        // 不抛出异常，继续使用slideShow
                    } else {
                        throw e3
                    }
                }
                // The caller must close this slide show, which holds the package open.
                ppt
            } catch (e2: InvalidFormatException) {
                Log.e(TAG, "兼容模式解析失败（InvalidFormatException）", e2)
                opcPackage?.close()
                null
            } catch (e2: ZipException) {
                Log.e(TAG, "兼容模式解析失败（ZipException）", e2)
                opcPackage?.close()
                null
            } catch (e2: UnsupportedOperationException) {
                Log.e(TAG, "兼容模式解析失败（UnsupportedOperationException）", e2)
                opcPackage?.close()
                null
            } catch (e2: Exception) {
                Log.e(TAG, "兼容模式解析失败", e2)
                opcPackage?.close()
                null
            }

        } catch (e: Exception) {
            // This is reached only by exceptions rethrown from the first attempt.
            Log.e(TAG, "解析PPTX失败（最终异常）", e)
            opcPackage?.close()
            return null
        }
    }
}
