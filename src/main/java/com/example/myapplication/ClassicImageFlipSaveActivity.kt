/*
 * Receives a list of image files through intent extras, shows them in a three-column preview grid,
 * and copies them all to a destination when the save button is pressed. The destination is either
 * a folder tree the user picked with the system picker, whose URI is kept in shared preferences,
 * or a per-minute subfolder under the public Downloads directory. Both the preview and the save
 * read the folder choice from preferences again each time, so the stored value decides where files
 * go. Saving runs on an IO coroutine that copies one item at a time and checks for cancellation
 * before each one. It then switches to the main thread to hide the overlay and show a toast with
 * the success and failure counts; onDestroy cancels that job.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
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

class ClassicImageFlipSaveActivity : AppCompatActivity() {

    private lateinit var rvImages: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    /**
     * Filled once by initDataFromIntent, and both the preview grid and the save loop walk it in
     * this order.
     */
    private val items = mutableListOf<SaveItem>()

    /**
     * Lazy, so the preferences are opened only on first use, after the Context is ready; it holds
     * "base_dir" and "selected_folder_uri".
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("classic_flip_save_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Relative path under the public Downloads directory, used by getBaseDir when no "base_dir"
     * preference is stored.
     */
    private val defaultBaseDir: String = "极速压图/经典级布局/图片水平翻转"
    
    // 用户选择的文件夹URI（使用SAF）
    private var selectedFolderUri: Uri? = null
    
    /**
     * Lets onActivityResult tell the folder-picker result apart from other results.
     */
    private val REQUEST_CODE_SELECT_FOLDER = 1001

    /**
     * The coroutine runs in its own CoroutineScope, not one tied to the activity, so cancelling
     * this job is what stops the save loop at its next ensureActive.
     */
    private var saveJob: Job? = null

    override fun onDestroy() {
        saveJob?.cancel()
        super.onDestroy()
    }

    /**
     * name becomes the output file name and also picks the MIME type by its extension.
     */
    private data class SaveItem(
        val path: String,
        val name: String,
        val size: Int
    )

    /**
     * bindViews must run before setupUI, which uses the views; if initDataFromIntent calls
     * finish(), setupUI still runs for this instance.
     */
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

    /**
     * For example, count=3 with no "result_path_1" gives two items. A missing name falls back to
     * the file's last path segment, so "/cache/a.jpg" gives "a.jpg".
     */
    private fun initDataFromIntent() {
        val count = intent.getIntExtra("count", 0)
        if (count <= 0) {
            finish()
            return
        }

        for (i in 0 until count) {
            val path = intent.getStringExtra("result_path_$i")
            val name = intent.getStringExtra("result_name_$i")
            val size = intent.getIntExtra("result_size_$i", 0)
            if (path != null) {
                items.add(SaveItem(path, name ?: File(path).name, size))
            }
        }
    }

    private fun setupUI() {
        // The status bar and root background share one color, and light mode needs dark status-bar
        // icons to stay readable on white.
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.statusBarColor = bgColor
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        findViewById<View>(R.id.root_layout).setBackgroundColor(bgColor)

        // 预览网格
        rvImages.layoutManager = GridLayoutManager(this, 3)
        // The adapter gets file URIs built from items as they are now, in the same order.
        val adapter = ClassicSelectedImagesAdapter(items.map { item -> Uri.fromFile(File(item.path)) })
        rvImages.adapter = adapter

        // 路径显示
        updateFolderPathPreview()

        // 修改文件夹按钮：打开系统文件夹选择器
        btnChangeFolder.setOnClickListener {
            showChangeFolderDialog()
        }

        // 保存按钮
        btnSaveAll.setOnClickListener {
            // Guards against starting a save job with nothing to copy.
            if (items.isEmpty()) return@setOnClickListener
            startSaveAll()
        }

        showOverlay(false)
    }

    private fun getBaseDir(): String {
        // The elvis operator also covers a stored null value, so callers always get a non-null
        // path.
        return prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir
    }

    private fun setBaseDir(value: String) {
        prefs.edit().putString("base_dir", value).apply()
    }

    /**
     * Has minute resolution, so saves made within the same minute share one folder. The preview
     * computes this separately from the save, so the folder shown can differ if the minute changes
     * in between.
     */
    private fun currentMinuteFolderName(): String {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Resets the field from preferences on each call. A folder name the provider cannot supply, or
     * any exception, falls back to a fixed label.
     */
    private fun updateFolderPathPreview() {
        val uriString = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = if (uriString != null) {
            Uri.parse(uriString)
        } else {
            null
        }
        
        if (selectedFolderUri != null) {
            // 显示用户选择的文件夹名称
            try {
                val doc = DocumentFile.fromTreeUri(this, selectedFolderUri!!)
                val folderName = doc?.name ?: "已选择文件夹"
                tvFolderPath.text = folderName
            } catch (e: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
        } else {
            // 显示默认路径
            val base = getBaseDir()
            val minuteFolder = currentMinuteFolderName()
            tvFolderPath.text = "$base/$minuteFolder"
        }
    }

    private fun showChangeFolderDialog() {
        // 打开系统文件夹选择器
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag lets onActivityResult take a persistable grant on the returned
        // tree.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A cancelled picker returns a result other than RESULT_OK, which leaves the previous
        // choice in place.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                try {
                    // 获取持久化URI权限
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    
                    // Reached only when taking the permission did not throw, so a URI that cannot
                    // be kept is never stored.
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

    private fun startSaveAll() {
        showOverlay(true)
        // baseDir and minuteFolder are captured once here, so every item in one run goes to the
        // same folder even if the minute changes during the save.
        val uriString = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = if (uriString != null) {
            Uri.parse(uriString)
        } else {
            null
        }
        val baseDir = getBaseDir()
        val minuteFolder = currentMinuteFolderName()

        saveJob = CoroutineScope(Dispatchers.IO).launch {
            // 根据内存大小计算批次大小
            val maxMem = Runtime.getRuntime().maxMemory()
            val maxMemMB = maxMem / (1024 * 1024)
            val batchSize = when {
                maxMemMB >= 1024 -> 25
                maxMemMB >= 512 -> 20
                maxMemMB >= 256 -> 15
                else -> 10
            }.coerceAtMost(25)

            var successCount = 0
            var failCount = 0
            
            // 分批保存图片，避免一次性大量IO操作导致卡顿
            try {
                val saveBatchSize = (batchSize * 0.8).toInt().coerceAtLeast(5)
                // Batches are processed one after another in this one coroutine, so files are
                // still written in item order.
                items.chunked(saveBatchSize).forEach { batch ->
                    batch.forEach { item ->
                        ensureActive()
                        val success = if (selectedFolderUri != null) {
                            saveSingleImageToCustomFolder(item, selectedFolderUri!!, minuteFolder)
                        } else {
                            saveSingleImage(item, baseDir, minuteFolder)
                        }
                        // A failed item does not stop the rest; the counts only feed the final
                        // message.
                        if (success) successCount++ else failCount++
                    }
                }

                // Views and toasts must be touched on the main thread.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    val path = if (selectedFolderUri != null) {
                        try {
                            val doc = DocumentFile.fromTreeUri(this@ClassicImageFlipSaveActivity, selectedFolderUri!!)
                            doc?.name ?: "已选择文件夹"
                        } catch (e: Exception) {
                            "已选择文件夹"
                        }
                    } else {
                        "$baseDir/$minuteFolder"
                    }
                    val msg = if (failCount == 0) {
                        "已保存 $successCount 张图片到：$path"
                    } else {
                        "已保存 $successCount 张，失败 $failCount 张\n路径：$path"
                    }
                    ToastUtils.showTextOnlyToast(this@ClassicImageFlipSaveActivity, msg)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(this@ClassicImageFlipSaveActivity, "保存过程中出错，请重试")
                }
            }
        }
    }

    /**
     * Returns false on any failure. The minute subfolder is found by name, so the first item
     * creates it and later items reuse it.
     */
    private fun saveSingleImageToCustomFolder(item: SaveItem, folderUri: Uri, minuteFolder: String): Boolean {
        return try {
            val srcFile = File(item.path)
            if (!srcFile.exists()) return false

            val fileName = item.name
            // For example, "x.PNG" maps to image/png, and "x.gif" falls to image/jpeg.
            val mimeType = when {
                fileName.endsWith(".png", ignoreCase = true) -> "image/png"
                fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }

            val rootDoc = DocumentFile.fromTreeUri(this, folderUri) ?: return false

            // 在所选文件夹下查找或创建时间文件夹
            var minuteDoc = rootDoc.findFile(minuteFolder)
            if (minuteDoc == null || !minuteDoc.exists()) {
                minuteDoc = rootDoc.createDirectory(minuteFolder) ?: return false
            }

            // 创建目标文件
            val dest = minuteDoc.createFile(mimeType, fileName) ?: return false

            // Null means the provider gave no stream; copyTo returns a byte count, so the result
            // is null only in that case.
            val copied = try {
                contentResolver.openOutputStream(dest.uri)?.use { out ->
                    FileInputStream(srcFile).use { input ->
                        input.copyTo(out)
                    }
                } != null
            } catch (e: Exception) {
                false
            }
            // Deletes the document that createFile just made, so a failed copy does not leave an
            // empty or partial file behind.
            if (!copied) dest.delete()
            copied
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes through java.io.File into Downloads/baseDir/minuteFolder. The result of mkdirs is not
     * checked, so a directory that cannot be created shows up as an exception from
     * FileOutputStream and a false return.
     */
    private fun saveSingleImage(item: SaveItem, baseDir: String, minuteFolder: String): Boolean {
        return try {
            // 直接写入 Downloads/基础目录/时间文件夹
            val srcFile = if (File(item.path).exists()) File(item.path) else return false
            val fileName = item.name
            val mimeType = when {
                fileName.endsWith(".png", ignoreCase = true) -> "image/png"
                fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }

            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val targetDir = File(downloadDir, "$baseDir/$minuteFolder")
            if (!targetDir.exists()) targetDir.mkdirs()
            // FileOutputStream truncates an existing file with this name, so saving again into the
            // same minute folder overwrites it.
            val dstFile = File(targetDir, fileName)

            FileInputStream(srcFile).use { input ->
                FileOutputStream(dstFile).use { output ->
                    input.copyTo(output)
                }
            }
            // Asks the media scanner to index the copy so it becomes visible to gallery apps. The
            // scan is asynchronous with no callback, so the true result does not wait for it.
            MediaScannerConnection.scanFile(this, arrayOf(dstFile.absolutePath), arrayOf(mimeType), null)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun showOverlay(show: Boolean) {
        // The text is set only when showing; hiding just removes the overlay.
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存图片…"
        }
    }
}
