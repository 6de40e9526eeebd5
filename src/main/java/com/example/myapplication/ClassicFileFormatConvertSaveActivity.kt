/*
 * Shows a grid of already converted files passed in through Intent extras and copies them all into
 * a timestamped subfolder. That subfolder sits either under the app's external files directory or
 * inside a folder the user picks with the system document tree picker. onCreate binds the views
 * and styles the screen, then reads the extras into convertedFiles, which both the grid and the
 * save loop use. While baseDirUri is null, saving uses plain File I/O; otherwise it goes through
 * DocumentFile and the content resolver. Saving runs on the IO dispatcher, posts progress to the
 * main thread after each file, and finishes the activity on success.
 */
package com.example.myapplication

import android.content.Intent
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
 * 经典样式 - 文件格式转换保存界面
 *
 * 显示转换结果列表并执行保存。
 * 输入：转换后的文件列表。
 * 输出：已保存到目标目录的转换后文件。
 */
class ClassicFileFormatConvertSaveActivity : AppCompatActivity() {

    private lateinit var rvConverted: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    /**
     * Unlike its siblings it is not private; the save loop writes its percentage here.
     */
    lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    // 数据列表：已转换的文件信息
    private val convertedFiles = mutableListOf<ConvertedFile>()

    // 自定义保存目录（为 null 表示使用默认目录）
    private var baseDirUri: Uri? = null

    /**
     * 已转换文件数据类
     *
     * @param path 文件路径
     * @param name 文件名（包含扩展名）
     * @param size 文件大小（字节）
     * @param sourceFormat 源格式
     * @param targetFormat 目标格式
     */
    data class ConvertedFile(
        val path: String,
        val name: String,
        val size: Long,
        val sourceFormat: String,
        val targetFormat: String
    )

    companion object {
        /**
         * Identifies the folder picker result in onActivityResult; other request codes are ignored
         * there.
         */
        private const val REQUEST_CODE_FOLDER_PICKER = 2001
    }

