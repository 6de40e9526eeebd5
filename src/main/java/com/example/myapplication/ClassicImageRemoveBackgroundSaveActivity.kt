/*
 * Takes a list of processed image files from intent extras, shows them in a three-column grid, and
 * copies them all into one destination. If the user picked a folder with the system tree picker,
 * files go there as documents. Otherwise they go to a folder under the public Downloads directory.
 * The picked folder's URI is stored in shared preferences and read again before both the preview
 * and the save, so preferences decide which route is used. Saving runs on an IO coroutine scope
 * cancelled in onDestroy, behind an overlay, and ends with a toast giving success and failure
 * counts.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicImageRemoveBackgroundSaveActivity : AppCompatActivity() {

    /**
     * Holds "base_dir" and "selected_folder_uri". Both are read again when saving rather than
     * cached, so a folder picked moments earlier is used.
     */
    private val prefs by lazy { getSharedPreferences("classic_remove_bg_save_prefs", MODE_PRIVATE) }

    /**
     * Relative path under Downloads, used when "base_dir" is unset. A minute-stamped subfolder is
     * always appended to it.
     */
    private val defaultBaseDir = "极速压图/经典级布局/图片去背景"

    // 待保存的单张图片信息
    private data class SaveItem(val path: String, val name: String, val size: Int)

    // 本次要保存的图片列表
    private val items = mutableListOf<SaveItem>()

    private lateinit var rvImages: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    // 自定义文件夹选择相关
    private val REQUEST_CODE_SELECT_FOLDER = 1001
    /**
     * Mirror of the stored tree URI. It is reassigned from preferences in updateFolderPathPreview
     * and startSaveAll. Once a URI is stored, nothing here clears it, so the Downloads route is no
     * longer taken.
     */
    private var selectedFolderUri: Uri? = null

    /**
     * SupervisorJob stops one failed child from cancelling the scope. Cancelling it in onDestroy
     * stops a running save at the next batch boundary.
     */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_quality_compress_save)   // 与画质调节共用
        bindViews()
        // If this calls finish(), onCreate still goes on to setupUI, which is harmless because the
        // views are already bound.
        initDataFromIntent()
        setupUI()
    }

    override fun onDestroy() {
        saveScope.cancel()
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

    private fun initDataFromIntent() {
        // Extras are indexed 0 until count. An index with no path is skipped, a missing name falls
        // back to the file's own name, and size defaults to 0. For example, count=3 with
        // result_path_1 absent yields two items.
        val count = intent.getIntExtra("count", 0)
        if (count <= 0) {
            finish()
            return
        }
        for (i in 0 until count) {
            val path = intent.getStringExtra("result_path_$i") ?: continue
            val name = intent.getStringExtra("result_name_$i") ?: File(path).name
            val size = intent.getIntExtra("result_size_$i", 0)
            items.add(SaveItem(path, name, size))
        }
    }

    private fun setupUI() {
        val isNight = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isNight) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isNight) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isNight) Color.parseColor("#181818") else Color.WHITE
        )

        rvImages.layoutManager = GridLayoutManager(this, 3)
        // The adapter receives file URIs built once from items. items is not changed after this.
        rvImages.adapter = ClassicSelectedImagesAdapter(items.map { Uri.fromFile(File(it.path)) })

        updateFolderPathPreview()

        btnChangeFolder.setOnClickListener { showChangeFolderDialog() }
        btnSaveAll.setOnClickListener {
            if (items.isNotEmpty()) startSaveAll()
        }

        showOverlay(false)
    }

    /**
     * The elvis operator covers a stored null. A key that was never written already yields
     * defaultBaseDir.
     */
    private fun getBaseDir(): String = prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir
    private fun setBaseDir(value: String) { prefs.edit().putString("base_dir", value).apply() }

    /**
     * Minute precision means every save started within the same minute targets the same subfolder.
     * The preview can show an earlier minute than the one the save actually uses.
     */
    private fun currentMinuteFolderName(): String {
        val fmt = java.text.SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return fmt.format(Date())
    }

    // 更新文件夹路径预览（显示用户选择的文件夹名）
    private fun updateFolderPathPreview() {
        val folderUriStr = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = folderUriStr?.let { Uri.parse(it) }
        if (selectedFolderUri != null) {
            try {
                // If the tree can't be resolved or has no name, a generic label is shown instead
                // of failing.
                val folder = DocumentFile.fromTreeUri(this, selectedFolderUri!!)
                val name = folder?.name ?: "已选择文件夹"
                tvFolderPath.text = name
            } catch (_: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
        } else {
            val parentDir = getBaseDir()
            val current = currentMinuteFolderName()
            tvFolderPath.text = "$parentDir/$current"
        }
    }

    // 显示更改文件夹的对话框（启动系统文件夹选择器）
    private fun showChangeFolderDialog() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag lets onActivityResult keep access to the chosen tree across
        // restarts.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            try {
                // If the grant can't be persisted, this throws. The catch then shows the failure
                // toast, and neither the URI nor the preview changes.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                selectedFolderUri = uri
                prefs.edit().putString("selected_folder_uri", uri.toString()).apply()
                updateFolderPathPreview()
                ToastUtils.showTextOnlyToast(this, "已选择保存文件夹")
            } catch (e: Exception) {
                ToastUtils.showTextOnlyToast(this, "选择文件夹失败，请重试")
            }
        }
    }

    private fun startSaveAll() {
        // The overlay is shown on the main thread before launching. The destination and folder
        // name are fixed here, so every item in this run lands in one folder even if the clock
        // passes a minute.
        showOverlay(true)
        val folderUriStr = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = folderUriStr?.let { Uri.parse(it) }
        val baseDir = getBaseDir()
        val targetDirName = currentMinuteFolderName()
        saveScope.launch {
            try {
                // 动态批次控制
                val heapMax = java.lang.Runtime.getRuntime().maxMemory() / (1024 * 1024) // MB
                val baseLimit = when {
                    heapMax >= 1024 -> 25
                    heapMax >= 512  -> 20
                    heapMax >= 256  -> 15
                    else            -> 10
                }.coerceAtMost(25)
                val batchSize = (baseLimit * 0.8).toInt().coerceAtLeast(5)

                var ok = 0
                var fail = 0
                items.chunked(batchSize).forEach { chunk ->
                    ensureActive()
                    chunk.forEach { item ->
                        val saved = if (selectedFolderUri != null) {
                            saveSingleImageToCustomFolder(item, selectedFolderUri!!, targetDirName)
                        } else {
                            saveSingleImage(item, baseDir, targetDirName)
                        }
                        // Per-item errors come back as false rather than being thrown, so each
                        // item is counted exactly once.
                        if (saved) ok++ else fail++
                    }
                }
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    val pathDesc = if (selectedFolderUri != null) {
                        try {
                            val folder = DocumentFile.fromTreeUri(this@ClassicImageRemoveBackgroundSaveActivity, selectedFolderUri!!)
                            folder?.name ?: "已选择文件夹"
                        } catch (_: Exception) { "已选择文件夹" }
                    } else {
                        "$baseDir/$targetDirName"
                    }
                    // With no failures the message gives only the count. Otherwise it gives both
                    // counts and the path on a second line.
                    val msg = if (fail == 0) "已保存 ${ok} 张图片到：${pathDesc}"
                    else "已保存 ${ok} 张，失败 ${fail} 张\n路径：${pathDesc}"
                    ToastUtils.showTextOnlyToast(this@ClassicImageRemoveBackgroundSaveActivity, msg)
                }
            } catch (e: Exception) {
                // Reached only when something escapes the loop. The partial ok and fail counts are
                // not reported.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(this@ClassicImageRemoveBackgroundSaveActivity, "保存过程中出错，请重试")
                }
            }
        }
    }

    // 保存到自定义文件夹（使用 SAF）
    private fun saveSingleImageToCustomFolder(item: SaveItem, folderUri: Uri, targetDirName: String): Boolean {
        try {
            // 从 path 对应的文件中读取数据
            val src = File(item.path)
            // A source file that is missing counts as a failure, not an error.
            if (!src.exists()) return false
            val fileName = item.name

            // 获取用户选择的文件夹 DocumentFile
            val userFolder = DocumentFile.fromTreeUri(this, folderUri) ?: return false
            // 在用户文件夹下创建时间子目录（如果不存在）
            val subFolder = userFolder.findFile(targetDirName)?.takeIf { it.exists() }
                ?: userFolder.createDirectory(targetDirName)
                ?: return false

            // A new document is created for each item and declared as PNG whatever the source
            // bytes are.
            val newFile = subFolder.createFile("image/png", fileName) ?: return false
            // A null stream yields false. use closes both streams even when the copy throws.
            contentResolver.openOutputStream(newFile.uri)?.use { output ->
                FileInputStream(src).use { input -> input.copyTo(output) }
            } ?: return false
            return true
        } catch (_: Exception) {
            return false
        }
    }

    // 兜底方案：保存到默认目录（传统文件 API）
    private fun saveSingleImage(item: SaveItem, baseDir: String, targetDirName: String): Boolean {
        return try {
            val src = File(item.path)
            if (!src.exists()) return false
            val fileName = item.name
            // baseDir may hold several path segments; mkdirs creates them all. If that fails, the
            // write below throws and the item counts as failed.
            val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            val dstDir = File(downloadsDir, "$baseDir/$targetDirName").apply { if (!exists()) mkdirs() }
            val dstFile = File(dstDir, fileName)
            // Writing to a File replaces any same-named file already in the folder.
            src.inputStream().use { input -> dstFile.outputStream().use { output -> input.copyTo(output) } }
            // Registers the copy with the media store so galleries list it. The scan runs
            // asynchronously with no callback.
            MediaScannerConnection.scanFile(this, arrayOf(dstFile.absolutePath), arrayOf("image/png"), null)
            true
        } catch (_: Exception) { false }
    }

    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // The text is set only when showing the overlay; hiding it just sets the view to GONE.
            overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存图片…"
        }
    }
}
