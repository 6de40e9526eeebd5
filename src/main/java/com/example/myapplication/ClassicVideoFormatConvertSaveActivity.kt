/*
 * Shows a grid of converted videos passed in through numbered Intent extras, then copies them on
 * request into a per-minute subfolder. The target is either a folder the user picked through the
 * system document-tree picker or an app-specific external default folder. onCreate binds the
 * views, styles the window, then reads the extras into convertedFiles, which feeds both the
 * preview adapter and the save loop. Picking a folder stores a persisted tree Uri in baseDirUri,
 * and that field decides at save time which copy path each file takes. Saving runs on an IO
 * coroutine and updates a progress overlay on the main thread after each file. It closes the
 * activity on success, or stops at the first exception and shows an error toast.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 【页面】经典级-视频格式转换-转换后预览/保存页面
 * -------------------------------------------------
 * 功能：
 *  - 展示转换后的视频列表
 *  - 支持修改保存文件夹
 *  - 一键保存
 */
class ClassicVideoFormatConvertSaveActivity : AppCompatActivity() {

    companion object {
        /**
         * Lets onActivityResult tell the folder picker's result apart from any other result.
         */
        private const val REQUEST_CODE_FOLDER_PICKER = 2001
    }

    private lateinit var rvConverted: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    /**
     * One entry per extras index: path is the source file read during saving, and name becomes the
     * target file name in the chosen folder.
     */
    data class ConvertedFile(
        val path: String,
        val name: String,
        val size: Long,
        val sourceFormat: String,
        val targetFormat: String
    )

