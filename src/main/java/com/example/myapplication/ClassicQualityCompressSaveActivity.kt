/*
 * Shows a grid of compressed images passed in through intent extras, then copies them all either
 * into a user-picked document tree or into a public Pictures subfolder, grouped under a folder
 * named after the current minute. onCreate binds the views, reads the extras (finishing at once
 * when the count is not positive), and then builds the UI. The save button starts an IO coroutine
 * that copies the items one after another and reports success and failure counts back on the main
 * thread. The picked tree URI and the base directory live in SharedPreferences and are re-read
 * whenever the preview is refreshed or a save starts. The overlay covers the screen while a save
 * runs and is hidden when the job reports its result or an error.
 */
package com.example.myapplication

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicQualityCompressSaveActivity : AppCompatActivity() {

    /**
     * path is the source file whose bytes are copied; name becomes the destination file name and
     * also decides the MIME type by its extension.
     */
    private data class SaveItem(val path: String, val name: String, val size: Int)

    private lateinit var rvImages: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    /**
     * Filled once by initDataFromIntent in extra-index order; both the grid and the save loop read
     * this list.
     */
    private val items = mutableListOf<SaveItem>()
    private val prefs: SharedPreferences by lazy { getSharedPreferences("classic_quality_compress_save_prefs", MODE_PRIVATE) }
    /**
     * Relative folder used under Pictures when no tree URI is stored; getBaseDir returns it unless
     * the "base_dir" preference holds another value.
     */
    private val defaultBaseDir = "极速压图/经典级布局/质量压缩"
    /**
     * Cached copy of the "selected_folder_uri" preference, refreshed from prefs by
     * updateFolderPathPreview and startSaveAll, so prefs stays the source of truth.
     */
    private var selectedFolderUri: Uri? = null
    private val REQUEST_CODE_SELECT_FOLDER = 1001

    /**
     * The coroutine runs in a standalone CoroutineScope that is not tied to the activity, so
     * cancelling this job in onDestroy is what stops an unfinished save.
     */
    private var saveJob: Job? = null

    override fun onDestroy() {
        saveJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_quality_compress_save)
        bindViews()
        initDataFromIntent()
        setupUI()
    }

    private fun bindViews() {
        rvImages = findViewById(R.id.rv_save_images)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay_save)
        overlayText = findViewById(R.id.tv_overlay_text_save)
    }

    private fun initDataFromIntent() {
        // Extras are keyed per index, as compressed_path_0, compressed_name_0, compressed_size_0
        // and so on; an index without a path is skipped, so items can end up shorter than count,
        // and a missing name falls back to the source file's name.
        val count = intent.getIntExtra("count", 0)
        if (count <= 0) {
            finish()
            return
        }
        for (i in 0 until count) {
            val path = intent.getStringExtra("compressed_path_$i") ?: continue
            val name = intent.getStringExtra("compressed_name_$i") ?: File(path).name
            val size = intent.getIntExtra("compressed_size_$i", 0)
            items.add(SaveItem(path, name, size))
        }
    }

    // ----------- 基础主题适配和UI -----------
    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )
        rvImages.layoutManager = GridLayoutManager(this, 3)
        // The grid is fed plain file URIs built from the source paths, in the same order as items.
        val uris = items.map { Uri.fromFile(File(it.path)) }
        rvImages.adapter = ClassicSelectedImagesAdapter(uris)
        updateFolderPathPreview()
        btnChangeFolder.setOnClickListener {
            showChangeFolderDialog()
        }
        btnSaveAll.setOnClickListener {
            if (items.isNotEmpty()) startSaveAll()
        }
        showOverlay(false)
    }

    // ----------- 工具方法 -----------
    private fun getBaseDir(): String = prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir
    private fun setBaseDir(value: String) = prefs.edit().putString("base_dir", value).apply()
    /**
     * Minute resolution means every save started within the same minute targets the same
     * subfolder.
     */
    private fun currentMinuteFolderName(): String {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * The minute shown here is computed at preview time, while startSaveAll computes its own, so
     * the folder actually used can be a later minute than the one displayed.
     */
    private fun updateFolderPathPreview() {
        val uri = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = uri?.let { Uri.parse(it) }
        if (selectedFolderUri != null) {
            // 只显示文件夹名字
            try {
                val documentFile = DocumentFile.fromTreeUri(this, selectedFolderUri!!)
                val folderName = documentFile?.name ?: "已选择文件夹"
                tvFolderPath.text = folderName
            } catch (e: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
        } else {
            tvFolderPath.text = buildString {
                append(getBaseDir())
                append("/")
                append(currentMinuteFolderName())
            }
        }
    }

    // ----------- 文件夹选择 -----------
    private fun showChangeFolderDialog() {
        // 直接调用系统文件夹选择器
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // Asking for persistable read and write grants lets onActivityResult keep access to
            // the tree beyond this session.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
            val treeUri = data.data ?: return
            try {
                // The URI is stored in prefs only after the permission is taken; if taking it
                // throws, the previous choice stays in effect and a failure toast is shown.
                contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                selectedFolderUri = treeUri
                prefs.edit().putString("selected_folder_uri", treeUri.toString()).apply()
                updateFolderPathPreview()
                ToastUtils.showTextOnlyToast(this, "已选择保存文件夹")
            } catch (e: Exception) {
                ToastUtils.showTextOnlyToast(this, "选择文件夹失败，请重试")
            }
        }
    }

    private fun startSaveAll() {
        showOverlay(true)
        val savedUri = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = savedUri?.let { Uri.parse(it) }
        // The base dir and minute folder are captured once before launch, so every file in one run
        // lands in the same folder even if the clock passes a minute boundary.
        val baseDir = getBaseDir()
        val minuteFolder = currentMinuteFolderName()
        saveJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // The maximum heap in MB picks the size; for example a 512 MB heap gives batchSize
                // 20 and chunkSize 16, while a 128 MB heap gives 10 and 8.
                val availableMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024
                val batchSize = when {
                    availableMemory >= 1024 -> 25
                    availableMemory >= 512 -> 20
                    availableMemory >= 256 -> 15
                    else -> 10
                }.coerceAtMost(25) // 限制最大批次为25
                val chunkSize = (batchSize * 0.8).toInt().coerceAtLeast(5)
                val batches = items.chunked(chunkSize)
                var successCount = 0
                var failCount = 0
                for (batch in batches) {
                    // Items are copied one at a time in list order; ensureActive stops the loop
                    // before the next file once saveJob is cancelled.
                    batch.forEach { item ->
                        ensureActive()
                        // A stored tree URI takes priority; the MediaStore or Pictures path is
                        // used only when no tree has been picked.
                        val ok = if (selectedFolderUri != null) {
                            saveSingleImageToCustomFolder(item, selectedFolderUri!!, minuteFolder)
                        } else {
                            saveSingleImage(item, baseDir, minuteFolder)
                        }
                        if (ok) successCount++ else failCount++
                    }
                }
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    // The message names the tree's display name, or the base and minute path that
                    // was actually written to.
                    val path = when {
                        selectedFolderUri != null -> {
                            try {
                                val documentFile = DocumentFile.fromTreeUri(this@ClassicQualityCompressSaveActivity, selectedFolderUri!!)
                                documentFile?.name ?: "已选择文件夹"
                            } catch (e: Exception) {
                                "已选择文件夹"
                            }
                        }
                        else -> "$baseDir/$minuteFolder"
                    }
                    // For example, five items with one missing source file produce successCount 4
                    // and failCount 1, which selects the second message.
                    val resultMsg = if (failCount == 0) "已保存 $successCount 张图片到：$path"
                    else "已保存 $successCount 张，失败 $failCount 张\n路径：$path"
                    ToastUtils.showTextOnlyToast(this@ClassicQualityCompressSaveActivity, resultMsg)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(this@ClassicQualityCompressSaveActivity, "保存过程中出错，请重试")
                }
            }
        }
    }

    /**
     * Finds or creates the minute subfolder inside the picked tree, creates the file there and
     * streams the source into it; every failure path returns false rather than throwing.
     */
    private fun saveSingleImageToCustomFolder(item: SaveItem, folderUri: Uri, timeFolder: String): Boolean {
        try {
            val sourceFile = File(item.path)
            if (!sourceFile.exists()) return false
            val fullFileName = item.name
            val documentFile = DocumentFile.fromTreeUri(this, folderUri) ?: return false
            // 创建子文件夹（按时间分组）
            var groupFolder = documentFile.findFile(timeFolder)
            // Reusing an existing subfolder keeps saves from the same minute together instead of
            // creating a second folder.
            if (groupFolder == null || !groupFolder.exists()) {
                groupFolder = documentFile.createDirectory(timeFolder) ?: return false
            }
            // The extension match ignores case, so "a.PNG" maps to image/png, and any other name,
            // such as "a.jpg", is treated as image/jpeg.
            val mimeType = when {
                fullFileName.endsWith(".png", true) -> "image/png"
                fullFileName.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }
            val imageFile = groupFolder.createFile(mimeType, fullFileName) ?: return false
            val copied = try {
                // use returns copyTo's byte count, so a non-null result means the copy finished; a
                // null stream from the resolver makes copied false.
                contentResolver.openOutputStream(imageFile.uri)?.use { output ->
                    FileInputStream(sourceFile).use { input -> input.copyTo(output) }
                } != null
            } catch (e: Exception) {
                false
            }
            // Removes the empty or partial document so a failed copy does not leave a broken file
            // in the user's folder.
            if (!copied) imageFile.delete()
            return copied
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Saves into public Pictures storage, through MediaStore on Android 10 and later and through
     * direct file writes on older versions.
     */
    private fun saveSingleImage(item: SaveItem, baseDir: String, timeFolder: String): Boolean {
        try {
            val file = File(item.path)
            if (!file.exists()) return false
            val name = item.name
            val mime = when {
                name.endsWith(".png", true) -> "image/png"
                name.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With the default preference this yields Pictures/ followed by defaultBaseDir and
                // the minute folder; MediaStore creates the missing directories.
                val relativePath = "Pictures/$baseDir/$timeFolder"
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                }
                val resolver = contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                val copied = try {
                    resolver.openOutputStream(uri)?.use { out ->
                        FileInputStream(file).use { input -> input.copyTo(out) }
                    } != null
                } catch (e: Exception) {
                    false
                }
                if (!copied) {
                    // Deleting the inserted row keeps an empty entry from remaining in the media
                    // collection after a failed copy.
                    resolver.delete(uri, null, null)
                    return false
                }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val finalDir = File(dir, "$baseDir/$timeFolder")
                // The mkdirs result is not checked; if the folder cannot be created, opening the
                // output stream throws and the outer catch returns false.
                if (!finalDir.exists()) finalDir.mkdirs()
                // outputStream truncates any existing file of the same name, so a repeated save in
                // the same minute overwrites it on this path.
                val outFile = File(finalDir, name)
                FileInputStream(file).use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
                // Scanning the new file lets media apps list it, since writing directly to the
                // file system does not register it in MediaStore.
                MediaScannerConnection.scanFile(this, arrayOf(outFile.absolutePath), arrayOf(mime), null)
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * The message is set only when showing; hiding just changes visibility.
     */
    fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存图片…"
        }
    }
}
