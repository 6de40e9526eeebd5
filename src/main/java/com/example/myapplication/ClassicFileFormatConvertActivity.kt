/*
 * Takes a list of file URIs from the launching intent, detects each file's format, lets the user
 * choose a target format per source format, then converts the files and opens a save screen with
 * the results. Format detection runs on the IO dispatcher and writes its results into the per-URI
 * maps on the main thread, then refreshes the grid and the format panel. Every target choice is
 * stored in formatMappings, keyed by source format. Conversion works on copies of those maps on
 * IO, shows a progress overlay, and passes each successful output to the next screen as indexed
 * intent extras.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

class ClassicFileFormatConvertActivity : AppCompatActivity() {
    /**
     * Filled once from the intent. Its order sets both the grid order and the conversion order.
     */
    private val fileUris = mutableListOf<Uri>()
    /**
     * Stays empty until detectAllFormats posts its results on the main thread, so any code that
     * reads it before then sees no formats.
     */
    private val fileFormats = mutableMapOf<Uri, String>()
    /**
     * Keyed by source format name, not by file, so all files that share a format also share one
     * target.
     */
    private val formatMappings = mutableMapOf<String, String>()
    /**
     * Set just before the background conversion starts, and cleared on the main thread in both the
     * success path and the failure path.
     */
    @Volatile private var isConverting = false
    private val fileTypes = mutableMapOf<Uri, String>() // uri -> "image"/"other"

    // 视图引用
    private lateinit var rvSelected: RecyclerView
    private lateinit var llSingleFormat: LinearLayout
    private lateinit var llMixedFormat: LinearLayout
    private lateinit var tvSourceFormat: TextView
    private lateinit var tvTargetFormat: TextView
    private lateinit var tvMixedFormatPreview: TextView
    private lateinit var tvMoreFormats: TextView
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    // 补充常见后缀映射，兜底识别
    private val knownFileTypes = mapOf(
        "ppt" to "PPT", "pptx" to "PPTX",
        "doc" to "Word", "docx" to "Word",
        "xls" to "Excel", "xlsx" to "Excel",
        "txt" to "TXT", "rtf" to "RTF", "pdf" to "PDF",
        "jpg" to "JPG", "jpeg" to "JPG", "png" to "PNG", "webp" to "WEBP",
        "zip" to "ZIP", "rar" to "RAR", "7z" to "7Z", "apk" to "APK"
    )

    /**
     * Offered whenever a source format has no specific list, for example ZIP, HEIC or "?".
     */
    private val supportedFormats = listOf("PDF", "Word", "Excel", "PPT", "TXT", "JPG", "PNG", "WEBP")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_file_format_convert)
        bindViews()
        setupUI()
        // bindViews must run first because setupUI and initDataFromIntent both use the lateinit
        // views.
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_files)
        llSingleFormat = findViewById(R.id.ll_single_format)
        llMixedFormat = findViewById(R.id.ll_mixed_format)
        tvSourceFormat = findViewById(R.id.tv_source_format)
        tvTargetFormat = findViewById(R.id.tv_target_format)
        tvMixedFormatPreview = findViewById(R.id.tv_mixed_format_preview)
        tvMoreFormats = findViewById(R.id.tv_more_formats)
        btnStart = findViewById(R.id.btn_start_convert)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        // When the bar is white, the light-status-bar flag makes its icons dark.
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDark) Color.parseColor("#181818") else Color.WHITE
        )

        rvSelected.layoutManager = GridLayoutManager(this, 3)
        btnStart.setOnClickListener {
            // Because of the isNotEmpty check, totalFiles is never zero in the progress
            // percentage.
            if (fileUris.isNotEmpty() && !isConverting) {
                startConvertWithBatches()
            }
        }
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val uriStrings = intent.getStringArrayExtra("file_uris")
        // With no URIs there is nothing to show, so the screen closes.
        if (uriStrings.isNullOrEmpty()) {
            finish()
            return
        }
        fileUris.clear()
        fileUris.addAll(uriStrings.map { Uri.parse(it) })
        // Returns at once. The formats are written later, in a main-thread block that cannot run
        // until onCreate has returned.
        detectAllFormats()
        bindSelectedFiles()
        // At this point fileFormats is still empty, so the panel first takes the mixed branch with
        // an empty preview. detectAllFormats redraws it once the formats arrive.
        setupFormatSettings()
    }

    private fun detectAllFormats() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Files are inspected one after another on the IO thread. The maps are only written
            // below, on the main thread.
            val detected = fileUris.map { uri -> uri to detectFileFormat(uri) }
            withContext(Dispatchers.Main) {
                detected.forEach { (uri, result) ->
                    result.first?.let {
                        fileFormats[uri] = it
                        fileTypes[uri] = result.second
                    }
                }
                // Redraws the grid after the format and type maps have been filled in.
                rvSelected.adapter?.notifyDataSetChanged()
                setupFormatSettings()
            }
        }
    }

    /**
     * 返回 Pair(formatName, fileType)
     * fileType: "image" / "other"
     */
    private fun detectFileFormat(uri: Uri): Pair<String?, String> {
        return try {
            val mimeType = contentResolver.getType(uri)
            // The display name comes from the first cursor row. A missing cursor, an empty cursor
            // or a missing name column each give "".
            val fileName = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) cursor.getString(nameIndex) ?: "" else ""
                } else ""
            } ?: ""
            // "Report.DOCX" gives "docx". A name with no dot gives "".
            val fileExt = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)

            // "docx" maps to "Word", "heic" becomes "HEIC", and an empty extension becomes "?".
            val formatName = knownFileTypes[fileExt] ?: fileExt.uppercase(Locale.ROOT).ifEmpty { "?" }
            val fileType = when {
                // The type comes from the MIME type, not the extension, so a .png whose MIME type
                // is null counts as "other".
                mimeType?.startsWith("image/") == true -> "image"
                else -> "other"
            }
            Pair(formatName, fileType)
        } catch (e: Exception) {
            // On any failure the file is treated as "?", and supportedFormats is then offered for
            // it.
            Pair("?", "other")
        }
    }

    private fun bindSelectedFiles() {
        val adapter = ClassicFileFormatConvertAdapter(fileUris, fileFormats, fileTypes)
        rvSelected.adapter = adapter
    }

    private fun setupFormatSettings() {
        val distinctFormats = fileFormats.values.distinct()
        // The single-format panel is used only when there is exactly one distinct format. Zero
        // formats fall through to the mixed branch.
        if (distinctFormats.size == 1) {
            llSingleFormat.visibility = View.VISIBLE
            llMixedFormat.visibility = View.GONE
            val source = distinctFormats[0]
            tvSourceFormat.text = source
            val availableTargets = getAvailableTargetFormats(source)
            val default = formatMappings[source] ?: availableTargets.firstOrNull() ?: "PDF"
            // The default is stored so that conversion uses the target that is on screen.
            formatMappings[source] = default
            tvTargetFormat.text = default
            // The listener is replaced on every call, so it always refers to the current source.
            tvTargetFormat.setOnClickListener {
                showFormatSelector(source)
            }
        } else {
            llSingleFormat.visibility = View.GONE
            llMixedFormat.visibility = View.VISIBLE
            // The preview computes the same fallback target but does not store it. Conversion
            // later derives the same value itself, for example "PDF → JPG、Word → TXT".
            val previews = distinctFormats.joinToString("\u3001") {
                val available = getAvailableTargetFormats(it)
                val t = formatMappings[it] ?: available.firstOrNull() ?: "PDF"
                "$it → $t"
            }
            tvMixedFormatPreview.text = previews
            tvMoreFormats.setOnClickListener {
                showMixedFormatDialog()
            }
        }
    }

    private fun showFormatSelector(sourceFormat: String) {
        val targetFormats = getAvailableTargetFormats(sourceFormat)
        val currentSelected = formatMappings[sourceFormat] ?: targetFormats.firstOrNull() ?: "PDF"
        val dialog = AlertDialog.Builder(this)
            .setTitle("选择目标格式")
            .setItems(targetFormats.toTypedArray()) { _, which ->
                val selected = targetFormats[which]
                // Picking "PNG" for source "JPG" sets the target for every JPG file.
                formatMappings[sourceFormat] = selected
                tvTargetFormat.text = selected
            }
        dialog.show()
    }

    private fun getAvailableTargetFormats(sourceFormat: String): List<String> {
        // Aliases are normalised first, so "docx", "DOC" and "Word" all become Word.
        val source = when (sourceFormat.lowercase(Locale.ROOT)) {
            "docx", "doc", "word" -> "Word"
            "pptx", "ppt" -> "PPT"
            "xlsx", "xls", "excel" -> "Excel"
            else -> sourceFormat
        }
        // For example "png" gives JPG, WEBP and PDF, and "Word" gives TXT and JSON. Unknown
        // sources get supportedFormats.
        val available = when (source.lowercase(Locale.ROOT)) {
            "pdf" -> listOf("JPG", "PNG")
            "rtf", "word" -> listOf("TXT", "JSON")
            "txt" -> listOf("Excel", "CSV", "JSON")
            "excel" -> listOf("CSV", "JSON", "TXT")
            "csv" -> listOf("Excel", "JSON", "TXT")
            "json" -> listOf("Excel", "CSV", "TXT")
            "ppt" -> listOf("PDF")
            "jpg", "jpeg" -> listOf("PNG", "WEBP", "PDF")
            "png" -> listOf("JPG", "WEBP", "PDF")
            "webp" -> listOf("JPG", "PNG", "PDF")
            else -> supportedFormats
        }
        return available
    }

    private fun showMixedFormatDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_format_convert_settings, null)
        val rvFormatSettings = dialogView.findViewById<RecyclerView>(R.id.rv_format_settings)
        val formatList = fileFormats.values.distinct()
        val adapter = FormatConvertSettingAdapter(
            formatList,
            null,
            { format, target ->
                formatMappings[format] = target
                // Redraws the mixed preview after each choice so it shows the new mapping.
                setupFormatSettings()
            },
            { getAvailableTargetFormats(it) }
        )
        rvFormatSettings.layoutManager = LinearLayoutManager(this)
        rvFormatSettings.adapter = adapter
        AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle("设置转换格式")
            .setPositiveButton("确定", null)
            .setCancelable(false)
            .show()
    }

    private fun startConvertWithBatches() {
        isConverting = true
        showOverlay(true)
        // Sizes the batch from the heap limit. For example, 2048 MB gives a base of 30, 300 MB
        // gives 20, and 200 MB gives 15.
        val maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        val baseBatchSize = when {
            maxMemoryMB >= 1024 -> 30
            maxMemoryMB >= 512 -> 25
            maxMemoryMB >= 256 -> 20
            else -> 15
        }
        val singleBatchSize = baseBatchSize.coerceAtMost(MAX_SINGLE_BATCH)
        // The background loop reads these copies, so later main-thread edits to the live maps
        // cannot change it mid-run.
        val formats = fileFormats.toMap()
        val mappings = formatMappings.toMap()

        lifecycleScope.launch(Dispatchers.IO) {
            val result = mutableListOf<Map<String, Any>>()
            try {
                // The batch size is 80% of the capped size: 30 gives 24 and 15 gives 12. With
                // these tiers the minimum of 5 is never reached.
                val batchSize = (singleBatchSize * SAFETY_FACTOR).toInt().coerceAtLeast(5)
                // Batches run one after another. Chunking only groups the URIs; every file is
                // still handled in turn.
                val batches = fileUris.chunked(batchSize)
                var processed = 0
                val totalFiles = fileUris.size

                for (batch in batches) {
                    batch.forEach { uri ->
                        val sourceFormat = formats[uri] ?: "UNKNOWN"
                        // A source format with no stored mapping converts to the first target the
                        // screen offers for it. For "UNKNOWN", used when detection has not stored a
                        // format for the file, that is the first supported format.
                        val targetFormat = mappings[sourceFormat]
                            ?: getAvailableTargetFormats(sourceFormat).firstOrNull() ?: "PDF"
                        // A null result means the file is skipped, but it still counts toward the
                        // progress.
                        val convertResult = convertSingleFile(uri, sourceFormat, targetFormat)
                        convertResult?.let {
                            val mutable = it.toMutableMap()
                            mutable["source_format"] = sourceFormat
                            mutable["target_format"] = targetFormat
                            result.add(mutable)
                        }
                        processed++
                        withContext(Dispatchers.Main) {
                            // For example, 3 of 7 files processed gives 3*100/7 = 42 percent.
                            val progress = (processed * 100 / totalFiles).coerceAtMost(100)
                            overlayProgress.progress = progress
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicFileFormatConvertActivity, ClassicFileFormatConvertSaveActivity::class.java)
                    result.forEachIndexed { index, map ->
                        intent.putExtra("converted_path_$index", map["converted_path"] as String)
                        intent.putExtra("converted_name_$index", map["converted_name"] as String)
                        intent.putExtra("converted_size_$index", map["converted_size"] as Long)
                        intent.putExtra("source_format_$index", map["source_format"] as String)
                        intent.putExtra("target_format_$index", map["target_format"] as String)
                    }
                    // The receiving screen can read the entries for indexes 0 until count.
                    intent.putExtra("count", result.size)
                    startActivity(intent)
                    showOverlay(false)
                    isConverting = false
                }
            } catch (e: Exception) {
                // Reached only for failures outside per-file conversion, because convertSingleFile
                // catches its own exceptions.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isConverting = false
                    Toast.makeText(this@ClassicFileFormatConvertActivity, "转换失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun convertSingleFile(
        uri: Uri,
        sourceFormat: String,
        targetFormat: String
    ): Map<String, Any>? {
        return try {
            // 在缓存目录生成转换后的文件；没有转换器的格式组合返回 null，该文件被略过
            val tempFileName = "classic_file_${System.currentTimeMillis()}_${(Math.random()*10000).toInt()}.$targetFormat"
            val source = sourceFormat.lowercase(Locale.ROOT)
            val target = targetFormat.lowercase(Locale.ROOT)
            val images = listOf("jpg", "png", "webp")
            // Only three source/target pairings produce a file: image to image, image to PDF, and
            // PDF to JPG or PNG.
            val tempDir = when {
                source in images && target in images -> ImageFormatConverter.convertImage(
                    this, uri, ImageFormatConverter.ImageFormat.valueOf(target.uppercase(Locale.ROOT)), if (target == "png") 100 else 90
                )
                source in images && target == "pdf" ->
                    File(cacheDir, tempFileName).takeIf { ImageToPdfConverter.convertImageToPdf(this, uri, it) }
                source == "pdf" && target in listOf("jpg", "png") -> with(ClassicMixedFormatConvertActivity) { convertPdfToImage(uri, target) }
                else -> null
            } ?: return null
            // The size is read from the output file's length after conversion.
            mapOf(
                "converted_path" to tempDir.absolutePath,
                "converted_name" to tempDir.name,
                "converted_size" to tempDir.length()
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Each time the overlay is shown, the message is set and the progress starts again
            // from 0.
            overlayText.text = "转换中请勿退出，转换时间可能会很长，但请勿退出"
            overlayProgress.progress = 0
        }
    }

    companion object {
        /**
         * Upper limit on the memory-based batch size before the safety factor is applied.
         */
        private const val MAX_SINGLE_BATCH = 30
        /**
         * Scales the capped batch size down, for example from 25 to 20.
         */
        private const val SAFETY_FACTOR = 0.8
    }
}