    /**
     * Filled once in initDataFromIntent in extras index order, which is also the order files are
     * saved and counted for progress.
     */
    private val convertedFiles = mutableListOf<ConvertedFile>()
    /**
     * Null means the default folder is used; set only by a successful picker result.
     */
    private var baseDirUri: Uri? = null // 优先使用SAF选定的Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_video_format_convert_save)

        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvConverted = findViewById(R.id.rv_converted_videos)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDarkMode) Color.parseColor("#181818") else Color.parseColor("#FFFFFF")
        window.statusBarColor = bgColor
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark status bar icons for the white background,
        // and 0 clears it for the dark one.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        findViewById<View>(R.id.root_layout).setBackgroundColor(bgColor)

        rvConverted.layoutManager = GridLayoutManager(this, 3)
        btnChangeFolder.setOnClickListener { showChangeFolderDialog() }
        btnSaveAll.setOnClickListener {
            // With no files there is nothing to copy, so the overlay is never shown and the
            // activity does not finish.
            if (convertedFiles.isEmpty()) return@setOnClickListener
            startSaveAll()
        }
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        // Extras use a count plus indexed keys, so a count of 2 reads converted_path_0 and
        // converted_path_1, and likewise for the other keys.
        val count = intent.getIntExtra("count", 0)
        if (count > 0) {
            // 从Intent extras获取
            for (i in 0 until count) {
                // An index missing its path or name is skipped entirely, so the list can be
                // shorter than count; a missing size becomes 0 and missing formats become
                // "UNKNOWN".
                val path = intent.getStringExtra("converted_path_$i") ?: continue
                val name = intent.getStringExtra("converted_name_$i") ?: continue
                val size = intent.getLongExtra("converted_size_$i", 0L)
                val sourceFormat = intent.getStringExtra("source_format_$i") ?: "UNKNOWN"
                val targetFormat = intent.getStringExtra("target_format_$i") ?: "UNKNOWN"
                convertedFiles.add(ConvertedFile(path, name, size, sourceFormat, targetFormat))
            }
        }
        bindConvertedVideos()
        updateFolderPathPreview()
    }

    private fun bindConvertedVideos() {
        // The adapter receives a new list mapped from convertedFiles, so it reflects the list as
        // it was when this ran.
        val adapter = ClassicVideoFormatConvertPreviewAdapter(
            convertedFiles.map {
                ClassicVideoFormatConvertPreviewAdapter.PreviewItem(
                    File(it.path),
                    it.sourceFormat,
                    it.targetFormat
                )
            }
        )
        rvConverted.adapter = adapter
    }

    /**
     * Returns the tree Uri's string form when a folder was picked, otherwise an absolute file
     * path. Only the file-path form is opened as a File, because saveSingleVideoToDefaultFolder
     * runs only when baseDirUri is null.
     */
    private fun getBaseDir(): String {
        return if (baseDirUri != null) {
            baseDirUri.toString() // SAF选定的Uri
        } else {
            val defaultDir = File(
                getExternalFilesDir(null),
                "极速压图/经典级布局/更多格式转换/视频格式转换/"
            )
            defaultDir.absolutePath
        }
    }

    private fun setBaseDir(uri: Uri) {
        baseDirUri = uri
        updateFolderPathPreview()
    }

    private fun currentMinuteFolderName(): String {
        // Minute precision means two save runs started in the same minute write into the same
        // subfolder.
        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
        return ts
    }

    private fun updateFolderPathPreview() {
        val displayText = if (baseDirUri != null) {
            // 使用SAF选定的文件夹，显示文件夹名称
            val documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, baseDirUri!!)
            documentFile?.name ?: "已选择文件夹"
        } else {
            // 使用默认文件夹，显示完整路径
            getBaseDir()
        }
        tvFolderPath.text = "保存文件夹：$displayText"
    }

    private fun showChangeFolderDialog() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag is needed so the grant can be kept through
        // takePersistableUriPermission once the user picks a folder.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        startActivityForResult(intent, REQUEST_CODE_FOLDER_PICKER)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FOLDER_PICKER && resultCode == RESULT_OK) {
            // The grant is persisted before the Uri is stored, so later saves can still write to
            // it.
            data?.data?.let { uri ->
                contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                setBaseDir(uri)
            }
        }
    }

    /** 一键保存全部 */
    private fun startSaveAll() {
        showOverlay(true)

        // 按可用最大内存（MB）确定并发上限
        val maxMemoryMb = Runtime.getRuntime().maxMemory() / 1048576
        val concurrency = when {
            maxMemoryMb >= 1024L -> 20
            maxMemoryMb >= 512L -> 15
            maxMemoryMb >= 256L -> 10
            else -> 5
        }.coerceAtMost(20)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 批处理大小取并发上限的80%，至少为2
                val batchSize = (concurrency * 0.8).toInt().coerceAtLeast(2)
                val batches = convertedFiles.chunked(batchSize)

                val total = convertedFiles.size
                var processed = 0

                // Computed once per run, so every file from this run lands in one folder even if
                // the clock passes into the next minute.
                val minuteFolderName = currentMinuteFolderName()

                for (batch in batches) {
                    batch.forEach { file ->
                        saveSingleVideo(file, minuteFolderName)
                        processed++

                        // 更新进度到UI线程
                        withContext(Dispatchers.Main) {
                            // Integer percent, so 1 of 3 files shows 33. This runs on Main because
                            // views may only be touched there.
                            overlayProgress.progress = (processed * 100 / total).coerceAtMost(100)
                        }
                    }
                }

                // 主线程操作UI、Toast和退出
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    Toast.makeText(this@ClassicVideoFormatConvertSaveActivity, "保存完成", Toast.LENGTH_SHORT).show()
                    finish()
                }

            } catch (e: Exception) {
                // 错误处理：切换到主线程提示
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    Toast.makeText(this@ClassicVideoFormatConvertSaveActivity, "保存失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 保存单个视频到指定文件夹 */
    private fun saveSingleVideo(file: ConvertedFile, minuteFolderName: String) {
        if (baseDirUri != null) {
            // 使用SAF保存（用户选择的文件夹）
            saveSingleVideoToCustomFolder(file, minuteFolderName)
        } else {
            // 直接复制到默认目录（应用私有目录）
            saveSingleVideoToDefaultFolder(file, minuteFolderName)
        }
    }

    /** 保存单个视频到自定义文件夹（使用SAF） */
    private fun saveSingleVideoToCustomFolder(file: ConvertedFile, minuteFolderName: String) {
        try {
            // If the tree cannot be resolved, the file is skipped without an error and still
            // counts as processed.
            val baseDocFile = baseDirUri?.let {
                androidx.documentfile.provider.DocumentFile.fromTreeUri(this, it)
            } ?: return

            // An existing subfolder with this minute's name is reused, so files from an earlier
            // run in the same minute sit beside the new ones.
            var directory = baseDocFile.findFile(minuteFolderName)
            if (directory == null || !directory.isDirectory) {
                directory = baseDocFile.createDirectory(minuteFolderName)
            }

            // If the folder can't be made, an error is raised so the save is reported as failed.
            if (directory == null || !directory.isDirectory) error("无法创建文件夹：$minuteFolderName")

            // 创建新文件
            directory.findFile(file.name)?.delete() // 如果已存在，先删除
            // error() throws IllegalStateException, which the catch below logs and passes on to
            // startSaveAll.
            val newFile = directory.createFile("video/*", file.name) ?: error("无法创建文件：${file.name}")

            // 复制文件内容
            val sourceFile = File(file.path)
            // A missing source file is skipped without an error and still counts as processed.
            if (!sourceFile.exists()) return

            // A null stream from the resolver is turned into an exception so the save is reported
            // as failed.
            contentResolver.openOutputStream(newFile.uri)?.use { outputStream ->
                FileInputStream(sourceFile).use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: error("无法写入文件：${file.name}")
        } catch (e: Exception) {
            // Rethrowing after logging is what makes startSaveAll show the failure toast.
            Log.e("ClassicVideoFormatConvertSave", "保存失败", e)
            throw e
        }
    }

    /** 保存单个视频到默认目录（直接文件操作） */
    private fun saveSingleVideoToDefaultFolder(file: ConvertedFile, minuteFolderName: String) {
        try {
            // 创建目标文件夹
            val baseFolder = File(getBaseDir())
            // The mkdirs results are not checked; if the folders are still missing,
            // FileOutputStream throws and the save fails.
            if (!baseFolder.exists()) {
                baseFolder.mkdirs()
            }

            val timeFolder = File(baseFolder, minuteFolderName)
            if (!timeFolder.exists()) {
                timeFolder.mkdirs()
            }

            // 创建目标文件
            val targetFile = File(timeFolder, file.name)

            // 复制文件内容（使用流操作）
            val sourceFile = File(file.path)
            if (!sourceFile.exists()) {
                return
            }

            // FileOutputStream replaces any existing file of the same name in the minute folder.
            FileInputStream(sourceFile).use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicVideoFormatConvertSave", "保存失败", e)
            throw e
        }
    }



    /**
     * Shows or hides all three overlay views together; showing also resets progress to 0 so each
     * run starts from zero.
     */
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "保存中请勿退出，保存时间可能会很长，但请勿退出"
            overlayProgress.progress = 0
        }
    }
}
