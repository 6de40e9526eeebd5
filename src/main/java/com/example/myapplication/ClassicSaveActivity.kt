/*
 * Lets the user save a list of image files, passed in through the launching intent, into public
 * storage, either into a folder picked with the system folder picker or into a default picture
 * path. The intent extras become SaveItem entries, which fill a three-column preview grid, and a
 * save button starts a background copy loop. The picked tree URI and the base path live in private
 * shared preferences and are re-read before each preview and each save. Each save writes into a
 * subfolder named by the current minute, shows an overlay while running, and ends with a toast
 * giving success and failure counts.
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

class ClassicSaveActivity : AppCompatActivity() {

    private lateinit var rvImages: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    /**
     * Filled only by initDataFromIntent before setupUI reads it; the save loop then reads it on a
     * background thread without changes.
     */
    private val items = mutableListOf<SaveItem>()

    private val prefs by lazy {
        getSharedPreferences("classic_save_prefs", MODE_PRIVATE)
    }

    /**
     * Used when no "base_dir" preference is stored; it is a relative path under the public
     * Pictures directory.
     */
    private val defaultBaseDir = "极速压图/经典级布局/压图"

    /**
     * Mirrors the "selected_folder_uri" preference; a non-null value sends every save to the
     * picked tree instead of the base path. This class writes that preference but never removes
     * it.
     */
    private var selectedFolderUri: Uri? = null

    private data class SaveItem(val path: String, val name: String, val size: Int)

    private val REQUEST_CODE_SELECT_FOLDER = 1001

    /**
     * Kept so onDestroy can cancel a running save.
     */
    private var saveJob: Job? = null

    override fun onDestroy() {
        // Cancelling makes the next ensureActive check in the loop stop the copying before the
        // following file.
        saveJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_save)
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
        val count = intent.getIntExtra("count", 0)
        // With a missing or zero count there is nothing to show or save, so the screen closes at
        // once.
        if (count <= 0) {
            finish()
            return
        }
        for (i in 0 until count) {
            // An index with no path is skipped, so items may end up fewer than count; a missing
            // name falls back to the file's last path segment.
            val path = intent.getStringExtra("only_path_$i") ?: continue
            val name = intent.getStringExtra("only_name_$i") ?: File(path).name
            val size = intent.getIntExtra("only_size_$i", 0)
            items.add(SaveItem(path, name, size))
        }
    }

    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        
        // 根据黑白天模式切换状态栏颜色和文字颜色
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0 // 黑夜模式：白色状态栏文字/图标
        } else {
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 白天模式：黑色状态栏文字/图标
        }
        
        // 设置背景色系
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )

        // The adapter gets file URIs in the same order as items.
        rvImages.layoutManager = GridLayoutManager(this, 3)
        val uris = items.map { Uri.fromFile(File(it.path)) }
        rvImages.adapter = ClassicSelectedImagesAdapter(uris)

        updateFolderPathPreview()

        btnChangeFolder.setOnClickListener {
            showChangeFolderDialog()
        }

        btnSaveAll.setOnClickListener {
            // Guards against starting an empty save job and flashing the overlay.
            if (items.isEmpty()) return@setOnClickListener
            startSaveAll()
        }

        showOverlay(false)
    }

    private fun getBaseDir(): String {
        // The elvis only covers a stored null; a missing key already yields the default.
        return prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir
    }

    private fun setBaseDir(value: String) {
        prefs.edit().putString("base_dir", value).apply()
    }

    private fun currentMinuteFolderName(): String {
        // Pattern gives year, month, day, an underscore, then hour and minute, so saves started
        // within the same minute share one folder.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Shows the picked folder's display name when a tree URI is stored, otherwise the base path
     * plus the current minute folder, matching where startSaveAll would write right now.
     */
    private fun updateFolderPathPreview() {
        val uriString = prefs.getString("selected_folder_uri", null)

        selectedFolderUri = uriString?.let { Uri.parse(it) }

        if (selectedFolderUri != null) {
            try {
                val documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(
                    this,
                    selectedFolderUri!!
                )

                // DocumentFile may return a null name, so a generic label is shown instead.
                val displayName = documentFile?.name ?: "已选择文件夹"

                tvFolderPath.text = displayName


            } catch (e: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
        } else {
            val baseDir = getBaseDir()

            val folder = currentMinuteFolderName()

            tvFolderPath.text = "$baseDir/$folder"

        }
    }


    private fun showChangeFolderDialog() {
        // 打开系统文件夹选择器，由用户选择保存文件夹
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // The persistable flag lets onActivityResult keep the grant so the folder stays
            // writable after restarts.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        }

        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or missing data leaves the previous choice unchanged.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == android.app.Activity.RESULT_OK) {
            data?.data?.let { uri ->
                try {
                    // 申请永久 URI 权限（必须）
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    // 保存 URI（后续保存图片使用）
                    selectedFolderUri = uri
                    // Stored only after the permission call succeeds, so a failed grant never
                    // replaces the earlier folder.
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

        // 读取用户选择的文件夹 URI（如果选了，就继续写进去；没选就走 baseDir + timeFolder 逻辑）
        val uriString = prefs.getString("selected_folder_uri", null)
        // Re-read here so a folder picked since the last preview is used.
        selectedFolderUri = uriString?.let { Uri.parse(it) }

        val baseDir = getBaseDir()
        // Computed once before the loop, so all images of one save land in the same folder even if
        // the minute changes mid-save.
        val timeFolder = currentMinuteFolderName()

        saveJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取设备内存信息，根据内存大小动态调整批次
                val runtime = Runtime.getRuntime()
                // Heap limit in bytes divided by 1024 times 1024 gives megabytes.
                val maxMemory = runtime.maxMemory() / 1048576 // MB
                
                // 根据内存大小确定批次大小
                val batchSize = when {
                    maxMemory >= 1024 -> 25 // 高内存设备
                    maxMemory >= 512 -> 20 // 中内存设备
                    maxMemory >= 256 -> 15 // 低内存设备
                    else -> 10 // 极低内存设备
                }.coerceAtMost(25) // 确保不超过25张
                
                var successCount = 0
                var failCount = 0
                
                // 按批次处理保存
                val batches = items.chunked((batchSize * 0.8).toInt().coerceAtLeast(5)) // 每批取上述批次大小的80%，至少5张
                
                for (batch in batches) {
                    for (item in batch) {
                        // Throws once the job is cancelled, so work stops between files rather
                        // than in the middle of a copy.
                        ensureActive()
                        // Each item returns true or false rather than throwing, so one bad file
                        // only raises failCount and the loop goes on.
                        val saved = if (selectedFolderUri != null) {
                            saveSingleImageToCustomFolder(item, selectedFolderUri!!, timeFolder)
                        } else {
                            saveSingleImage(item, baseDir, timeFolder)
                        }

                        if (saved) {
                            successCount++
                        } else {
                            failCount++
                        }
                    }
                }

                // View and toast updates must run on the main thread.
                withContext(Dispatchers.Main) {
                    showOverlay(false)

                    // Re-resolves the picked tree's display name for the message, with the same
                    // fallback label used by the preview.
                    val finalPathText = if (selectedFolderUri != null) {
                        try {
                            androidx.documentfile.provider.DocumentFile.fromTreeUri(
                                this@ClassicSaveActivity,
                                selectedFolderUri!!
                            )?.name ?: "已选择文件夹"
                        } catch (_: Exception) {
                            "已选择文件夹"
                        }
                    } else {
                        "$baseDir/$timeFolder"
                    }

                    val resultText = if (failCount == 0) {
                        "已保存 $successCount 张图片到：$finalPathText"
                    } else {
                        "已保存 $successCount 张，失败 $failCount 张\n路径：$finalPathText"
                    }

                    ToastUtils.showTextOnlyToast(this@ClassicSaveActivity, resultText)
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(
                        this@ClassicSaveActivity,
                        "保存过程中出错，请重试"
                    )
                }
            }
        }
    }

    // 保存到用户在系统文件选择器里指定的文件夹
    private fun saveSingleImageToCustomFolder(
        item: SaveItem,
        folderUri: Uri,
        timeFolder: String
    ): Boolean {
        return try {
            val srcFile = File(item.path)
            // A source deleted since launch counts as a failure rather than an error.
            if (!srcFile.exists()) return false

            val fileName = item.name

            val root = androidx.documentfile.provider.DocumentFile
                .fromTreeUri(this, folderUri) ?: return false

            // Reuses a same-minute subfolder from an earlier save, otherwise creates it; if
            // neither works the item fails.
            val targetDir = root.findFile(timeFolder)?.takeIf { it.exists() }
                ?: root.createDirectory(timeFolder)
                ?: return false

            // Type comes only from the name's extension, ignoring case; anything other than png or
            // webp is labelled JPEG.
            val mime = when {
                fileName.endsWith(".png", true) -> "image/png"
                fileName.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }

            val targetFile = targetDir.createFile(mime, fileName)
                ?: return false

            // A null stream skips use and hits the elvis, so the item fails; copyTo returns a byte
            // count, so a finished copy never yields null.
            contentResolver.openOutputStream(targetFile.uri)?.use { out ->
                srcFile.inputStream().use { input ->
                    input.copyTo(out)
                }
            } ?: return false

            true
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Writes to public Pictures under baseDir and the time folder, through MediaStore on Android
     * 10 and later and by direct file paths before that.
     */
    private fun saveSingleImage(item: SaveItem, baseDir: String, timeFolder: String): Boolean {
        return try {
            val src = File(item.path)
            if (!src.exists()) return false

            val fileName = item.name
            val mimeType = when {
                fileName.endsWith(".png", ignoreCase = true) -> "image/png"
                fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore creates the missing folders of the relative path during insert.
                val relativePath = "Pictures/$baseDir/$timeFolder"
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                }
                val resolver = contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
                // Null from openOutputStream or any copy exception makes written false.
                val written = try {
                    resolver.openOutputStream(uri)?.use { out ->
                        FileInputStream(src).use { input -> input.copyTo(out) }
                    } != null
                } catch (_: Exception) {
                    false
                }
                if (!written) {
                    // Removes the inserted but unfilled entry so no empty image is left in the
                    // gallery.
                    resolver.delete(uri, null, null)
                    return false
                }
                true
            } else {
                @Suppress("DEPRECATION")
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val dstDir = File(picturesDir, "$baseDir/$timeFolder")
                // Creates the base path and the minute folder in one call.
                if (!dstDir.exists()) dstDir.mkdirs()

                // A file with the same name already in the folder is overwritten.
                val dstFile = File(dstDir, fileName)
                FileInputStream(src).use { input ->
                    FileOutputStream(dstFile).use { output -> input.copyTo(output) }
                }
                // Asks the media scanner to index the new file so galleries list it; no completion
                // callback is used.
                MediaScannerConnection.scanFile(this, arrayOf(dstFile.absolutePath), arrayOf(mimeType), null)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Text is set only when showing, since hiding just removes the whole overlay.
            overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存图片…"
        }
    }
}
