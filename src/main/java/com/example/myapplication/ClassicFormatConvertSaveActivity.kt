/*
 * Shows a three-column grid of already converted images received through intent extras and, on
 * request, copies them all into a destination folder. initDataFromIntent fills items, which feeds
 * both the preview adapter and the save loop. A folder tree URI stored in prefs under
 * selected_folder_uri takes precedence; otherwise files go to Pictures/base_dir/minute folder,
 * through MediaStore on Android 10 and later or by direct file writes before that. startSaveAll
 * copies on the IO dispatcher under saveJob, which onDestroy cancels, then hides the overlay and
 * shows a toast on the main thread. bindViews must run before any other method, since every
 * lateinit view is used later.
 */
package com.example.myapplication

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 经典版格式转换保存页面
 * 特点：
 * 1. 内部使用 PreviewAdapter + 三列网格预览；
 * 2. 支持在本页面更改保存路径（SAF / 默认 Pictures 子目录）；
 * 3. 保存全部图片，在遮罩 TextView 中显示“保存中，请勿退出”。
 */
class ClassicFormatConvertSaveActivity : AppCompatActivity() {

    private lateinit var rvImages: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    /** 待保存的图片列表：包含转换后的文件路径、展示名和格式 */
    private val items = mutableListOf<SaveItem>()

    /** SharedPreferences 仅用于路径配置 */
    private val prefs by lazy { getSharedPreferences("classic_format_convert_save_prefs", MODE_PRIVATE) }
    /**
     * Fallback for the base_dir preference, which no method here ever writes; the full default
     * path becomes Pictures/this value/minute folder.
     */
    private val defaultBaseDir = "极速压图/经典级布局/图片格式转换"

    /** 自定义保存文件夹 URI（通过 SAF 选取），若为 null 则使用默认 Pictures 目录 */
    var selectedFolderUri: Uri? = null
    /**
     * Matches the folder picker's result in onActivityResult; any other request code is ignored
     * there.
     */
    private val REQUEST_CODE_SELECT_FOLDER: Int = 1001

    /** 保存任务的父 Job，页面销毁时取消 */
    private val saveJob = Job()

