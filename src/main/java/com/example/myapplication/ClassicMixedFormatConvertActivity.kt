/*
 * Lets the user choose target formats for a set of selected audio, video, image, PDF and document
 * files, then converts them in batches sized to the heap. The selected items come either from four
 * parallel string lists in the launching Intent or from a stored history record, and both paths
 * end in initFormatSelection. That method shows one picker row when all items share a format and a
 * mapping preview otherwise. The choice for each source format is kept in formatMappings, which
 * the start button reads. Conversion runs on an IO coroutine and sends each item by its type
 * string to an audio, FFmpeg video or image/PDF converter; the results are written to the history
 * record and passed as a Serializable list to ClassicMixedFormatConvertSaveActivity, after which
 * this screen finishes.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 多格式同时转换页面（支持不同格式混合转换）
 */
class ClassicMixedFormatConvertActivity : AppCompatActivity() {

    /** 转换后的文件对象 */
    data class ConvertedFile(
        val originalUri: String,
        val convertedPath: String,
        val displayName: String,
        val sourceFormat: String,
        val targetFormat: String,
        val type: String
    ) : Serializable

    /** 选中项对象 */
    data class SelectedItem(
        val uri: Uri,
        val type: String,
        val format: String,
        val displayName: String
    )

    // 全局数据
    private val allSelectedItems = mutableListOf<SelectedItem>()
    /**
     * Maps a source format string, exactly as stored in SelectedItem.format, to the chosen target.
     * convertSingleItem skips any item whose format has no key here, and an empty map makes the
     * start button show a toast instead of converting.
     */
    private val formatMappings = mutableMapOf<String, String>()

    // 控件
    private lateinit var rvSelected: RecyclerView
    /**
     * Shown instead of llMixedFormat when every selected item has the same format;
     * initFormatSelection switches between the two.
     */
    private lateinit var llSingleFormat: LinearLayout
    private lateinit var llMixedFormat: LinearLayout
    private lateinit var tvSourceFormat: TextView
    private lateinit var tvTargetFormat: TextView
    /**
     * Holds text such as "PNG → WEBP, MP4 → MKV" built from formatMappings, or a prompt when the
     * map is empty.
     */
    private lateinit var tvMixedFormatPreview: TextView
    private lateinit var tvMoreFormats: TextView
    private lateinit var btnStart: Button

    /**
     * Covers the screen while converting; overlayText shows the percentage written by
     * updateProgress.
     */
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    // 状态
    private var historyRecord: ClassicHistoryRecord? = null
    /**
     * Written on the main thread around a conversion and read by the start button and the back
     * handler, which both refuse to act while it is true.
     */
    @Volatile
    private var isConverting = false

    /**
     * bindViews must run first, because setupUI and initDataFromIntent both touch the lateinit
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_mixed_format_convert)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_items)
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
        val isDarkMode = ThemeUtils.isDarkMode(this)

        // 设置状态栏
        window.statusBarColor = if (isDarkMode) {
            Color.parseColor("#181818")
        } else {
            Color.WHITE
        }
        // Dark mode clears only the light-status-bar bit and keeps the other flags; light mode
        // replaces all flags with that single bit.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 设置背景
        findViewById<View>(R.id.root_layout)?.setBackgroundColor(if (isDarkMode) {
            Color.parseColor("#181818")
        } else {
            Color.WHITE
        })

        // RecyclerView
        rvSelected.layoutManager = GridLayoutManager(this, 3)
        // The adapter receives the same list instance, so later clear/add calls on
        // allSelectedItems only need notifyDataSetChanged to become visible.
        rvSelected.adapter = ClassicMixedFormatConvertAdapter(allSelectedItems)

        btnStart.setOnClickListener {
            if (!isConverting) {
                startConvertWithBatches()
            }
        }

        // Opens the dialog for per-format targets; it only makes sense when the mixed row is
        // visible.
        tvMoreFormats.setOnClickListener {
            showMixedFormatDialog()
        }
    }

    /** 从Intent初始化数据（首次进入）*/
    private fun initDataFromIntent() {
        // A history id takes precedence over any file lists also present in the Intent.
        val historyId = intent.getStringExtra("history_id")

        if (historyId != null) {
            restoreFromHistory(historyId)
            return
        }

        // 如果无历史，从Intent初始化
        val uriStrings = intent.getStringArrayListExtra("selected_uris") ?: return
        val types = intent.getStringArrayListExtra("selected_types") ?: return
        val formats = intent.getStringArrayListExtra("selected_formats") ?: return
        val displayNames = intent.getStringArrayListExtra("selected_display_names") ?: return

        allSelectedItems.clear()

        // 创建选中项
        for (i in uriStrings.indices) {
            // Lists of unequal length are cut to the shortest; for example, 3 URIs with only 2
            // types give 2 items.
            if (i < types.size && i < formats.size && i < displayNames.size) {
                allSelectedItems.add(SelectedItem(
                    uri = uriStrings[i].toUri(),
                    type = types[i],
                    format = formats[i],
                    displayName = displayNames[i]
                ))
            }
        }
        // A record is only created and stored for a non-empty selection; with none, historyRecord
        // stays null and saveConvertResult later writes nothing.
        if (allSelectedItems.isNotEmpty()) {
            historyRecord = ClassicHistoryRecord(
                type = ClassicHistoryRecord.Type.MORE_FORMAT_CONVERT,
                imageUris = allSelectedItems.map { it.uri.toString() },
                coverImageUri = allSelectedItems.first().uri.toString(),
                completedCount = 0,
                totalCount = allSelectedItems.size,
                status = ClassicHistoryRecord.Status.IN_PROGRESS
            )
            // The same instance is later copied with COMPLETED status in saveConvertResult and
            // passed to updateRecord.
            ClassicHistoryManager.addRecord(this, historyRecord!!)
        }

        rvSelected.adapter?.notifyDataSetChanged()
        initFormatSelection()
    }

