/*
 * Copies a set of already generated PDF files, handed in through the launching Intent, into
 * user-visible storage in one run. The activity shows the files in a three-column grid and lets
 * the user either keep the default Downloads subpath or pick a folder through the system tree
 * picker. It then saves every file into a per-minute subfolder on a background coroutine while an
 * overlay covers the screen. The chosen tree URI and base directory live in private
 * SharedPreferences, so the folder choice survives restarts and is read again when saving starts.
 * Each file's result is counted, and a single toast reports successes and failures.
 */
package com.example.myapplication

import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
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
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicPdfSaveActivity : AppCompatActivity() {

    private lateinit var rvPdfs: RecyclerView
    private lateinit var tvFolderPath: TextView
    private lateinit var btnChangeFolder: Button
    private lateinit var btnSaveAll: Button
    private lateinit var overlay: View
    private lateinit var overlayText: TextView

    /**
     * Holds two keys: "base_dir", the Downloads-relative path used when no tree is chosen, and
     * "selected_folder_uri", the persisted tree URI string.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("classic_pdf_save_prefs", MODE_PRIVATE) }
    private val defaultBaseDir = "极速压图/经典级布局/图片转PDF"
    private data class PdfItem(val path: String, val name: String, val size: Long)
    private val items = mutableListOf<PdfItem>()
    /**
     * Mirrors the stored tree URI and is refreshed from prefs in updateFolderPathPreview and
     * startSaveAll; when it is non-null, every save goes through the Storage Access Framework
     * instead of Downloads.
     */
    var selectedFolderUri: Uri? = null
    private val REQUEST_CODE_SELECT_FOLDER = 1001

    /**
     * Kept so onDestroy can cancel an unfinished save; the loop's ensureActive calls are where
     * that cancellation takes effect between files.
     */
    private var saveJob: Job? = null

    override fun onDestroy() {
        saveJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_pdf_save)
        bindViews()
        initDataFromIntent()
        setupUI()
    }

    private fun bindViews() {
        rvPdfs = findViewById(R.id.rv_save_pdfs)
        tvFolderPath = findViewById(R.id.tv_folder_path)
        btnChangeFolder = findViewById(R.id.btn_change_folder)
        btnSaveAll = findViewById(R.id.btn_save_all)
        overlay = findViewById(R.id.view_overlay_save)
        overlayText = findViewById(R.id.tv_overlay_text_save)
    }

    /**
     * Reads a count plus indexed extras "pdf_path_i", "pdf_name_i" and "pdf_size_i". An index
     * whose path is missing is skipped, a missing name falls back to the file's own name, and a
     * missing size becomes 0.
     */
    private fun initDataFromIntent() {
        val count = intent.getIntExtra("count", 0)
        if (count <= 0) { finish(); return }
        for (i in 0 until count) {
            val path = intent.getStringExtra("pdf_path_$i") ?: continue
            val name = intent.getStringExtra("pdf_name_$i") ?: File(path).name
            val size = intent.getLongExtra("pdf_size_$i", 0L)
            items.add(PdfItem(path, name, size))
        }
    }

    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val rootView = findViewById<View>(R.id.root_layout)
        rootView.setBackgroundColor(if (isDark) Color.parseColor("#181818") else Color.WHITE)

        rvPdfs.layoutManager = GridLayoutManager(this, 3)
        // The adapter gets a one-time mapped copy of the list as File objects, so it shows what
        // items held at this point.
        rvPdfs.adapter = ClassicPdfPreviewAdapter(items.map { File(it.path) })

        updateFolderPathPreview()
        btnChangeFolder.setOnClickListener { showChangeFolderDialog() }
        // With an empty list the button does nothing, which happens when every indexed path was
        // missing.
        btnSaveAll.setOnClickListener { if (items.isNotEmpty()) startSaveAll() }

        showOverlay(false)
    }

    private fun getBaseDir(): String = prefs.getString("base_dir", defaultBaseDir) ?: defaultBaseDir

    private fun setBaseDir(value: String) { prefs.edit().putString("base_dir", value).apply() }

    /**
     * Names the subfolder by the current local time to the minute, as year, month and day, an
     * underscore, then hour and minute; runs started within the same minute share one folder.
     */
    private fun currentMinuteFolderName(): String {
        val format = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        return format.format(Date())
    }

    /**
     * Shows the picked tree's display name when a folder URI is stored. Otherwise it shows the
     * base path plus a minute folder computed now, which can differ from the one used if saving
     * starts in a later minute.
     */
    private fun updateFolderPathPreview() {
        val uriString = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = if (uriString != null) Uri.parse(uriString) else null
        if (selectedFolderUri != null) {
            try {
                val docFile = DocumentFile.fromTreeUri(this, selectedFolderUri!!)
                val folderName = docFile?.name ?: "已选择文件夹"
                tvFolderPath.text = folderName
            } catch (e: Exception) {
                tvFolderPath.text = "已选择文件夹"
            }
        } else {
            val baseDir = getBaseDir()
            val minuteFolder = currentMinuteFolderName()
            tvFolderPath.text = "$baseDir/$minuteFolder"
        }
    }

    private fun showChangeFolderDialog() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable grant is requested so the chosen tree can be reused after the app
        // restarts.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                try {
                    // Taking the persistable permission before storing the URI means a failure
                    // here leaves prefs untouched and only shows the failure toast.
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
    }

    private fun startSaveAll() {
        showOverlay(true)
        // The folder choice is read again from prefs rather than taken from the field. The minute
        // folder is fixed once here, so every file in this run lands in the same subfolder.
        val uriString = prefs.getString("selected_folder_uri", null)
        selectedFolderUri = if (uriString != null) Uri.parse(uriString) else null
        val baseDir = getBaseDir()
        val minuteFolder = currentMinuteFolderName()
        val scheduler = CoroutineScope(Dispatchers.IO)
        saveJob = scheduler.launch {
            try {
                // Batch size scales with the available heap
                val maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024)
                // Example: a 512 MB heap limit gives 20, and 80 percent of that gives batches of
                // 16; 256 MB gives 15 and batches of 12; below 256 MB gives 10 and batches of 8.
                val maxBatchSize = when {
                    maxMemory >= 1024 -> 25
                    maxMemory >= 512 -> 20
                    maxMemory >= 256 -> 15
                    else -> 10
                }.coerceAtMost(25)
                val safeBatchSize = (maxBatchSize * 0.8).toInt().coerceAtLeast(5)
                var successCount = 0
                var failCount = 0
                // Files are still saved one at a time in list order; the chunks only group them.
                val batches = items.chunked(safeBatchSize)
                for (batch in batches) {
                    for (it in batch) {
                        // Checks for cancellation before each file, so a cancelled job stops
                        // between files rather than partway through a copy.
                        ensureActive()
                        val ok = if (selectedFolderUri != null) {
                            saveSinglePdfToCustomFolder(it, selectedFolderUri!!, minuteFolder)
                        } else {
                            saveSinglePdf(it, baseDir, minuteFolder)
                        }
                        // A false result from either save path is counted without stopping the
                        // loop, so one bad file does not abort the rest.
                        if (ok) successCount++ else failCount++
                    }
                }
                // Views and toasts must be touched on the main thread, so the summary switches
                // context away from the IO dispatcher.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    val folderName = if (selectedFolderUri != null) {
                        try {
                            val docFile = DocumentFile.fromTreeUri(this@ClassicPdfSaveActivity, selectedFolderUri!!)
                            docFile?.name ?: "已选择文件夹"
                        } catch (e: Exception) {
                            "已选择文件夹"
                        }
                    } else "$baseDir/$minuteFolder"
                    // With no failures, only the success count and destination are shown;
                    // otherwise both counts appear, with the path on a separate line.
                    val msg = if (failCount == 0) "已保存 ${successCount} 个PDF到：$folderName" else "已保存 ${successCount} 个，失败 ${failCount} 个\n路径：$folderName"
                    ToastUtils.showTextOnlyToast(this@ClassicPdfSaveActivity, msg)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    ToastUtils.showTextOnlyToast(this@ClassicPdfSaveActivity, "保存过程中出错，请重试")
                }
            }
        }
    }

    /**
     * Hiding only changes visibility; the message text is set again each time the overlay is
     * shown.
     */
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) overlayText.text = "保存中，请勿退出\n为避免卡顿，系统会按批次保存PDF…"
    }

    /**
     * Saves into the user-picked tree by reusing or creating the timestamp subdirectory, creating
     * a PDF document with the item's name and streaming the source file into it. Returns false if
     * the source is gone, the tree cannot be opened, the folder or file cannot be created, or the
     * copy throws.
     */
    private fun saveSinglePdfToCustomFolder(item: PdfItem, folderUri: Uri, timestampFolder: String): Boolean {
        try {
            val src = File(item.path)
            if (!src.exists()) return false
            val fileName = item.name
            val docFolder = DocumentFile.fromTreeUri(this, folderUri) ?: return false
            // Looking the subfolder up first lets later files in the same run reuse the directory
            // that the first file created.
            var timeFolder = docFolder.findFile(timestampFolder)
            if (timeFolder == null || !timeFolder.exists()) {
                timeFolder = docFolder.createDirectory(timestampFolder)
            }
            if (timeFolder == null) return false
            val newFile = timeFolder.createFile("application/pdf", fileName)
            if (newFile == null) return false
            val copied = try {
                // A null output stream makes the non-null assertion throw, and the surrounding
                // catch turns that into a failed copy.
                contentResolver.openOutputStream(newFile.uri).use { out ->
                    FileInputStream(src).use { input ->
                        input.copyTo(out!!)
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
            // A created but unfilled document is deleted, so a failed copy leaves no empty file in
            // the tree.
            if (!copied) newFile.delete()
            return copied
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Saves into public Downloads under baseDir and the timestamp folder, choosing MediaStore or
     * direct file access by API level. Returns true only after the whole source has been copied.
     */
    private fun saveSinglePdf(item: PdfItem, baseDir: String, timestampFolder: String): Boolean {
        var insertedUri: Uri? = null
        try {
            val src = File(item.path)
            if (!src.exists()) return false
            val fileName = item.name
            // From Android 10 (Q) onward, the file is written as a MediaStore Downloads row with a
            // relative path, so no direct file path into shared storage is used.
            val out: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val relativePath = "Download/$baseDir/$timestampFolder"
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                    put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                }
                // A null insert result means no row was created, so there is nothing to clean up
                // and the method returns false.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
                insertedUri = uri
                contentResolver.openOutputStream(uri)
            } else {
                // Below Q, the Downloads directory is written through a plain file path. mkdirs
                // creates the whole base and timestamp chain, and FileOutputStream truncates any
                // existing file with the same name.
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val targetDir = File(downloads, "$baseDir/$timestampFolder")
                if (!targetDir.exists()) targetDir.mkdirs()
                val outFile = File(targetDir, fileName)
                FileOutputStream(outFile)
            }
            // use closes both streams even when the copy throws, before the catch runs its
            // cleanup.
            out.use { stream ->
                FileInputStream(src).use { input ->
                    input.copyTo(stream!!)
                }
            }
            return true
        } catch (e: Exception) {
            // A row inserted before the copy failed is removed, so no empty entry stays in
            // Downloads.
            insertedUri?.let { contentResolver.delete(it, null, null) }
            return false
        }
    }
}
