/*
 * Reports and frees disk space the app treats as disposable: the regular cache directories, files
 * with temporary-looking names in the files directories, temp_/cache_ databases, and
 * shared-preference files not on a keep list. getTotalCacheSize walks these locations and sums
 * their bytes, and getTotalCacheSizeStr turns the total into a readable label. clearAllCache
 * removes only the cache directories and the temporary files. clearCacheSafe also removes those
 * databases and preferences and clears Glide and WebView data. getDirSize and deleteDir do the
 * recursive walking for every caller, and each treats a null or missing directory as empty.
 */
package com.example.myapplication

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebStorage
import com.bumptech.glide.Glide
import java.io.File

/**
 * 缓存管理器：计算和清理应用所有缓存，包括 WebView、SharedPreferences、临时数据库等
 */
object CacheManager {

    private const val TAG = "CacheManager"

    /**
     * 计算所有缓存总大小
     */
    fun getTotalCacheSize(context: Context): Long {
        var totalSize = 0L

        // 常规缓存目录
        totalSize += getDirSize(context.cacheDir)
        // externalCacheDir can be null, for example when shared storage is not available, so that
        // location then adds nothing.
        context.externalCacheDir?.let { totalSize += getDirSize(it) }

        // filesDir 中的临时文件（以特定前缀开头或 .tmp 结尾）
        context.filesDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("file_conv_") ||
                file.name.startsWith("converted_") ||
                file.name.startsWith("video_conv_") ||
                file.name.startsWith("temp_") ||
                file.name.startsWith("tmp_") ||
                file.name.endsWith(".tmp")) {
                // A matching entry may be a directory, so its contents are summed recursively; for
                // a directory, length() alone would not give the size of its contents.
                totalSize += if (file.isDirectory) getDirSize(file) else file.length()
            }
        }

        // externalFilesDir 中的临时文件
        context.getExternalFilesDir(null)?.listFiles()?.forEach { file ->
            if (file.name.startsWith("file_conv_") ||
                file.name.startsWith("converted_") ||
                file.name.startsWith("video_conv_") ||
                file.name.startsWith("temp_") ||
                file.name.startsWith("tmp_") ||
                file.name.endsWith(".tmp")) {
                totalSize += if (file.isDirectory) getDirSize(file) else file.length()
            }
        }

        // 临时数据库
        try {
            // Databases and shared_prefs live beside the standard app directories under dataDir.
            // The filter here must stay the same as step 6 of clearCacheSafe, or the reported size
            // and the freed space will differ.
            val dbDir = File(context.applicationInfo.dataDir, "databases")
            dbDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("temp_") || 
                    file.name.startsWith("cache_")) {
                    totalSize += file.length()
                }
            }
        } catch (e: Exception) {
            // 忽略错误
        }

        // SharedPreferences 缓存（排除功能必需的配置文件）
        try {
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            // Files are kept by substring match, so any file whose name contains a listed token is
            // kept, even with a prefix or suffix around it. The same list appears in step 7 of
            // clearCacheSafe and must change together with it.
            prefsDir.listFiles()?.forEach { file ->
                if (!file.name.contains("theme_prefs") && // 主题设置
                    !file.name.contains("quick_action") && // 快速操作
                    !file.name.contains("reward_ad_prefs") && // 奖励广告
                    !file.name.contains("compression_history") && // 压缩历史
                    !file.name.contains("privacy_consent_prefs") && // 隐私同意
                    !file.name.contains("splash_prefs") && // 启动页
                    !file.name.contains("layout_prefs") && !file.name.contains("language_prefs") && // 布局、语言
                    !file.name.contains("classic_time_prefs")) { // 经典模式时长
                    totalSize += file.length()
                }
            }
        } catch (e: Exception) {
            // 忽略错误
        }

        // Every category is summed, including the databases and preferences that only
        // clearCacheSafe deletes, so after clearAllCache this total can still be above zero.
        return totalSize
    }

    /**
     * The value comes from formatSize, for example 1536 bytes gives "1.5 KB".
     */
    fun getTotalCacheSizeStr(context: Context): String {
        return formatSize(getTotalCacheSize(context))
    }

    /**
     * 清理所有缓存
     */
    fun clearAllCache(context: Context) {
        // 常规缓存
        deleteDir(context.cacheDir)
        // No database or preference file is touched here. Those are only removed by
        // clearCacheSafe.
        context.externalCacheDir?.let { deleteDir(it) }

        // 内部和外部文件目录中的临时文件（与 clearCacheSafe 第 2、3 步相同）；保存的文件留下
        listOfNotNull(context.filesDir, context.getExternalFilesDir(null)).forEach { dir ->
            dir.listFiles()?.filter { file ->
                listOf("file_conv_", "converted_", "video_conv_", "temp_", "tmp_").any { file.name.startsWith(it) } ||
                    file.name.endsWith(".tmp")
            }?.forEach { deleteDir(it) }
        }
    }

    /**
     * 深度清理缓存，保留功能必需的偏好文件
     */
    fun clearCacheSafe(context: Context) {
        // Steps 1 to 3 have no try blocks of their own, so a failure there skips all later steps.
        // Steps 4 to 9 each catch their own errors so that the remaining steps still run.
        try {
            Log.d(TAG, "开始深度清理缓存...")

            // 1. 清理常规缓存目录
            deleteDir(context.cacheDir)
            Log.d(TAG, "已清理 cacheDir")

            context.externalCacheDir?.let { 
                deleteDir(it)
                Log.d(TAG, "已清理 externalCacheDir")
            }

            // 2. 清理临时转换的文件（以特定前缀开头的文件）
            context.filesDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("file_conv_") || 
                    file.name.startsWith("converted_") ||
                    file.name.startsWith("video_conv_") ||
                    file.name.startsWith("temp_") ||
                    file.name.startsWith("tmp_") ||
                    file.name.endsWith(".tmp")) {
                    deleteDir(file)
                }
            }
            Log.d(TAG, "已清理 filesDir 中的临时文件")

            // 3. 清理外部临时文件
            context.getExternalFilesDir(null)?.listFiles()?.forEach { file ->
                if (file.name.startsWith("file_conv_") || 
                    file.name.startsWith("converted_") ||
                    file.name.startsWith("video_conv_") ||
                    file.name.startsWith("temp_") ||
                    file.name.startsWith("tmp_") ||
                    file.name.endsWith(".tmp")) {
                    deleteDir(file)
                }
            }
            Log.d(TAG, "已清理 externalFilesDir 中的临时文件")

            // 4. 清理 Glide 图片缓存
            try {
                // Glide requires clearDiskCache off the main thread and clearMemory on it, so
                // each call is run on the thread it needs.
                val glide = Glide.get(context)
                // On the main thread, memory is cleared at once and the disk cache is cleared on a
                // new thread. On any other thread, the disk cache is cleared at once and the
                // memory clear is posted to the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    glide.clearMemory()
                    Thread {
                        try {
                            glide.clearDiskCache()
                        } catch (e: Exception) {
                            Log.e(TAG, "清理 Glide 缓存失败", e)
                        }
                    }.start()
                } else {
                    glide.clearDiskCache()
                    Handler(Looper.getMainLooper()).post { glide.clearMemory() }
                }
                // This log can appear before the background disk clear or the posted memory clear
                // has finished, because neither is awaited.
                Log.d(TAG, "已清理 Glide 缓存")
            } catch (e: Exception) {
                Log.e(TAG, "清理 Glide 缓存失败", e)
            }

            // 5. 清理 WebView 缓存
            try {
                // WebView 缓存目录
                val webviewCache = File(context.cacheDir, "webviewCache")
                deleteDir(webviewCache)
                
                // WebView 的其他缓存目录
                val webviewCache2 = File(context.cacheDir, "webview")
                deleteDir(webviewCache2)
                
                // 使用 WebStorage API 清理
                WebStorage.getInstance().deleteAllData()
                
                Log.d(TAG, "已清理 WebView 缓存")
            } catch (e: Exception) {
                Log.e(TAG, "清理 WebView 缓存失败", e)
            }

            // 6. 清理临时数据库
            try {
                val dbDir = File(context.applicationInfo.dataDir, "databases")
                dbDir.listFiles()?.forEach { file ->
                    // 只清理临时数据库及其日志文件
                    if (file.name.startsWith("temp_") || 
                        file.name.startsWith("cache_")) {
                        // Names are matched by prefix, so a temp_ or cache_ database is deleted
                        // together with its own journal, -wal and -shm files.
                        // Only top-level entries are removed. This filter must stay identical to
                        // the one in getTotalCacheSize, or the reported size and the freed space
                        // will differ.
                        file.delete()
                    }
                }
                Log.d(TAG, "已清理临时数据库")
            } catch (e: Exception) {
                Log.e(TAG, "清理数据库缓存失败", e)
            }

            // 7. 清理 SharedPreferences 文件
            try {
                val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
                prefsDir.listFiles()?.forEach { file ->
                    // 保留所有功能必需的配置文件，删除其余偏好文件
                    if (!file.name.contains("theme_prefs") && // 主题设置
                        !file.name.contains("quick_action") && // 快速操作
                        !file.name.contains("reward_ad_prefs") && // 奖励广告
                        !file.name.contains("compression_history") && // 压缩历史
                        !file.name.contains("privacy_consent_prefs") && // 隐私同意
                        !file.name.contains("splash_prefs") && // 启动页
                        !file.name.contains("layout_prefs") && !file.name.contains("language_prefs") && // 布局、语言
                        !file.name.contains("classic_time_prefs")) { // 经典模式时长
                        // The result of delete() is ignored, so the log line below is written even
                        // when the file stays.
                        file.delete()
                        Log.d(TAG, "已删除 SharedPreferences: ${file.name}")
                    }
                }
                Log.d(TAG, "已清理 SharedPreferences 缓存")
            } catch (e: Exception) {
                Log.e(TAG, "清理 SharedPreferences 失败", e)
            }

            // 8. 清理代码缓存
            try {
                // deleteDir returns true without doing anything when the target does not exist, so
                // this step and the ones that follow are harmless when step 1 has already removed
                // the directory.
                val codeCache = File(context.cacheDir, "code_cache")
                deleteDir(codeCache)
                Log.d(TAG, "已清理代码缓存")
            } catch (e: Exception) {
                Log.e(TAG, "清理代码缓存失败", e)
            }

            // 9. 清理图片及临时缓存目录
            try {
                val imageCacheDirs = listOf(
                    File(context.cacheDir, "image_cache"),
                    File(context.cacheDir, "thumbnails"),
                    File(context.cacheDir, "temp"),
                    File(context.cacheDir, "tmp")
                )
                imageCacheDirs.forEach { deleteDir(it) }
                Log.d(TAG, "已清理其他缓存目录")
            } catch (e: Exception) {
                Log.e(TAG, "清理其他缓存目录失败", e)
            }

            Log.d(TAG, "深度清理缓存完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存过程中发生错误", e)
            // The caller still gets the exception, but anything deleted before the failure stays
            // deleted.
            throw e // 重新抛出异常
        }
    }

    /**
     * 递归计算目录大小
     */
    private fun getDirSize(dir: File?): Long {
        // A missing directory counts as 0. When listFiles() returns null, because the path is not
        // a directory or cannot be read, the size is also 0.
        if (dir == null || !dir.exists()) return 0
        var size = 0L
        dir.listFiles()?.forEach {
            // Sizes are summed depth-first. A directory entry adds only the bytes of the files
            // beneath it, never any size for the entry itself.
            size += if (it.isDirectory) getDirSize(it) else it.length()
        }
        return size
    }

    /**
     * 递归删除目录
     */
    private fun deleteDir(dir: File?): Boolean {
        // A null or missing path already counts as deleted, so callers can pass optional
        // directories.
        if (dir == null || !dir.exists()) return true
        // Children are removed first because File.delete() fails on a non-empty directory. For a
        // plain file, listFiles() returns null and only the final delete runs, so this also
        // removes single temporary files.
        dir.listFiles()?.forEach {
            if (it.isDirectory) deleteDir(it) else it.delete()
        }
        // Only the outcome for the top path is reported. Failed deletes of children are not
        // checked, and they make this final delete fail too.
        return dir.delete()
    }

    /**
     * 格式化文件大小为字符串（B, KB, MB, GB）
     */
    private fun formatSize(size: Long): String {
        // Units step by 1024. For example, 1023 gives "1023 B", 1048576 gives "1.0 MB" and
        // 1073741824 gives "1.00 GB". String.format uses the default locale, so the decimal
        // separator can be a comma.
        if (size < 1024) return "$size B"
        val kb = size / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }
}