    /** 从历史恢复状态 */
    private fun restoreFromHistory(historyId: String) {
        // An id that is not in the stored history closes the screen at once.
        val history = ClassicHistoryManager.getHistory(this)
        val record = history.find { it.id == historyId }

        if (record == null) {
            finish()
            return
        }

        // Keeping the found record lets saveConvertResult update this entry rather than add a new
        // one.
        historyRecord = record

        allSelectedItems.clear()

        // 从历史记录中重建选中项
        for (uriString in record.imageUris) {
            val uri = uriString.toUri()
            // When the name can't be resolved, "file" has no dot, so both the extension and the
            // format become the empty string and the type falls to "file".
            val displayName = queryDisplayName(uri) ?: "file"
            val extension = displayName.substringAfterLast('.', "").uppercase()

            allSelectedItems.add(SelectedItem(
                uri = uri,
                type = when {
                    // The type is inferred only from the extension. Images, documents and unlisted
                    // extensions all end up as "file".
                    extension in listOf("MP3", "WAV", "AAC", "FLAC", "M4A", "OGG", "APE", "WMA", "AMR", "AIFF", "AIF", "AC3", "PCM", "ALAC") -> "music"
                    extension in listOf("MP4", "AVI", "MKV", "MOV", "WMV", "FLV", "WEBM") -> "video"
                    extension in listOf("PDF", "DOC", "DOCX", "XLS", "XLSX", "PPT", "PPTX") -> "file"
                    extension in listOf("JPG", "JPEG", "PNG", "WEBP", "GIF", "BMP") -> "file"
                    else -> "file"
                },
                format = extension,
                displayName = displayName
            ))
        }

        rvSelected.adapter?.notifyDataSetChanged()
        initFormatSelection()

        // The rebuilt selection is still shown, behind a non-cancelable dialog whose only button
        // closes the screen.
        if (record.status == ClassicHistoryRecord.Status.COMPLETED) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该任务已完成，如需重新转换，请选择新文件。")
                .setPositiveButton("确定") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Called only when rebuilding items from history, where no display names were stored.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // A null projection requests all columns. A missing DISPLAY_NAME column or an empty
            // cursor yields null, and so does any exception thrown by the provider.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(nameIndex)
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 初始化格式选择UI */
    private fun initFormatSelection() {
        // distinct() compares the raw strings, so "jpg" and "JPG" count as two formats.
        val formats = allSelectedItems.map { it.format }.distinct()

        // An empty selection gives zero formats and falls into the mixed branch, where the preview
        // shows its prompt.
        if (formats.size == 1) {
            llSingleFormat.visibility = View.VISIBLE
            llMixedFormat.visibility = View.GONE

            val sourceFormat = formats[0]
            tvSourceFormat.text = sourceFormat

            // Seeds formatMappings at once, so a single-format selection can be started without
            // opening any picker.
            val defaultTarget = getDefaultTargetFormat(sourceFormat)
            // Unlisted source formats map to AAC when offered, else to their first available target.
            formatMappings[sourceFormat] = defaultTarget
            tvTargetFormat.text = defaultTarget

            // The listener captures sourceFormat; a pick overwrites both the mapping and the
            // label.
            tvTargetFormat.setOnClickListener {
                showFormatSelector(sourceFormat) { target ->
                    formatMappings[sourceFormat] = target
                    tvTargetFormat.text = target
                }
            }
        } else {
            llSingleFormat.visibility = View.GONE
            llMixedFormat.visibility = View.VISIBLE
            updateMixedFormatPreview()
        }
    }

    /**
     * Matching is case-insensitive. JPG, JPEG and PNG default to WEBP, MP4 to MKV and PDF to JPG.
     * For any other source, its own name is removed from getAvailableTargetFormats, and AAC is
     * chosen whenever it remains or the list is empty. For example, FLAC gives AAC, TXT gives
     * XLSX, and GIF (an empty list) gives AAC.
     */
    private fun getDefaultTargetFormat(sourceFormat: String): String {
        return when (sourceFormat.uppercase()) {
            "JPG", "JPEG", "PNG" -> "WEBP"
            "MP4" -> "MKV"
            "PDF" -> "JPG"
            else -> getAvailableTargetFormats(sourceFormat).filter { !it.equals(sourceFormat, true) }
                .let { t -> if (t.isEmpty() || "AAC" in t) "AAC" else t.first() }
        }
    }

    private fun updateMixedFormatPreview() {
        // mutableMapOf keeps insertion order, so entries appear in the order in which formats were
        // first mapped.
        val mappingList = formatMappings.map { (source, target) ->
            "$source → $target"
        }
        tvMixedFormatPreview.text = if (mappingList.isNotEmpty()) {
            mappingList.joinToString(", ")
        } else {
            "请点击\"更多\"设置转换格式"
        }
    }

    private fun showFormatSelector(sourceFormat: String, onSelected: (String) -> Unit) {
        // The source name is removed case-sensitively; for example, source "mp3" still lists
        // "MP3".
        val targets = getAvailableTargetFormats(sourceFormat)
            .filter { it != sourceFormat }
            .toTypedArray<CharSequence>()

        // Picking an entry calls onSelected; closing the dialog without a pick leaves the mapping
        // unchanged.
        AlertDialog.Builder(this)
            .setTitle("选择目标格式")
            .setItems(targets) { _, which ->
                onSelected(targets[which].toString())
            }
            .show()
    }

    private fun getAvailableTargetFormats(sourceFormat: String): List<String> {
        // Matching is case-insensitive, and every returned name is uppercase.
        return when (sourceFormat.lowercase()) {
            "ape", "flac", "wav", "aac", "mp3", "pcm", "aiff", "aif", "alac", "wma", "amr", "ac3", "m4a", "ogg"
                -> listOf("MP3", "AAC", "WAV", "FLAC", "M4A", "OGG", "ALAC", "WMA", "AMR", "AC3", "PCM", "AIFF", "AIF")

            "mp4", "mkv", "avi", "mov", "webm"
                -> listOf("MP4", "MKV", "MOV", "WEBM", "AVI")

            "jpg", "jpeg"
                -> listOf("PNG", "WEBP", "PDF")

            "png"
                -> listOf("JPG", "WEBP", "PDF")

            "webp"
                -> listOf("JPG", "PNG", "PDF")

            "pdf"
                -> listOf("JPG", "PNG")

            "docx"
                -> listOf("TXT", "JSON")
            "txt"
                -> listOf("XLSX", "CSV", "JSON")

            "xlsx"
                -> listOf("CSV", "JSON", "TXT")

            "csv"
                -> listOf("XLSX", "JSON", "TXT")

            "json"
                -> listOf("XLSX", "CSV", "TXT")
            "pptx", "ppt"
                -> listOf("PDF")

            else -> {
                // For extensions not listed above, the first selected item with that format
                // decides the family through its type. For example, "FLV" tagged "video" gets the
                // video list, while "GIF" tagged "file" gets none.
                val item = allSelectedItems.find { it.format.equals(sourceFormat, true) }
                when (item?.type) {
                    "music" -> listOf("MP3", "AAC", "WAV", "FLAC", "M4A", "OGG", "ALAC", "WMA", "AMR", "AC3", "PCM", "AIFF", "AIF")
                    "video" -> listOf("MP4", "MKV", "MOV", "WEBM", "AVI")
                    "file" -> when (sourceFormat.lowercase()) {
                        "doc" -> listOf("TXT", "JSON")
                        "rtf" -> listOf("TXT", "JSON")
                        "xls" -> listOf("CSV", "JSON", "TXT")
                        else -> emptyList()
                    }
                    else -> emptyList()
                }
            }
        }
    }

    /** 显示多格式设置Dialog */
    private fun showMixedFormatDialog() {
        // The dialog needs at least one selected format; with none it returns without showing
        // anything.
        val formats = allSelectedItems.map { it.format }.distinct()
        if (formats.isEmpty()) return

        val dialogView = layoutInflater.inflate(R.layout.dialog_format_convert_settings, null)
        val rv = dialogView.findViewById<RecyclerView>(R.id.rv_format_settings)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_confirm)

        val isDarkMode = ThemeUtils.isDarkMode(this)
        tvTitle.setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        dialogView.setBackgroundColor(if (isDarkMode) {
            Color.parseColor("#2A2A2A")
        } else {
            Color.WHITE
        })

        // availableTargets is null, so each row gets its list through getTargetFormatsForSource.
        // Each pick writes straight into formatMappings through onTargetFormatSelected.
        val adapter = FormatConvertSettingAdapter(
            sourceFormats = formats,
            availableTargets = null,
            onTargetFormatSelected = { sourceFormat, targetFormat ->
                formatMappings[sourceFormat] = targetFormat
            },
            getTargetFormatsForSource = { source ->
                getAvailableTargetFormats(source)
            }
        )

        // Gives the adapter the current mappings so its rows can show choices already made.
        adapter.formatMappings = formatMappings

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The width is 90% of the screen width, for example 1080 px becomes 972 px; the height
        // wraps the content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        btnCancel.setOnClickListener { dialog.dismiss() }

        // Replaces formatMappings with the adapter's map and rebuilds the preview text from it.
        btnConfirm.setOnClickListener {
            formatMappings.clear()
            formatMappings.putAll(adapter.formatMappings)
            updateMixedFormatPreview()
            dialog.dismiss()
        }

        dialog.show()
    }