    /** 简单的保存项数据结构 */
    private data class SaveItem(
        val path: String,
        val name: String,
        val sourceFormat: String,
        val targetFormat: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_format_convert_save)
        bindViews()
        initDataFromIntent()
        setupUI()
    }

    override fun onDestroy() {
        // Cancelling the parent job stops the save loop at its next ensureActive check, so no
        // further items are copied after the page is gone.
        saveJob.cancel()
        super.onDestroy()
    }

    private fun bindViews() {
        rvImages = findViewById(R.id.rv_save_images)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay_save)
        overlayText = findViewById(R.id.tv_overlay_text_save)
    }

    /** 从 Intent 中读取转换结果列表 */
    private fun initDataFromIntent() {
        // Items arrive as indexed extras, for example count 2 with converted_path_0 and
        // converted_path_1; a count of zero or less closes the page before any UI is built.
        val count = intent.getIntExtra("count", 0)
        if (count <= 0) {
            finish()
            return
        }

        for (i in 0 until count) {
            // An index with no path is skipped, so items can end up shorter than count.
            val path = intent.getStringExtra("converted_path_$i") ?: continue
            // Without a name, the file name of the path is used, and that name also decides the
            // MIME type and the saved file name.
            val name = intent.getStringExtra("converted_name_$i") ?: File(path).name
            val src = intent.getStringExtra("source_format_$i") ?: "UNKNOWN"
            val tgt = intent.getStringExtra("target_format_$i") ?: "UNKNOWN"
            items.add(SaveItem(path, name, src, tgt))
        }
    }

    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDark) Color.parseColor("#181818") else Color.WHITE
        )

        // 三列网格展示
        rvImages.layoutManager = GridLayoutManager(this, 3)
        // The preview list is built once from items, in the same order, and is not rebuilt later.
        val previewItems = items.map { ClassicFormatConvertPreviewAdapter.PreviewItem(File(it.path), it.sourceFormat, it.targetFormat) }
        rvImages.adapter = ClassicFormatConvertPreviewAdapter(previewItems)

        updateFolderPathPreview()

        btnChangeFolder.setOnClickListener { showChangeFolderDialog() }
        btnSaveAll.setOnClickListener {
            // With no items the button does nothing, so no overlay or coroutine is started.
            if (items.isNotEmpty()) startSaveAll()
        }

        // 默认隐藏遮罩
        showOverlay(false)
    }

    private fun getBaseDir(): String = prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir

    private fun setBaseDir(dirPath: String) {
        prefs.edit().putString("base_dir", dirPath).apply()
    }

    private fun currentMinuteFolderName(): String {
        // The pattern gives one folder per minute, so saves started within the same minute share a
        // folder. The preview computes its own name, which can differ from the one used when
        // saving later.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return formatter.format(Date())
    }

    private fun updateFolderPathPreview() {
        // 优先显示已选择的自定义文件夹
        val uriStr = prefs.getString("selected_folder_uri", null)
        // Prefs, not the field, are the source of truth; the field is refreshed from them here and
        // again in startSaveAll.
        selectedFolderUri = uriStr?.let { Uri.parse(it) }

        if (selectedFolderUri != null) {
            try {
                val dir = DocumentFile.fromTreeUri(this, selectedFolderUri!!)
                val display = dir?.name ?: "已选择文件夹"
                tvFolderPath.text = display
            } catch (e: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
            // A custom folder hides the default path entirely, even if base_dir is set.
            return
        }

        val baseDir = getBaseDir()
        val minuteFolder = currentMinuteFolderName()
        tvFolderPath.text = "$baseDir/$minuteFolder"
    }

    /** 打开系统文件夹选择器选取保存目录 */
    private fun showChangeFolderDialog() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // Asking for persistable grants lets onActivityResult take a permission that outlives
            // this process.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                try {
                    val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // Without this call, access to the tree would be lost after a restart. If it
                    // throws, the URI is neither stored nor shown, and a failure toast appears.
                    contentResolver.takePersistableUriPermission(uri, takeFlags)
                    selectedFolderUri = uri
                    prefs.edit().putString("selected_folder_uri", uri.toString()).apply()
                    updateFolderPathPreview()
                    ToastUtils.showTextOnlyToast(this, "已选择保存文件夹")
                } catch (e: Exception) {
                    ToastUtils.showTextOnlyToast(this, "选择文件夹失败，请重试")
                }
            }
        }
    }

    /** 开始保存所有图片，显示遮罩提示 */
    private fun startSaveAll() {
        // The overlay is shown before any work starts and is hidden on both the success and the
        // error path below.
        showOverlay(true)

        val uriStr = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = uriStr?.let { Uri.parse(it) }

        val baseDir = getBaseDir()
        // The base dir and minute folder are fixed once per run, so every item in this run lands
        // in the same folder.
        val minuteFolder = currentMinuteFolderName()

        CoroutineScope(Dispatchers.IO + saveJob).launch {
            val maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024)
            // Worked example: a 512 MB heap gives 20, and 20 * 0.8 gives chunks of 16; below 256
            // MB it gives 10, so chunks of 8. The floor of 5 is never reached with these values.
            val batchSize = when {
                maxMemoryMB >= 1024 -> 25
                maxMemoryMB >= 512 -> 20
                maxMemoryMB >= 256 -> 15
                else -> 10
            }.coerceAtMost(25)

            var success = 0
            var fail = 0

            try {
                // Batches and the items within them run one after another in list order on this
                // single coroutine.
                items.chunked((batchSize * 0.8).toInt().coerceAtLeast(5)).forEach { batch ->
                    batch.forEach { item ->
                        ensureActive()
                        // The destination is chosen per item, but selectedFolderUri is read from
                        // prefs just before launch, so every item in a run takes the same branch.
                        val ok = if (selectedFolderUri != null) {
                            saveSingleImageToCustomFolder(item, selectedFolderUri!!, minuteFolder)
                        } else {
                            saveSingleImage(item, baseDir, minuteFolder)
                        }
                        // Each helper turns its own exceptions into false, so one bad item counts
                        // as a failure without ending the run.
                        if (ok) success++ else fail++
                    }
                }

                // View changes and toasts must happen on the main thread, so the result is
                // reported from Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    val pathHint = if (selectedFolderUri != null) {
                        try {
                            val dir = DocumentFile.fromTreeUri(this@ClassicFormatConvertSaveActivity, selectedFolderUri!!)
                            dir?.name ?: "已选择文件夹"
                        } catch (e: Exception) { "已选择文件夹" }
                    } else {
                        "$baseDir/$minuteFolder"
                    }
                    // Example: 3 successes and 0 failures give the short message; 2 and 1 give the
                    // two-line message with both counts.
                    val msg = if (fail == 0) {
                        "已保存 $success 张图片到：$pathHint"
                    } else {
                        "已保存 $success 张，失败 $fail 张\n路径：$pathHint"
                    }
                    ToastUtils.showTextOnlyToast(this@ClassicFormatConvertSaveActivity, msg)
                }
            } catch (e: Exception) {
                // Reached only by exceptions that escape the helpers, such as cancellation from
                // ensureActive. The counts are dropped and a generic error toast is shown.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(this@ClassicFormatConvertSaveActivity, "保存过程中出错，请重试")
                }
            }
        }
    }

    /** 保存单张图片到自定义文件夹（SAF） */
    private fun saveSingleImageToCustomFolder(item: SaveItem, folderUri: Uri, timeFolder: String): Boolean {
        return try {
            val file = File(item.path)
            // A converted file that has disappeared counts as one failure and is not retried.
            if (!file.exists()) return false

            val fileName = item.name
            val parentDoc = DocumentFile.fromTreeUri(this, folderUri) ?: return false
            // An existing folder with the minute name is reused; otherwise it is created under the
            // chosen tree.
            var targetDir = parentDoc.findFile(timeFolder)
            if (targetDir == null || !targetDir.exists()) {
                targetDir = parentDoc.createDirectory(timeFolder)
                if (targetDir == null) return false
            }
            // The extension check ignores case. Anything that is not .png or .webp, including
            // files with no extension, is treated as JPEG.
            val mimeType = when {
                fileName.endsWith(".png", true) -> "image/png"
                fileName.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }
            val fileDoc = targetDir.createFile(mimeType, fileName) ?: return false
            val copied = try {
                // If openOutputStream returns null, use never runs, the expression is null and
                // copied is false.
                contentResolver.openOutputStream(fileDoc.uri)?.use { out ->
                    FileInputStream(file).use { input -> input.copyTo(out) }
                } != null
            } catch (e: Exception) {
                false
            }
            // A failed copy deletes the created document so no empty file is left behind.
            if (!copied) fileDoc.delete()
            copied
        } catch (e: Exception) {
            false
        }
    }

    /** 保存单张图片到 Android 原生 Pictures/baseDir/时间文件夹 */
    private fun saveSingleImage(item: SaveItem, baseDir: String, timeFolder: String): Boolean {
        return try {
            val srcFile = File(item.path)
            if (!srcFile.exists()) return false

            val fileName = item.name
            val mimeType = when {
                fileName.endsWith(".png", true) -> "image/png"
                fileName.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }

            // Android 10 and later go through MediaStore with a relative path; older versions
            // write to the public Pictures directory directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val relativePath = "Pictures/$baseDir/$timeFolder"
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath)
                }
                // The insert creates the MediaStore row before any bytes are written; a null
                // result counts as failure.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                val copied = try {
                    contentResolver.openOutputStream(uri)?.use { out ->
                        FileInputStream(srcFile).use { input -> input.copyTo(out) }
                    } != null
                } catch (e: Exception) {
                    false
                }
                // Removes the row inserted above when writing fails, so the gallery shows no empty
                // entry.
                if (!copied) contentResolver.delete(uri, null, null)
                copied
            } else {
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val targetDir = File(picturesDir, "$baseDir/$timeFolder")
                // The return value of mkdirs is not checked; if the folder is missing, the
                // FileOutputStream below throws and the outer catch returns false.
                if (!targetDir.exists()) targetDir.mkdirs()
                val targetFile = File(targetDir, fileName)
                // FileOutputStream truncates any existing file with the same name, so a repeat
                // save in the same minute overwrites it.
                FileInputStream(srcFile).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // Scanning makes the new file visible to the media index; the null callback means
                // completion is not awaited.
                MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 显示/隐藏遮罩和说明文字 */
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        // The text is set only when showing; hiding just collapses the view with GONE.
        if (show) {
            overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存图片…"
        }
    }
}
