/*
 * Shows a three-column preview of files converted earlier, received as a serialized list in the
 * launching intent, and copies them all into a per-minute subfolder of a save location. The
 * location is either a folder tree picked through the system document picker, kept in baseDirUri,
 * or, when none is picked, a fixed folder chosen by each file's type. Setup runs in order: views
 * are bound, then styled and wired, then the intent list is read, because the preview and folder
 * path need both views and data. Saving runs on an IO coroutine in memory-sized batches, shows
 * progress on an overlay, counts successes and failures, and closes the activity when done.
 */
package com.example.myapplication

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicMixedFormatConvertSaveActivity : AppCompatActivity() {

    private lateinit var rvConverted: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView
    /**
     * Tree URI returned by the folder picker; while null, saving and the path preview fall back to
     * the type-based default folders.
     */
    private var baseDirUri: Uri? = null

    /**
     * Serializable so a list of these can travel as an intent extra; type selects the default
     * folder and whether the saved copy is media-scanned, and an empty convertedPath marks a
     * failed conversion.
     */
    data class ConvertedFile(
        val originalUri: String,
        val convertedPath: String,
        val displayName: String,
        val sourceFormat: String,
        val targetFormat: String,
        val type: String
    ) : Serializable

    /**
     * Filled once from the intent, handed to the preview adapter and read by the save loop; its
     * first entry decides the default folder shown in the preview.
     */
    private val convertedFiles = mutableListOf<ConvertedFile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_mixed_format_convert_save)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvConverted = findViewById(R.id.rv_converted_files)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        // Status bar and background follow the dark-mode setting; in light mode the
        // light-status-bar flag is set so the status icons stay visible on the white bar.
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor =
            if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        window.decorView.systemUiVisibility =
            if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val rootLayout = findViewById<View>(R.id.root_layout)
        rootLayout.setBackgroundColor(
            if (isDark) android.graphics.Color.parseColor("#181818")
            else android.graphics.Color.WHITE
        )

        // 3列网格布局
        rvConverted.layoutManager = GridLayoutManager(this, 3)

        btnChangeFolder.setOnClickListener {
            // 实现选择保存文件夹
            showChangeFolderDialog()
        }
        btnSaveAll.setOnClickListener {
            // An empty list makes the button do nothing, so no overlay appears when there is
            // nothing to save.
            if (convertedFiles.isEmpty()) return@setOnClickListener
            // 实现保存到选定文件夹
            startSaveAll()
        }
        // Shows the fallback path at first; it is refreshed after the intent data arrives because
        // the default depends on the first file's type.
        updateFolderPathPreview()
    }

    private fun initDataFromIntent() {
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("converted_files") as? ArrayList<*>
        if (list != null) {
            convertedFiles.clear()
            for (item in list) {
                if (item == null) continue
                try {
                    // Fields are read by name through reflection from whatever class each item
                    // has, so any serializable class with these six fields is accepted, not only
                    // this activity's ConvertedFile.
                    val itemClass = item::class.java
                    val originalUriField = itemClass.getDeclaredField("originalUri")
                    originalUriField.isAccessible = true
                    val convertedPathField = itemClass.getDeclaredField("convertedPath")
                    convertedPathField.isAccessible = true
                    val displayNameField = itemClass.getDeclaredField("displayName")
                    displayNameField.isAccessible = true
                    val sourceFormatField = itemClass.getDeclaredField("sourceFormat")
                    sourceFormatField.isAccessible = true
                    val targetFormatField = itemClass.getDeclaredField("targetFormat")
                    targetFormatField.isAccessible = true
                    val typeField = itemClass.getDeclaredField("type")
                    typeField.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    convertedFiles.add(
                        ConvertedFile(
                            originalUri = originalUriField.get(item) as String,
                            convertedPath = convertedPathField.get(item) as String,
                            displayName = displayNameField.get(item) as String,
                            sourceFormat = sourceFormatField.get(item) as String,
                            targetFormat = targetFormatField.get(item) as String,
                            type = typeField.get(item) as String
                        )
                    )
                } catch (e: Exception) {
                    // A missing field or a non-String value throws above; that item is skipped and
                    // the rest of the list still loads.
                    e.printStackTrace()
                }
            }
        }
        bindConvertedFiles()
        updateFolderPathPreview()
    }

    private fun bindConvertedFiles() {
        val adapter = ClassicMixedFormatConvertPreviewAdapter(convertedFiles)
        rvConverted.adapter = adapter
    }

    /**
     * With a picked folder the tree URI string is returned; it serves only as preview text, since
     * saveSingleFile handles the URI case itself before calling this.
     */
    private fun getBaseDirForFile(file: ConvertedFile): String {
        // 优先使用用户选择的文件夹
        if (baseDirUri != null) {
            return baseDirUri.toString()
        }

        // video, music and file map to subfolders of the public Movies, Music and Downloads
        // directories; any other type goes under the app's own external files directory.
        return when (file.type) {
            "video" -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "极速压图/经典级布局/更多格式转换/视频格式转换/").absolutePath
            "music" -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "极速压图/经典级布局/更多格式转换/音乐格式转换/").absolutePath
            "file" -> File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "极速压图/经典级布局/更多格式转换/文件格式转换/").absolutePath
            else -> File(getExternalFilesDir(null), "极速压图/经典级布局/更多格式转换/").absolutePath
        }
    }

    private fun getBaseDir(): String {
        return if (baseDirUri != null) {
            baseDirUri.toString()
        } else {
            // 使用第一个文件的类型确定默认目录
            if (convertedFiles.isNotEmpty()) {
                // The first file's type stands for the whole list, so a mixed list shows one
                // default folder in the preview even though each file is saved by its own type.
                getBaseDirForFile(convertedFiles[0])
            } else {
                File(getExternalFilesDir(null), "极速压图/经典级布局/更多格式转换/").absolutePath
            }
        }
    }

    /**
     * Called after the picker returns, so the preview switches to the chosen tree at once.
     */
    private fun setBaseDir(uri: Uri) {
        baseDirUri = uri
        updateFolderPathPreview()
    }

    /**
     * Pattern is year, month, day, underscore, hour, minute, so saves within the same minute share
     * one folder; saveSingleFile takes the name again for each file, so a save running past a
     * minute boundary spreads its files over two folders.
     */
    private fun currentMinuteFolderName(): String {
        // 按分钟生成文件夹名称
        return SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
    }

    private fun updateFolderPathPreview() {
        val base = getBaseDir()
        val folder = currentMinuteFolderName()
        val displayPath = if (base.startsWith("content://") || base.startsWith("file://")) {
            base
        } else {
            base
        }
        // Only a preview; the minute shown is the time of the last refresh, not of the save.
        tvFolderPath.text = "$displayPath/$folder"
    }

    private fun showChangeFolderDialog() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The result arrives in onActivityResult, matched by REQUEST_CODE_FOLDER_PICKER.
        startActivityForResult(intent, REQUEST_CODE_FOLDER_PICKER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or another request code leaves the current folder unchanged.
        if (requestCode == REQUEST_CODE_FOLDER_PICKER && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // 请求持久化权限
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // A persistable grant keeps read and write access to the tree after this activity
                // or process ends, instead of only for this session.
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                setBaseDir(uri)
            }
        }
    }

    companion object {
        /**
         * Any value works as long as it differs from other request codes this activity starts.
         */
        private const val REQUEST_CODE_FOLDER_PICKER = 2001
    }

    // 保存逻辑相关成员
    private fun startSaveAll() {
        // Repeats the button's empty check so a direct call with no files returns before the
        // overlay is shown.
        if (convertedFiles.isEmpty()) {
            android.util.Log.d("ClassicMixedFormatConvertSave", "保存失败：没有需要保存的文件")
            return
        }

        android.util.Log.d("ClassicMixedFormatConvertSave", "开始保存，共 ${convertedFiles.size} 个文件")
        showOverlay()

        // Copies run on the IO dispatcher and UI changes go back to Main through withContext;
        // lifecycleScope cancels the job if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 动态批次控制
                val batchSize = detectBatchSize()
                // For example 10 files with a batch size of 4 give three batches of 4, 4 and 2.
                val batches = convertedFiles.chunked(batchSize)
                val totalBatches = batches.size
                
                android.util.Log.d("ClassicMixedFormatConvertSave", "批次大小: $batchSize, 总批次数: $totalBatches")

                var savedCount = 0
                var failedCount = 0

                for ((batchIndex, batch) in batches.withIndex()) {
                    val currentBatch = batchIndex + 1
                    android.util.Log.d("ClassicMixedFormatConvertSave", "开始处理第 $currentBatch/$totalBatches 批，包含 ${batch.size} 个文件")
                    
                    // A failed or throwing file is counted and logged and the loop goes on, so one
                    // bad file does not stop the rest.
                    for (file in batch) {
                        try {
                            val success = saveSingleFile(file)
                            if (success) {
                                savedCount++
                                android.util.Log.d("ClassicMixedFormatConvertSave", "保存成功: ${file.displayName} (${file.sourceFormat}→${file.targetFormat})")
                            } else {
                                failedCount++
                                android.util.Log.w("ClassicMixedFormatConvertSave", "保存失败: ${file.displayName} (文件不存在或保存出错)")
                            }
                        } catch (e: Exception) {
                            failedCount++
                            android.util.Log.e("ClassicMixedFormatConvertSave", "保存异常: ${file.displayName}", e)
                        }
                    }
                    
                    // Progress counts batches, not files: with three batches it reads 33, 66 and
                    // 100 by integer division.
                    val progress = (currentBatch * 100) / totalBatches
                    withContext(Dispatchers.Main) {
                        updateProgress(progress)
                    }
                    
                    android.util.Log.d("ClassicMixedFormatConvertSave", "第 $currentBatch/$totalBatches 批处理完成，进度: $progress%")
                    // As a suspending call, delay also lets a cancelled coroutine stop between
                    // batches.
                    delay(100) // 批次间短暂暂停
                }

                android.util.Log.d("ClassicMixedFormatConvertSave", "所有文件保存完成！成功: $savedCount, 失败: $failedCount")

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ClassicMixedFormatConvertSaveActivity, "保存完成（成功: $savedCount, 失败: $failedCount）", Toast.LENGTH_SHORT).show()
                    // Closes the screen after a full run; the overlay is hidden in finally either
                    // way.
                    finish()
                }
            } catch (e: Exception) {
                android.util.Log.e("ClassicMixedFormatConvertSave", "保存过程发生异常", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ClassicMixedFormatConvertSaveActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    hideOverlay()
                }
            } finally {
                // Runs after success and after failure, so the overlay does not stay up.
                withContext(Dispatchers.Main) { hideOverlay() }
            }
        }
    }

    /**
     * Expected failures return false rather than throw, so the caller only counts results. A
     * picked tree is written through DocumentFile; otherwise plain File I/O writes into the type's
     * default folder.
     */
    private fun saveSingleFile(file: ConvertedFile): Boolean {
        return try {
            // 检查文件是否已成功转换
            if (file.convertedPath.isEmpty()) {
                android.util.Log.w("ClassicMixedFormatConvertSave", "文件转换失败，无法保存: ${file.displayName} (${file.sourceFormat}→${file.targetFormat})")
                return false
            }
            
            val src = File(file.convertedPath)
            if (!src.exists()) {
                android.util.Log.w("ClassicMixedFormatConvertSave", "源文件不存在: ${file.convertedPath}")
                return false
            }

            val folderName = currentMinuteFolderName()
            
            // 优先使用 DocumentFile API 处理文件夹选择器选择的路径
            if (baseDirUri != null) {
                // A null root here ends the save for this file.
                val baseDocFile = DocumentFile.fromTreeUri(this@ClassicMixedFormatConvertSaveActivity, baseDirUri!!)
                if (baseDocFile == null) {
                    android.util.Log.e("ClassicMixedFormatConvertSave", "无法访问选择的文件夹")
                    return false
                }
                
                // 使用按分钟生成的文件夹名
                var targetDocFolder = baseDocFile.findFile(folderName)
                
                if (targetDocFolder == null) {
                    targetDocFolder = baseDocFile.createDirectory(folderName)
                }

                if (targetDocFolder == null) {
                    android.util.Log.e("ClassicMixedFormatConvertSave", "无法创建目标文件夹: $folderName")
                    return false
                }

                // 检查文件是否已存在，如果存在则先删除
                val existingFile = targetDocFolder.findFile(file.displayName)
                // An earlier copy with the same name in this folder is removed first, so the new
                // copy replaces it.
                if (existingFile != null) {
                    existingFile.delete()
                    android.util.Log.d("ClassicMixedFormatConvertSave", "删除已存在的文件: ${file.displayName}")
                }

                // The MIME type comes from the target format, e.g. mp4 gives video/mp4.
                val targetDocFile = targetDocFolder.createFile(getMimeType(file.targetFormat), file.displayName)
                if (targetDocFile == null) {
                    android.util.Log.e("ClassicMixedFormatConvertSave", "无法创建目标文件: ${file.displayName}")
                    return false
                }

                // use closes both streams even if the copy throws; a null output stream falls to
                // run, which returns false from saveSingleFile.
                contentResolver.openOutputStream(targetDocFile.uri)?.use { output ->
                    src.inputStream().use { input ->
                        input.copyTo(output)
                    }
                } ?: run {
                    android.util.Log.e("ClassicMixedFormatConvertSave", "无法打开输出流: ${targetDocFile.uri}")
                    return false
                }
                android.util.Log.d("ClassicMixedFormatConvertSave", "文件保存成功 (DocumentFile): ${targetDocFile.uri}, 源文件大小: ${src.length()} bytes")

                // The media scan needs a real file path, resolved from the document URI; when none
                // is found the scan is skipped, and a failure only logs.
                if (file.type == "music" || file.type == "video") {
                    try {
                        val filePath = getFilePathFromUri(targetDocFile.uri)
                        if (filePath != null) {
                            val filePathFile = File(filePath)
                            scanMediaFile(filePathFile)
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("ClassicMixedFormatConvertSave", "无法扫描 DocumentFile 保存的文件: ${targetDocFile.uri}", e)
                    }
                }
            } else {
                // 使用普通的 File API
                val baseDir = getBaseDirForFile(file)
                val targetDir = File(baseDir, folderName)
                if (!targetDir.exists()) {
                    // mkdirs also creates any missing parent folders of the default path.
                    targetDir.mkdirs()
                    android.util.Log.d("ClassicMixedFormatConvertSave", "创建目标文件夹: ${targetDir.absolutePath}")
                }

                val targetFile = File(targetDir, file.displayName)

                // FileOutputStream truncates an existing file of the same name, so a repeat save
                // within the same minute overwrites it.
                FileInputStream(src).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
                android.util.Log.d("ClassicMixedFormatConvertSave", "文件保存成功 (File): ${targetFile.absolutePath}, 大小: ${targetFile.length()} bytes")

                // 通知媒体库更新
                if (file.type == "music" || file.type == "video") {
                    // Only music and video are scanned so they show up in media apps; other types
                    // are just copied.
                    scanMediaFile(targetFile)
                }
            }

            true
        } catch (e: Exception) {
            android.util.Log.e("ClassicMixedFormatConvertSave", "保存文件异常: ${file.displayName}", e)
            false
        }
    }

    private fun getMimeType(format: String): String {
        // Uppercasing makes the match case-insensitive, so jpeg and JPG both give image/jpeg; an
        // unknown format gets application/octet-stream.
        return when (format.uppercase()) {
            // 音频格式
            "MP3" -> "audio/mpeg"
            "AAC" -> "audio/aac"
            "WAV" -> "audio/wav"
            "OGG" -> "audio/ogg"
            "FLAC" -> "audio/flac"
            // 视频格式
            "MP4" -> "video/mp4"
            "AVI" -> "video/x-msvideo"
            "MKV" -> "video/x-matroska"
            // 文件格式
            "PDF" -> "application/pdf"
            "DOC" -> "application/msword"
            "DOCX" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "PPT" -> "application/vnd.ms-powerpoint"
            "PPTX" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "XLS" -> "application/vnd.ms-excel"
            "XLSX" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "TXT" -> "text/plain"
            "CSV" -> "text/csv"
            "RTF" -> "application/rtf"
            // 图片格式
            "JPG", "JPEG" -> "image/jpeg"
            "PNG" -> "image/png"
            "WEBP" -> "image/webp"
            // 其他格式
            "JSON" -> "application/json"
            else -> "application/octet-stream"
        }
    }

    private fun scanMediaFile(file: File) {
        // 确保文件存在后再进行扫描
        if (!file.exists()) {
            // A path that is not there is not handed to the scanner.
            android.util.Log.w("ClassicMixedFormatConvertSave", "文件不存在，无法扫描: ${file.absolutePath}")
            return
        }

        // The scan is asynchronous: the callback runs later and only logs the path and the
        // resulting MediaStore URI.
        try {
            // 使用 MediaScannerConnection.scanFile 扫描媒体文件
            // 这会将文件添加到 MediaStore，使其在文件管理器和相册中可见
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                null
            ) { path, uri ->
                android.util.Log.d("ClassicMixedFormatConvertSave", "MediaStore 扫描完成: $path -> $uri")
            }
        } catch (e: Exception) {
            android.util.Log.e("ClassicMixedFormatConvertSave", "扫描媒体文件失败: ${file.absolutePath}", e)
        }
    }

    private fun getFilePathFromUri(uri: Uri): String? {
        return try {
            // file URIs carry the path directly; content URIs are queried for the DATA column of
            // the first row.
            if (uri.scheme == "file") {
                uri.path
            } else if (uri.scheme == "content") {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)
                        // A result without a DATA column gives -1, which yields null here instead
                        // of throwing.
                        if (columnIndex >= 0) {
                            cursor.getString(columnIndex)
                        } else null
                    } else null
                }
            } else null
        } catch (e: Exception) {
            android.util.Log.e("ClassicMixedFormatConvertSave", "无法从 URI 获取文件路径: $uri", e)
            null
        }
    }

    private fun detectBatchSize(): Int {
        // 根据设备内存动态调整批次大小
        val maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        val baseSize = when {
            maxMemory < 1024 -> 5
            maxMemory < 2048 -> 10
            maxMemory < 4096 -> 15
            else -> 20
        }
        // 进一步减小批次大小，最少3个
        return (baseSize * 0.8).toInt().coerceAtLeast(3)
    }

    private fun showOverlay() {
        overlay.visibility = View.VISIBLE
        // The overlay stays up until hideOverlay; updateProgress replaces this text with
        // percentages.
        overlayText.text = "保存中，请勿退出\n保存可能需要较长时间，请耐心等待"
    }

    private fun hideOverlay() {
        overlay.visibility = View.GONE
    }

    private fun updateProgress(progress: Int) {
        // Posts to the UI thread so the method works from any thread.
        runOnUiThread {
            overlayText.text = "保存中，请勿退出\n进度: $progress%"
        }
    }
}