    /** 开始转换 */
    private fun startConvertWithBatches() {
        // Requires both a selection and at least one mapping; otherwise a toast asks the user to
        // set formats first.
        if (allSelectedItems.isEmpty() || formatMappings.isEmpty()) {
            Toast.makeText(this, "请先设置转换格式", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before the launch, so a second tap or a back press during setup is already refused.
        isConverting = true
        showOverlay()

        // Runs on the IO dispatcher inside lifecycleScope, so the job is tied to this activity's
        // lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val allResults = mutableListOf<ConvertedFile>()

                // 执行转换
                allResults.addAll(executeConvertBatches())

                // Writing history and starting the next activity are done on the main dispatcher.
                withContext(Dispatchers.Main) {
                    saveConvertResult(allResults)
                }

            } catch (e: Exception) {
                // Per-item failures are already caught in convertSingleItem, so this catch sees
                // exceptions raised elsewhere, such as in progress reporting or in
                // saveConvertResult.
                withContext(Dispatchers.Main) {
                    showConvertFailure(e)
                }
            } finally {
                // Runs after both success and failure; on success the activity has already called
                // finish.
                withContext(Dispatchers.Main) {
                    resetConvertingState()
                }
            }
        }
    }

    // ==================== 私有辅助方法 ====================

    /** 执行批次转换 */
    private suspend fun executeConvertBatches(): List<ConvertedFile> {
        // For example, 10 items with a batch size of 4 give (10 + 4 - 1) / 4 = 3 batches, covering
        // indices 0-3, 4-7 and 8-9.
        val batchSize = detectBatchSize()
        val totalBatches = (allSelectedItems.size + batchSize - 1) / batchSize
        val allResults = mutableListOf<ConvertedFile>()

        for (batchIndex in 0 until totalBatches) {
            // Progress is reported before each batch runs. With 3 batches the overlay shows 33%,
            // 66% and then 100% while the last batch is still converting.
            val progress = ((batchIndex + 1) * 100) / totalBatches
            reportProgress(progress)

            val start = batchIndex * batchSize
            val end = (start + batchSize).coerceAtMost(allSelectedItems.size)
            // subList returns a view of allSelectedItems, not a copy.
            val batchItems = allSelectedItems.subList(start, end)

            for (item in batchItems) {
                // Failed items return null and are dropped, so the result list may be shorter than
                // the selection.
                convertSingleItem(item)?.let { allResults.add(it) }
            }

            // After each batch, a garbage collection is requested and the coroutine suspends for
            // 100 ms; with 3 batches this adds 300 ms in all.
            System.gc()
            kotlinx.coroutines.delay(100)
        }

        return allResults
    }

