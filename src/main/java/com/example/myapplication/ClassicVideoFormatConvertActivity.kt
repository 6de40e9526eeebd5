/*
 * Lets the user convert a batch of videos, passed in as URI strings, to a chosen container format,
 * then hands the results to a save screen. On creation the intent's URIs are parsed and shown in a
 * grid, while a background coroutine reads each file's extension into videoFormats and redraws the
 * format panel when it returns. formatMappings ties each detected source format to a target
 * format. It is edited through a single-format picker or, when formats differ, a dialog listing
 * each distinct source format. Start runs FFmpeg conversions one after another on the IO
 * dispatcher and updates an overlay progress bar. It then passes each successful output's path,
 * name, size and formats as indexed extras to ClassicVideoFormatConvertSaveActivity, and
 * isConverting blocks a second run until the first finishes or fails.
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

import com.arthenica.mobileffmpeg.FFmpeg

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicVideoFormatConvertActivity : AppCompatActivity() {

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

    /**
     * Keeps the order given in the intent, which sets both the grid order and the conversion
     * order, and its size is the progress total.
     */
    private val videoUris = mutableListOf<Uri>()
    /**
     * Holds the detected uppercase format for each URI and stays empty until the detection
     * coroutine merges its results on the main thread.
     */
    private val videoFormats = mutableMapOf<Uri, String>()
    /**
     * Keyed by source format such as "MKV"; the value is the target name, which also becomes the
     * output file extension.
     */
    private val formatMappings = mutableMapOf<String, String>()
    /**
     * Set on the main thread when a run starts and cleared on the main thread when it ends, so the
     * start button ignores taps while a run is active.
     */
    @Volatile private var isConverting = false

    /**
     * Pairs a display name with a lowercase extension, and the first entry, MP4, is the default
     * target wherever no mapping exists.
     */
    private val videoFormatsList = listOf(
        "MP4" to "mp4",
        "MKV" to "mkv",
        "MOV" to "mov",
        "WEBM" to "webm",
        "AVI" to "avi"
    )

    /**
     * bindViews must run first because setupUI and initDataFromIntent both touch the lateinit
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_video_format_convert)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_videos)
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
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        // The light status bar flag is set only in light mode, so the icons stay dark on the white
        // bar.
        window.decorView.systemUiVisibility = if (!isDarkMode) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )

        rvSelected.layoutManager = GridLayoutManager(this, 3)
        btnStart.setOnClickListener {
            if (videoUris.isNotEmpty() && !isConverting) {
                startConvertWithBatches()
            }
        }
        // Keeps the overlay hidden until a conversion starts.
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val uriStrings = intent.getStringArrayExtra("video_uris")
        // A missing or empty extra closes the screen before any list or adapter is set up.
        if (uriStrings.isNullOrEmpty()) {
            finish()
            return
        }
        videoUris.clear()
        videoUris.addAll(uriStrings.map { Uri.parse(it) })
        detectAllFormats()
        bindSelectedVideos()
        // videoFormats is usually still empty here, so this first pass takes the mixed branch with
        // an empty preview, and the detection callback redraws it.
        setupFormatSettings()
    }

    private fun detectAllFormats() {
        lifecycleScope.launch(Dispatchers.IO) {
            val detected = mutableMapOf<Uri, String>()
            // URIs are queried one at a time into a local map, so videoFormats itself is only
            // written on the main thread.
            videoUris.forEach { uri ->
                val format = detectVideoFormat(uri)
                format?.let { detected[uri] = it }
            }
            withContext(Dispatchers.Main) {
                videoFormats.putAll(detected)
                setupFormatSettings()
            }
        }
    }

    /**
     * Example: a display name of "clip.final.mkv" gives "MKV", and a name with no dot gives
     * "UNKNOWN".
     */
    private fun detectVideoFormat(uri: Uri): String {
        return try {
            var fileName = ""
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) fileName = cursor.getString(idx) ?: ""
                }
            }
            val ext = fileName.substringAfterLast('.', "").uppercase()
            when (ext) {
                "MP4" -> "MP4"
                "MKV" -> "MKV"
                "MOV" -> "MOV"
                "WEBM" -> "WEBM"
                "AVI" -> "AVI"
                else -> if (ext.isEmpty()) "UNKNOWN" else ext
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    private fun bindSelectedVideos() {
        rvSelected.adapter = ClassicVideoFormatConvertAdapter(videoUris) { uri ->
            showFullScreenVideoPreview(uri)
        }
    }

    private fun setupFormatSettings() {
        // Exactly one distinct format shows the single panel, and zero or several show the mixed
        // preview.
        val formats = videoFormats.values.distinct()
        when {
            formats.size == 1 -> {
                llSingleFormat.visibility = View.VISIBLE
                llMixedFormat.visibility = View.GONE
                val sourceFormat = formats[0]
                tvSourceFormat.text = sourceFormat
                // Keeps an earlier choice for this format; otherwise it stores "MP4", derived from
                // the first list entry.
                formatMappings[sourceFormat] = formatMappings[sourceFormat] ?: videoFormatsList.first().second.uppercase()
                tvTargetFormat.text = formatMappings[sourceFormat]
                // The listener is replaced on every call so it captures the current source format.
                tvTargetFormat.setOnClickListener { showFormatSelector(sourceFormat) }
            }
            else -> {
                llSingleFormat.visibility = View.GONE
                llMixedFormat.visibility = View.VISIBLE
                // Example: formats MP4 and MKV with no choices made render as "MP4 → MP4、MKV →
                // MP4".
                val previewText = formats.joinToString("、") { "$it → ${formatMappings[it] ?: videoFormatsList.first().second.uppercase()}" }
                tvMixedFormatPreview.text = previewText
                tvMoreFormats.setOnClickListener { showMixedFormatDialog() }
            }
        }
    }

    private fun showFormatSelector(sourceFormat: String) {
        val formatNames = videoFormatsList.map { it.first }
        val currentTarget = formatMappings[sourceFormat] ?: formatNames.first()
        AlertDialog.Builder(this)
            .setTitle("选择目标格式")
            .setItems(formatNames.toTypedArray()) { dialog, which ->
                val selectedFormat = formatNames[which]
                // Updates the mapping and the label directly, without calling setupFormatSettings.
                formatMappings[sourceFormat] = selectedFormat
                tvTargetFormat.text = selectedFormat
            }
            .show()
    }

    private fun showMixedFormatDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_format_convert_settings, null)
        val rvDialog = dialogView.findViewById<RecyclerView>(R.id.rv_format_settings)
        // This local shadows the field, which is why the next line reaches the field through the
        // qualified this.
        val videoFormatsList = videoFormats.values.distinct()
        val videoFormatsListRaw = this@ClassicVideoFormatConvertActivity.videoFormatsList.map { it.first }
        val dialogAdapter = FormatConvertSettingAdapter(
            videoFormatsList,
            videoFormatsListRaw,
            { sourceFormat, targetFormat ->
                formatMappings[sourceFormat] = targetFormat
                // Each change made in the dialog redraws the preview at once, so the panel behind
                // the dialog stays current.
                setupFormatSettings()
            }
        )
        rvDialog.layoutManager = LinearLayoutManager(this@ClassicVideoFormatConvertActivity)
        rvDialog.adapter = dialogAdapter
        val dialog = AlertDialog.Builder(this@ClassicVideoFormatConvertActivity)
            .setView(dialogView)
            .setTitle("设置转换格式")
            .setPositiveButton("确定", null)
            .setCancelable(false)
            .create()
        dialog.show()
    }

    private fun startConvertWithBatches() {
        isConverting = true
        showOverlay(true)
        // maxMemory is in bytes, so this gives the heap limit in megabytes.
        val maxRAM = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        // Example: a 512 MB heap gives 8, and a heap under 256 MB gives 3.
        val BATCH_SIZE = when {
            maxRAM >= 1024 -> 10
            maxRAM >= 512 -> 8
            maxRAM >= 256 -> 5
            else -> 3
        }.coerceAtMost(10)
        // A copy taken on the main thread, so the IO loop reads a fixed set of formats.
        val formatsSnapshot = videoFormats.toMap()

        lifecycleScope.launch(Dispatchers.IO) {
            val allResults = mutableListOf<Map<String, Any>>()
            try {
                // The chunk size is 80 percent of BATCH_SIZE but at least 2: 8 becomes 6, and 3
                // becomes 2. Batches still run one video at a time.
                val batches = videoUris.chunked((BATCH_SIZE * 0.8).toInt().coerceAtLeast(2))
                val totalTasks = videoUris.size
                var completedTasks = 0
                var failedCount = 0
                batches.forEachIndexed { index, batchUris ->
                    batchUris.forEach { uri ->
                        val sourceFormat = formatsSnapshot[uri] ?: "UNKNOWN"
                        // The fallback here is lowercase "mp4", while mappings chosen in the UI
                        // hold uppercase names such as "MP4".
                        val targetFormat = formatMappings[sourceFormat] ?: videoFormatsList.first().second
                        val result = convertSingleVideo(uri, sourceFormat, targetFormat)
                        result?.let {
                            val formatResult = it.toMutableMap()
                            formatResult["source_format"] = sourceFormat
                            formatResult["target_format"] = targetFormat
                            allResults.add(formatResult)
                        }
                        // A failed video still counts as completed, so the progress bar reaches
                        // 100 even when some conversions fail.
                        if (result == null) failedCount++
                        completedTasks++
                        withContext(Dispatchers.Main) {
                            // Integer math: 3 of 7 done gives 300 / 7 = 42.
                            overlayProgress.progress = (completedTasks * 100 / totalTasks).coerceAtMost(100)
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicVideoFormatConvertActivity, ClassicVideoFormatConvertSaveActivity::class.java)
                    // Indices follow allResults, so failed videos leave no gaps, and each cast
                    // matches the type stored in convertSingleVideo's map.
                    allResults.forEachIndexed { index, result ->
                        intent.putExtra("converted_path_$index", result["converted_path"] as String)
                        intent.putExtra("converted_name_$index", result["converted_name"] as String)
                        intent.putExtra("converted_size_$index", result["converted_size"] as Long)
                        intent.putExtra("source_format_$index", result["source_format"] as String)
                        intent.putExtra("target_format_$index", result["target_format"] as String)
                    }
                    // The receiver uses count to know how many indexed extras to read, and it can
                    // be 0 when every video failed.
                    intent.putExtra("count", allResults.size)
                    if (failedCount > 0) {
                        Toast.makeText(this@ClassicVideoFormatConvertActivity, "${failedCount}个视频转换失败", Toast.LENGTH_SHORT).show()
                    }
                    startActivity(intent)
                    showOverlay(false)
                    isConverting = false
                }
            } catch (e: Exception) {
                // Any exception that escapes the loop or the intent building ends the run without
                // opening the save screen.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isConverting = false
                    Toast.makeText(this@ClassicVideoFormatConvertActivity, "转换失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the output path, name and size, or null when the input path can't be resolved,
     * FFmpeg returns nonzero, the output is empty, or anything throws.
     */
    private fun convertSingleVideo(uri: Uri, sourceFormat: String, targetFormat: String): Map<String, Any>? {
        return try {
            val cacheDir = cacheDir
            val timestamp = System.currentTimeMillis()
            // The timestamp plus a random number up to 9999 keeps output names distinct across
            // calls made in quick succession.
            val randomSuffix = (Math.random() * 10000).toInt()
            val extension = targetFormat
            val outputFileName = "classic_video_${timestamp}_$randomSuffix.$extension"
            val outputFile = File(cacheDir, outputFileName)
            val inputPath = VideoFormatConverterActivity.getFilePathFromUri(this, uri) ?: return null
            val cmd = VideoFormatConverterActivity.buildFfmpegCmd(inputPath, outputFile.absolutePath, targetFormat, sourceFormat)
            val rc = FFmpeg.execute(cmd.toTypedArray())
            // 删除复制到缓存目录的临时输入文件
            File(inputPath).let { if (it.parent == cacheDir.path && it.name.startsWith("temp_video_")) it.delete() }
            // FFmpeg.execute returns 0 on success, and an empty output is treated as a failure as
            // well.
            if (rc != 0 || outputFile.length() == 0L) return null

            val resultMap = mapOf(
                "converted_path" to outputFile.absolutePath,
                "converted_name" to outputFileName,
                "converted_size" to outputFile.length()
            )

            return resultMap
        } catch (e: Exception) {
            null
        }
    }

    private fun showFullScreenVideoPreview(uri: Uri) {
        Toast.makeText(this, "视频预览功能待实现", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows or hides the three overlay views together, and showing resets progress to 0 so each
     * run starts from empty.
     */
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "转换中请勿退出，转换时间可能会很长，但请勿退出"
            overlayProgress.progress = 0
        }
    }
}
