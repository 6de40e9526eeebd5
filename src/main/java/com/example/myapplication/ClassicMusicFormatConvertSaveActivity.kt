/*
 * Lists music files that an earlier screen converted, received as numbered Intent extras, in a
 * three-column grid and copies them all into one folder named by date and minute. The copy target
 * is either a tree the user picks through the system folder picker or a fixed folder under the
 * app's external files directory. Saving runs on the IO dispatcher one file at a time, posts
 * progress to the overlay on the main thread, and closes the screen on success. The first failing
 * file stops the run and shows a toast; files already copied stay in place.
 */
package com.example.myapplication

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicMusicFormatConvertSaveActivity : AppCompatActivity() {
// 遮罩相关
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView
    
    // 转换结果列表
    private val convertedFiles = mutableListOf<ConvertedFile>()
    
    // 控件
    private lateinit var rvConverted: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    
    // 自定义保存路径
    private var baseDirUri: Uri? = null
    companion object {
        /**
         * Matched in onActivityResult to pick out the folder-picker result.
         */
        private const val REQUEST_CODE_FOLDER_PICKER = 2001
    }
    
    /**
     * bindViews must run first, because setupUI and initDataFromIntent use the lateinit views it
     * assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_music_format_convert_save)
        
        bindViews()
        setupUI()
        initDataFromIntent()
    }
    
    private fun bindViews() {
        rvConverted = findViewById(R.id.rv_converted_musics)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }
    
    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)
        // Status bar, light-icon flag and root background follow the dark-mode check so the screen
        // keeps one colour.
        window.statusBarColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDark) Color.parseColor("#181818") else Color.WHITE
        )
        
        // 初始化RecyclerView
        rvConverted.layoutManager = GridLayoutManager(this, 3)
        
        // 初始化按钮
        btnChangeFolder.setOnClickListener { showChangeFolderDialog() }
        btnSaveAll.setOnClickListener {
            // This guard also ensures that total in startSaveAll is above zero, so the progress
            // division cannot divide by zero.
            if (convertedFiles.isEmpty()) return@setOnClickListener
            startSaveAll()
        }
        
        // 初始化遮罩
        showOverlay(false)
    }
    
    private fun initDataFromIntent() {
        // Entries are read as indexed keys from 0 to count-1; a missing or zero count leaves the
        // list empty.
        val count = intent.getIntExtra("count", 0)
        if (count > 0) {
            // 从Intent中获取转换后的文件信息
            for (i in 0 until count) {
                // An entry missing its path or name is skipped, while a missing size becomes 0 and
                // a missing format becomes UNKNOWN.
                val path = intent.getStringExtra("converted_path_$i") ?: continue
                val name = intent.getStringExtra("converted_name_$i") ?: continue
                val size = intent.getLongExtra("converted_size_$i", 0L)
                val sourceFormat = intent.getStringExtra("source_format_$i") ?: "UNKNOWN"
                val targetFormat = intent.getStringExtra("target_format_$i") ?: "UNKNOWN"
                convertedFiles.add(ConvertedFile(path, name, size, sourceFormat, targetFormat))
            }
        }
        bindConvertedMusics()
        updateFolderPathPreview()
    }
    
    private fun bindConvertedMusics() {
        // Wraps each path in a File for the preview adapter, which is built once from the list as
        // it stands after reading the Intent.
        val items = convertedFiles.map { file ->
            ClassicMusicFormatConvertPreviewAdapter.PreviewItem(
                file = java.io.File(file.path),
                sourceFormat = file.sourceFormat,
                targetFormat = file.targetFormat
            )
        }
        val adapter = ClassicMusicFormatConvertPreviewAdapter(items)
        rvConverted.adapter = adapter
    }
    
    /**
     * 获取保存目录：已选择自定义文件夹时返回其Uri字符串，否则返回默认目录
     */
    private fun getBaseDir(): String {
        // The custom tree's Uri string wins; otherwise the default folder's absolute path is used,
        // and the default-folder save path turns it back into a File.
        return baseDirUri?.toString() ?: java.io.File(getExternalFilesDir(null), "极速压图/经典级布局/更多格式转换/音乐格式转换/").absolutePath
    }
    
    private fun setBaseDir(uri: Uri) {
        baseDirUri = uri
        updateFolderPathPreview()
    }
    
    private fun currentMinuteFolderName(): String {
        // Minute precision means saves started within the same minute write into the same
        // subfolder.
        return java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.getDefault()).format(java.util.Date())
    }
    
    private fun updateFolderPathPreview() {
        // A picked tree is shown by its display name, or by a fixed label if the name can't be
        // read; otherwise the full default path is shown.
        val baseDir = baseDirUri?.let { 
            val folder = DocumentFile.fromTreeUri(this, it)
            folder?.name ?: "已选择文件夹"
        } ?: getBaseDir()
        tvFolderPath.text = "保存文件夹：$baseDir"
    }
    
    private fun showChangeFolderDialog() {
        val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
            android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        startActivityForResult(intent, REQUEST_CODE_FOLDER_PICKER)
    }
    
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FOLDER_PICKER && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // Persisting read and write access lets the chosen tree Uri keep working after the
            // grant from this result would otherwise lapse.
            contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            setBaseDir(uri)
        }
    }
    
    private fun startSaveAll() {
        showOverlay(true)
        // 按可用内存决定批次大小
        val maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        // Heap limit maps to a batch size, for example a 512 MB limit gives 25, and the
        // coerceAtMost(30) cap keeps it at 30 or below.
        val safeBatchSize = when {
            maxMemoryMB >= 1024 -> 30
            maxMemoryMB >= 512 -> 25
            maxMemoryMB >= 256 -> 20
            else -> 15
        }.coerceAtMost(30)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Chunk size is 80% of the batch size with a floor of 5; a 512 MB limit gives 25 *
                // 0.8 = 20 files per chunk, and the files within each chunk are still saved in
                // order.
                val batches = convertedFiles.chunked((safeBatchSize * 0.8).toInt().coerceAtLeast(5)) // 批次更小
                var processed = 0
                val total = convertedFiles.size
                // Computed once, so every file in this run shares one subfolder even if the save
                // crosses a minute boundary.
                val currentTimeFolder = currentMinuteFolderName()
                for (batch in batches) {
                    for (file in batch) {
                        saveSingleMusic(file, currentTimeFolder)
                        processed++
                        withContext(Dispatchers.Main) {
                            // Integer percent, for example 1 of 3 files gives 100 / 3 = 33.
                            val progress = ((processed * 100) / total).coerceAtMost(100)
                            overlayProgress.progress = progress
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    android.widget.Toast.makeText(this@ClassicMusicFormatConvertSaveActivity, "保存完成", android.widget.Toast.LENGTH_SHORT).show()
                    // Closing the screen only after success keeps the list on screen when a save
                    // fails.
                    finish()
                }
            } catch (e: Exception) {
                // Any exception rethrown by a save method lands here; the remaining files are not
                // attempted.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    android.widget.Toast.makeText(this@ClassicMusicFormatConvertSaveActivity, "保存失败：${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * 保存单个文件
     */
    private fun saveSingleMusic(file: ConvertedFile, currentTimeFolder: String) {
        // The branch is chosen again for each file, depending only on whether a tree has been
        // picked.
        if (baseDirUri != null) {
            saveSingleMusicToCustomFolder(file, currentTimeFolder)
        } else {
            saveSingleMusicToDefaultFolder(file, currentTimeFolder)
        }
    }
    
    /**
     * 保存到自定义文件夹
     */
    private fun saveSingleMusicToCustomFolder(file: ConvertedFile, currentTimeFolder: String) {
        try {
            val treeUri = baseDirUri ?: return
            val tree = DocumentFile.fromTreeUri(this, treeUri) ?: return
            // 使用固定的yyyyMMdd_HHmm作为子文件夹名称
            val timeFolderName = currentTimeFolder
            // An existing subfolder is reused, and a missing one or a non-directory entry with the
            // same name leads to creating a directory.
            var timeFolder = tree.findFile(timeFolderName)
            if (timeFolder == null || !timeFolder.isDirectory) {
                timeFolder = tree.createDirectory(timeFolderName)
            }
            if (timeFolder != null && timeFolder.isDirectory) {
                val fullFileName = file.name
                // Deleting an existing file of the same name first lets createFile reuse that name
                // for the new copy.
                val existed = timeFolder.findFile(fullFileName)
                if (existed != null) {
                    // 如果已存在，删除原文件
                    existed.delete()
                }
                val mimeType = "*/*" // 使用通用MIME类型
                val targetDoc = timeFolder.createFile(mimeType, fullFileName)
                if (targetDoc != null) {
                    val sourceFile = java.io.File(file.path)
                    // A missing source file is skipped without error and still counts toward
                    // progress.
                    if (!sourceFile.exists()) return
                    // If no output stream can be opened, the elvis branch raises an error, which
                    // the catch below logs and rethrows.
                    contentResolver.openOutputStream(targetDoc.uri)?.use { out ->
                        sourceFile.inputStream().use { input ->
                            input.copyTo(out)
                        }
                    } ?: error("无法写入文件：$fullFileName")
                } else error("无法创建文件：$fullFileName")
            } else error("无法创建文件夹：$timeFolderName")
        } catch (e: Exception) {
            Log.e("ClassicMusicFormatConvertSave", "保存失败", e)
            // Rethrowing after logging lets startSaveAll stop the run and report the message.
            throw e
        }
    }
    
    /**
     * 保存到默认文件夹
     */
    private fun saveSingleMusicToDefaultFolder(file: ConvertedFile, currentTimeFolder: String) {
        try {
            val baseDir = java.io.File(getBaseDir())
            // mkdirs creates the whole default path, including missing parent folders, before the
            // timestamp subfolder is added.
            if (!baseDir.exists()) baseDir.mkdirs()
            // 使用固定的yyyyMMdd_HHmm作为子文件夹名称
            val timeDir = java.io.File(baseDir, currentTimeFolder)
            if (!timeDir.exists()) timeDir.mkdirs()
            val fullFileName = file.name
            // Writing through outputStream replaces any existing file of the same name in the
            // timestamp folder.
            val targetFile = java.io.File(timeDir, fullFileName)
            val sourceFile = java.io.File(file.path)
            // As with the custom folder, a missing source file is skipped silently and counted as
            // processed.
            if (!sourceFile.exists()) return
            sourceFile.inputStream().use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicMusicFormatConvertSave", "保存失败", e)
            throw e
        }
    }
    
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Each time the overlay is shown, progress starts again from 0, so a second save run
            // does not begin at the old value.
            overlayText.text = "保存中请勿退出，保存时间可能会很长，但请勿退出"
            overlayProgress.progress = 0
        }
    }
    
    /**
     * 转换后的文件信息
     */
    data class ConvertedFile(
        val path: String,
        val name: String,
        val size: Long,
        val sourceFormat: String,
        val targetFormat: String
    )
}