    /**
     * Activity 创建时的初始化
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_file_format_convert_save)

        // The order is required: setupUI needs the bound views, and initDataFromIntent fills the
        // grid and the path label, which both need them too.
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    /**
     * 绑定所有视图
     */
    private fun bindViews() {
        rvConverted = findViewById(R.id.rv_converted_files)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    /**
     * 初始化 UI 界面
     */
    private fun setupUI() {
        val darkMode = ThemeUtils.isDarkMode(this)
        // Status bar and root background share one color per theme, and the light-status-bar flag
        // is set only when not in dark mode.
        window.statusBarColor = if (darkMode) 0xFF181818.toInt() else 0xFFFFFFFF.toInt()
        window.decorView.systemUiVisibility =
            if (darkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 设置根布局背景色
        val rootLayout = findViewById<View>(R.id.root_layout)
        rootLayout.setBackgroundColor(if (darkMode) 0xFF181818.toInt() else 0xFFFFFFFF.toInt())

        // 初始化RecyclerView为3列Grid
        rvConverted.layoutManager = GridLayoutManager(this, 3)

        // 初始化按钮点击事件
        btnChangeFolder.setOnClickListener {
            showChangeFolderDialog()
        }

        btnSaveAll.setOnClickListener {
            // With an empty list there is nothing to copy, and totalFiles in startSaveAll would be
            // 0 in the progress division, so the tap is ignored.
            if (convertedFiles.isEmpty()) {
                return@setOnClickListener
            }
            startSaveAll()
        }

        // 初始化遮罩层为隐藏状态
        showOverlay(false)
    }

    /**
     * 从 Intent 初始化数据
     */
    private fun initDataFromIntent() {
        // 从Intent接收转换完成的文件列表
        val receivedCount = intent.getIntExtra("count", 0)
        // Extras are indexed from 0 to count minus 1; for example, count 2 reads converted_path_0
        // and converted_path_1. A missing count gives 0 and leaves the list empty.
        if (receivedCount > 0) {
            for (i in 0 until receivedCount) {
                // An entry without a path or a name is skipped, so the list can be shorter than
                // count; size falls back to 0 and each format to "UNKNOWN".
                val path = intent.getStringExtra("converted_path_$i") ?: continue
                val name = intent.getStringExtra("converted_name_$i") ?: continue
                val size = intent.getLongExtra("converted_size_$i", 0L)
                val sourceFormat = intent.getStringExtra("source_format_$i") ?: "UNKNOWN"
                val targetFormat = intent.getStringExtra("target_format_$i") ?: "UNKNOWN"

                convertedFiles.add(
                    ConvertedFile(path, name, size, sourceFormat, targetFormat)
                )
            }
        }

        // Both run after the loop, so the grid shows the complete list and the label shows the
        // default folder.
        bindConvertedFiles()
        updateFolderPathPreview()
    }

    /**
     * 绑定转换后的文件列表到 RecyclerView
     */
    private fun bindConvertedFiles() {
        // Each entry becomes a preview item built from a File on its path plus its two format
        // labels, and a new adapter replaces any previous one.
        val previewList = convertedFiles.map {
            ClassicFileFormatConvertPreviewAdapter.PreviewItem(
                File(it.path),
                it.sourceFormat,
                it.targetFormat
            )
        }
        val adapter = ClassicFileFormatConvertPreviewAdapter(previewList)
        rvConverted.adapter = adapter
    }

    /**
     * 获取当前保存目录路径
     */
    private fun getBaseDir(): String {
        // With a picked folder this returns the tree URI as a string rather than a file path;
        // saveSingleFileToDefaultFolder calls it only when baseDirUri is null, so it always gets
        // the real directory.
        return baseDirUri?.toString()
            ?: File(
                getExternalFilesDir(null),
                "极速压图/经典级布局/更多格式转换/文件格式转换/"
            ).absolutePath
    }

    /**
     * 设置自定义保存目录
     */
    private fun setBaseDir(uri: Uri) {
        baseDirUri = uri
        updateFolderPathPreview()
    }

    /**
     * 获取当前时间戳文件夹名称（精确到分钟）
     */
    private fun currentMinuteFolderName(): String {
        // Minute precision means saves started within the same minute share one folder; for
        // example, a save at 14:05 yields a name ending in _1405.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return formatter.format(Date())
    }

    /**
     * 更新文件夹路径预览
     */
    private fun updateFolderPathPreview() {
        // A picked folder is shown by its DocumentFile name, or by a fixed label when no name
        // resolves; the default case shows the full absolute path.
        val displayPath = if (baseDirUri != null) {
            val documentFile = DocumentFile.fromTreeUri(this, baseDirUri!!)
            documentFile?.name ?: "已选择文件夹"
        } else {
            getBaseDir()
        }
        tvFolderPath.text = "保存文件夹：$displayPath"
    }

    /**
     * 显示更改文件夹的选择器
     */
    private fun showChangeFolderDialog() {
        // Asks for read, write and persistable access to the selected tree; the result comes back
        // in onActivityResult under REQUEST_CODE_FOLDER_PICKER.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        startActivityForResult(intent, REQUEST_CODE_FOLDER_PICKER)
    }

    /**
     * 处理文件夹选择结果
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks, other request codes and results without data leave the current folder
        // unchanged.
        if (requestCode == REQUEST_CODE_FOLDER_PICKER && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // Taking the persistable grant keeps read and write access to the tree after this
            // process ends.
            contentResolver.takePersistableUriPermission(uri, takeFlags)
            setBaseDir(uri)
        }
    }

    /**
     * 开始保存全部文件
     */
    private fun startSaveAll() {
        // 显示遮罩层和进度条
        showOverlay(true)

        // 根据最大堆内存确定批处理大小
        val maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024) // MB
        // Heap size in MB picks a batch size; for example, 512 MB gives 25. The chunk size below
        // is 80 percent of it with a floor of 5, so 25 becomes 20, 15 becomes 12 and 30 becomes
        // 24.
        val batchSize = when {
            maxMemory >= 1024 -> 30
            maxMemory >= 512 -> 25
            maxMemory >= 256 -> 20
            else -> 15
        }.coerceAtMost(30)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Batches only group the iteration; every file is still copied one at a time in
                // list order.
                val targets = convertedFiles.chunked((batchSize * 0.8).toInt().coerceAtLeast(5))
                val totalFiles = convertedFiles.size
                // Computed once, so every file of this run lands in the same subfolder even if the
                // clock crosses a minute boundary mid-save.
                val folderName = currentMinuteFolderName()
                var processedFiles = 0

                for (batch in targets) {
                    for (file in batch) {
                        // A file whose source no longer exists is skipped without error and still
                        // counted toward progress.
                        saveSingleFile(file, folderName)
                        processedFiles++

                        val progress = (processedFiles * 100) / totalFiles
                        // Progress is an integer percent after each file; for example, 3 of 7
                        // files gives 300 / 7 = 42. View updates must switch to the main
                        // dispatcher.
                        withContext(Dispatchers.Main) {
                            overlayProgress.progress = progress.coerceAtMost(100)
                        }
                    }
                }

                // 保存完成，隐藏遮罩层并返回上级
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    Toast.makeText(this@ClassicFileFormatConvertSaveActivity, "保存完成", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                // An exception from either helper ends the loop. Files copied before it stay in
                // place, the overlay is hidden, the message is shown, and the activity stays open.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    Toast.makeText(
                        this@ClassicFileFormatConvertSaveActivity,
                        "保存失败：${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * 保存单个文件
     */
    private fun saveSingleFile(file: ConvertedFile, folderName: String) {
        // The branch is chosen per file from baseDirUri.
        if (baseDirUri != null) {
            saveSingleFileToCustomFolder(file, folderName)
        } else {
            saveSingleFileToDefaultFolder(file, folderName)
        }
    }

    /**
     * 保存文件到自定义文件夹
     */
    private fun saveSingleFileToCustomFolder(file: ConvertedFile, folderName: String) {
        try {
            val uri = baseDirUri ?: return
            val baseFolder = DocumentFile.fromTreeUri(this, uri) ?: return
            var folder = baseFolder.findFile(folderName)
            // An existing entry with this minute's name is reused when it is a directory.
            // Otherwise one is created, and if that fails an error is raised so the save is
            // reported as failed.
            if (folder == null || !folder.isDirectory) {
                folder = baseFolder.createDirectory(folderName)
            }
            // Past this line folder is a non-null directory, so the rest can use it without
            // further checks.
            if (folder == null || !folder.isDirectory) error("无法创建文件夹：$folderName")

            val targetName = file.name
            // Any existing entry with the target name is deleted before a new one is created with
            // a wildcard MIME type, so the save replaces it.
            val existing = folder.findFile(targetName)
            existing?.delete()
            val target = folder.createFile("*/*", targetName) ?: error("无法创建文件：$targetName")

            val sourceFile = File(file.path)
            if (!sourceFile.exists()) return
            // A null stream from the resolver falls through to the elvis and raises an error, just
            // as the failed lookups above do.
            contentResolver.openOutputStream(target.uri)?.use { os ->
                FileInputStream(sourceFile).use { input ->
                    input.copyTo(os)
                }
            } ?: error("无法写入文件：$targetName")
        } catch (e: Exception) {
            // Logged and rethrown so the coroutine in startSaveAll reports the failure and stops.
            Log.e("ClassicFileFormatConvertSave", "保存失败", e)
            throw e  // 向上传播异常
        }
    }

    /**
     * 保存文件到默认文件夹
     */
    private fun saveSingleFileToDefaultFolder(file: ConvertedFile, folderName: String) {
        try {
            val baseDir = File(getBaseDir())
            if (!baseDir.exists()) {
                // mkdirs creates every missing segment of the nested default path.
                baseDir.mkdirs()
            }

            val folder = File(baseDir, folderName)
            if (!folder.exists()) {
                folder.mkdirs()
            }

            // FileOutputStream truncates an existing file of that name, so saving again within the
            // same minute overwrites it.
            val targetFile = File(folder, file.name)

            val sourceFile = File(file.path)
            if (!sourceFile.exists()) return
            FileInputStream(sourceFile).use { fis ->
                FileOutputStream(targetFile).use { fos ->
                    fis.copyTo(fos)
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicFileFormatConvertSave", "保存失败", e)
            throw e  // 向上传播异常
        }
    }

    /**
     * 显示/隐藏遮罩层
     */
    internal fun showOverlay(show: Boolean) {
        // The three views are toggled together; showing also sets the message and resets the bar
        // to 0, so each save run starts from an empty bar.
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "保存中请勿退出，保存时间可能会很长，但请勿退出"
            overlayProgress.progress = 0
        }
    }
}