    /** 报告进度 */
    private suspend fun reportProgress(progress: Int) {
        // updateProgress touches views, so it is called through the main dispatcher.
        withContext(Dispatchers.Main) {
            updateProgress(progress)
        }
    }

    /** 保存转换结果 */
    private fun saveConvertResult(convertedFiles: List<ConvertedFile>) {
        // The status becomes COMPLETED even when no item succeeded; completedCount records how
        // many did. Without a record, nothing is written.
        val record = historyRecord?.copy(
            status = ClassicHistoryRecord.Status.COMPLETED,
            completedCount = convertedFiles.size
        )
        record?.let { ClassicHistoryManager.updateRecord(this, it) }

        val intent = Intent(this, ClassicMixedFormatConvertSaveActivity::class.java).apply {
            // The list is copied into an ArrayList so it can be put into the extra as
            // Serializable; ConvertedFile implements Serializable for the same purpose.
            putExtra("converted_files", ArrayList(convertedFiles) as Serializable)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing back on the save screen
        // does not return here.
        finish()
    }

    /** 显示转换失败 */
    private fun showConvertFailure(e: Exception) {
        // Shows the exception's message, which may be null and then prints as "null".
        Toast.makeText(this, "转换失败: ${e.message}", Toast.LENGTH_SHORT).show()
        resetConvertingState()
    }

    /** 重置转换状态 */
    private fun resetConvertingState() {
        // Clearing the guard lets the start button and the back press work again.
        isConverting = false
        hideOverlay()
    }

    /** 转换单个文件项 */
    private fun convertSingleItem(item: SelectedItem): ConvertedFile? {
        // The lookup uses the item's format exactly; with no mapping the item is skipped without a
        // result.
        val targetFormat = formatMappings[item.format] ?: return null

        return try {
            // Dispatches on the type string; any other type yields null.
            when (item.type) {
                "music" -> convertMusic(item, targetFormat)
                "video" -> convertVideo(item, targetFormat)
                "file" -> convertFile(item, targetFormat)
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** 转换音频文件 */
    private fun convertMusic(item: SelectedItem, targetFormat: String): ConvertedFile? {
        // Compares the target with each AudioFormat extension, ignoring case. A target with no
        // matching enum value is converted as MP3, while targetFormat and the display name keep
        // the chosen label.
        val targetFormatEnum = AudioFormatConverter.AudioFormat.values().find {
            it.extension.equals(targetFormat.lowercase(), true)
        } ?: AudioFormatConverter.AudioFormat.MP3

        // A null return from the converter means failure and passes through as a null result.
        val outputFile = AudioFormatConverter.convert(this, item.uri, targetFormatEnum, null)

        return outputFile?.let {
            ConvertedFile(
                originalUri = item.uri.toString(),
                convertedPath = it.absolutePath,
                displayName = changeFileExtension(item.displayName, targetFormat),
                sourceFormat = item.format,
                targetFormat = targetFormat,
                type = "music"
            )
        }
    }

    /** 修改文件扩展名 */
    private fun changeFileExtension(originalName: String, targetFormat: String): String {
        // For example, "song.flac" with MP3 gives "song.mp3", "notes" gives "notes.mp3", and
        // ".flac" (dot at index 0) gives ".mp3".
        val extension = targetFormat.lowercase()
        val lastDot = originalName.lastIndexOf('.')
        return if (lastDot >= 0) {
            originalName.substring(0, lastDot) + "." + extension
        } else {
            originalName + "." + extension
        }
    }

    /** 转换视频文件 */
    private fun convertVideo(item: SelectedItem, targetFormat: String): ConvertedFile? {
        return try {
            // A timestamp plus a random number below 10000 keep names distinct when items are
            // converted within the same millisecond.
            val outputFile = File(cacheDir, "classic_video_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}.${targetFormat.lowercase()}")
            // If no file path can be resolved, the item is skipped.
            val inputPath = VideoFormatConverterActivity.getFilePathFromUri(this, item.uri) ?: return null
            val cmd = VideoFormatConverterActivity.buildFfmpegCmd(inputPath, outputFile.absolutePath, targetFormat, item.format)
            // mobile-ffmpeg returns 0 on success; the call blocks this IO thread until FFmpeg
            // exits.
            val rc = com.arthenica.mobileffmpeg.FFmpeg.execute(cmd.toTypedArray())
            // 删除复制到缓存目录的临时输入文件
            File(inputPath).let { if (it.parent == cacheDir.path && it.name.startsWith("temp_video_")) it.delete() }
            // A zero-length output also counts as failure, and length() is 0 for a missing file as
            // well.
            if (rc != 0 || outputFile.length() == 0L) return null

            ConvertedFile(
                originalUri = item.uri.toString(),
                convertedPath = outputFile.absolutePath,
                displayName = changeFileExtension(item.displayName, targetFormat),
                sourceFormat = item.format,
                targetFormat = targetFormat,
                type = "video"
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 转换文件（图片/PDF互转） */
    private fun convertFile(item: SelectedItem, targetFormat: String): ConvertedFile? {
        return try {
            // Both sides are lowercased for matching; for example, "JPEG" becomes "jpeg".
            val sourceExt = item.format.uppercase()
            val targetExt = targetFormat.uppercase()

            val sourceFormat = sourceExt.lowercase()
            val targetLower = targetExt.lowercase()

            // 文件类型检查
            val isSourceImage = sourceFormat in listOf("jpg", "jpeg", "png", "webp")
            val isTargetImage = targetLower in listOf("jpg", "jpeg", "png", "webp")
            val isSourcePdf = sourceFormat == "pdf"
            val isTargetPdf = targetLower == "pdf"

            // 执行转换
            var outputFile: File? = when {
                // Image-to-image pairs go through ImageFormatConverter, with PNG written at
                // quality 100 and the others at 90.
                isSourceImage && isTargetImage -> {
                    // "jpeg" maps to the same JPG value as "jpg", and any unlisted name also falls
                    // back to JPG.
                    val outputFormat = when (targetLower) {
                        "jpg" -> ImageFormatConverter.ImageFormat.JPG
                        "png" -> ImageFormatConverter.ImageFormat.PNG
                        "jpeg" -> ImageFormatConverter.ImageFormat.JPG
                        "webp" -> ImageFormatConverter.ImageFormat.WEBP
                        else -> ImageFormatConverter.ImageFormat.JPG
                    }
                    ImageFormatConverter.convertImage(
                        this@ClassicMixedFormatConvertActivity,
                        item.uri,
                        outputFormat,
                        if (targetLower == "png") 100 else 90
                    )
                }

                // A PDF is rendered into one tall image; a WEBP target is not matched here.
                isSourcePdf && (targetLower in listOf("jpg", "jpeg", "png")) -> {
                    convertPdfToImage(item.uri, targetLower)
                }

                // The PDF is written to cacheDir under a timestamped name and is returned only
                // when the converter reports success.
                isSourceImage && isTargetPdf -> {
                    val fileName = "image_to_pdf_${System.currentTimeMillis()}.pdf"
                    val outputFile = File(cacheDir, fileName)
                    if (ImageToPdfConverter.convertImageToPdf(this@ClassicMixedFormatConvertActivity, item.uri, outputFile)) outputFile else null
                }

                else -> null
            }

            // 验证结果
            if (outputFile == null || !outputFile.exists() || outputFile.length() <= 0) {
                // Reached when the else branch matched an unsupported pair (for example TXT to
                // XLSX), when a converter failed, or when the output file is empty.
                null
            } else {
                ConvertedFile(
                    originalUri = item.uri.toString(),
                    convertedPath = outputFile.absolutePath,
                    displayName = changeFileExtension(item.displayName, targetFormat),
                    sourceFormat = item.format,
                    targetFormat = targetFormat,
                    type = "file"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // In the companion as a Context extension, so ClassicFileFormatConvertActivity renders PDFs through it too.
    companion object {
    /** PDF转图片（合并为长图） */
    fun android.content.Context.convertPdfToImage(uri: Uri, outputFormat: String): File? {
        // The file is opened read-only; if the provider returns no descriptor, the result is null.
        return try {
            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r") ?: return null
            var pdfRenderer: PdfRenderer? = null

            var mergedBitmap: Bitmap? = null

            try {
                // The inner try/finally releases the renderer, the descriptor and the merged
                // bitmap on every exit, including the early return for zero pages.
                pdfRenderer = PdfRenderer(parcelFileDescriptor)
                val pageCount = pdfRenderer.pageCount
                if (pageCount == 0) return null

                // Every page is drawn at the first page's size, and page.render scales each page
                // into that bitmap.
                val firstPage = pdfRenderer.openPage(0)
                val pageWidth = firstPage.width
                val pageHeight = firstPage.height
                firstPage.close()

                // Uses a fixed 2x scale from PDF points. A 595×842 page becomes 1190×1684 px with
                // a 20 px gap, so 3 pages need 1684×3 + 20×2 = 5092 px of height.
                val density = 2.0f
                val bitmapWidth = (pageWidth * density).toInt()
                val bitmapHeight = (pageHeight * density).toInt()
                val padding = (10 * density).toInt()
                val totalHeight = bitmapHeight * pageCount + padding * (pageCount - 1)

                // ARGB_8888 takes 4 bytes per pixel, so the example above needs about 1190×5092×4
                // ≈ 24 MB; an OutOfMemoryError from this is caught below.
                mergedBitmap = Bitmap.createBitmap(bitmapWidth, totalHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(mergedBitmap)
                // The white fill shows through the gaps between pages and through any transparent
                // areas of a page bitmap.
                canvas.drawColor(Color.WHITE)

                var currentY = 0f

                for (pageIndex in 0 until pageCount) {
                    val page = pdfRenderer.openPage(pageIndex)
                    val pageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                    page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                    canvas.drawBitmap(pageBitmap, 0f, currentY, null)

                    // Each page bitmap is recycled and each page closed before the next one opens;
                    // PdfRenderer allows only one open page at a time.
                    pageBitmap.recycle()
                    page.close()

                    currentY += bitmapHeight + padding
                }

                // Any format other than jpg/jpeg falls back to PNG. PNG gets quality 100 and JPEG
                // gets 90.
                val outputFormatEnum = when (outputFormat.lowercase()) {
                    "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
                    "png" -> Bitmap.CompressFormat.PNG
                    else -> Bitmap.CompressFormat.PNG
                }

                val quality = when (outputFormat.lowercase()) {
                    "png" -> 100
                    else -> 90
                }

                // The file name uses the requested extension, lowercased.
                val fileName = "pdf_to_image_${System.currentTimeMillis()}.${outputFormat.lowercase()}"
                val outputFile = File(cacheDir, fileName)

                FileOutputStream(outputFile).use { out ->
                    mergedBitmap?.compress(outputFormatEnum, quality, out)
                }

                outputFile

            } finally {
                // The merged bitmap is recycled only after it has been compressed into the file,
                // which is what the function returns.
                mergedBitmap?.recycle()
                pdfRenderer?.close()
                parcelFileDescriptor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }
    }

    /** 检测批次大小 */
    private fun detectBatchSize(): Int {
        // The heap limit is measured in MiB: below 1024 gives 5, below 2048 gives 10, below 4096
        // gives 15, else 20, and the result is then scaled by 0.8. For example, a 512 MiB heap
        // gives 4, 3000 MiB gives 12 and 8192 MiB gives 16.
        val maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        val baseBatchSize = when {
            maxMemoryMB < 1024 -> 5
            maxMemoryMB < 2048 -> 10
            maxMemoryMB < 4096 -> 15
            else -> 20
        }
        return (baseBatchSize * 0.8).toInt().coerceAtLeast(3)
    }

    /** 显示覆盖界面 */
    private fun showOverlay() {
        overlay.visibility = View.VISIBLE
        // The first text has no percentage; the first updateProgress call replaces it.
        overlayText.text = "转换中，请勿退出\n转换可能需要较长时间，请耐心等待"
    }

    /** 隐藏覆盖界面 */
    private fun hideOverlay() {
        overlay.visibility = View.GONE
    }

    /** 更新进度 */
    private fun updateProgress(progress: Int) {
        // runOnUiThread runs the block at once when already on the UI thread, as it is when called
        // through reportProgress.
        runOnUiThread {
            overlayText.text = "转换中，请勿退出\n进度: $progress%"
        }
    }

    /**
     * While a conversion runs, back only shows a toast, so the coroutine and the overlay keep
     * going.
     */
    override fun onBackPressed() {
        if (isConverting) {
            Toast.makeText(this, "转换中，请勿退出", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }
}
