/*
 * Takes the audio URIs passed in through the intent, shows them in a three-column grid and lets
 * the user pick a target format for each detected source format. It then converts every song and
 * hands the results to ClassicMusicFormatConvertSaveActivity. Source formats come from each file's
 * display-name extension, found on an IO coroutine and merged into musicFormats on the main
 * thread, after which setupFormatSettings redraws either the single-format row or the mixed-format
 * summary. The user's choices go into formatMappings, keyed by source format. Conversion runs song
 * by song on an IO coroutine through AudioFormatConverter.convert, updates an overlay progress bar
 * on the main thread, and isConverting blocks a second start while a run is going.
 */
package com.example.myapplication

import android.content.Intent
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

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicMusicFormatConvertActivity : AppCompatActivity() {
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
    private lateinit var overlayText: TextView // 遮罩上的提示文字

    /**
     * Order of the selected songs; both the grid adapter and the conversion loop follow this
     * order.
     */
    private val musicUris: MutableList<Uri> = mutableListOf()
    /**
     * Detected source format per URI, such as "FLAC" or "UNKNOWN"; it stays empty until
     * detectAllFormats posts its results on the main thread.
     */
    private val musicFormats: MutableMap<Uri, String> = mutableMapOf()
    /**
     * Values are either "MP3", written by the single-format default, or a display name from
     * audioFormats such as "WMA Lossless", written by the selectors; convertSingleMusic accepts
     * both.
     */
    private val formatMappings: MutableMap<String, String> = mutableMapOf() // source_format -> target_format

    /**
     * Set on the main thread when a run starts and cleared when it finishes or fails; the start
     * button ignores taps while it is true.
     */
    @Volatile
    private var isConverting = false

    // 音频格式列表（显示名 -> 扩展名）
    private val audioFormats = listOf(
        "MP3" to "mp3",
        "AAC" to "aac",
        "WAV" to "wav",
        "FLAC" to "flac",
        "M4A" to "m4a",
        "OGG" to "ogg",
        "ALAC" to "m4a",
        "APE" to "ape",
        "WMA Lossless" to "wma",
        "WMA" to "wma",
        "AMR" to "amr",
        "AC3" to "ac3",
        "PCM" to "pcm",
        "AIFF" to "aiff",
        "AIF" to "aif"
    )

    /**
     * The three steps must run in this order: setupUI and initDataFromIntent use the views bound
     * by bindViews, and initDataFromIntent may call finish when no URIs were passed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_music_format_convert)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    // 绑定控件
    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_musics)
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

    // 初始化UI
    private fun setupUI() {
        // Dark mode gets a #181818 status bar and background with light status-bar icons; light
        // mode gets white with the light-status-bar flag so the icons are drawn dark.
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE)
        rvSelected.layoutManager = GridLayoutManager(this, 3)

        btnStart.setOnClickListener {
            // With no URIs there is nothing to convert, and while isConverting is true a second
            // tap would start another run over the same list.
            if (musicUris.isNotEmpty() && !isConverting) {
                startConvertWithBatches()
            }
        }
        // The overlay starts hidden; startConvertWithBatches shows it.
        showOverlay(false)
    }

    // 读取Activity参数
    private fun initDataFromIntent() {
        val musicUriStrs = intent.getStringArrayExtra("music_uris")
        // A missing or empty music_uris array leaves nothing to show, so the screen closes at
        // once.
        if (musicUriStrs.isNullOrEmpty()) {
            finish()
            return
        }

        musicUris.clear()
        musicUris.addAll(musicUriStrs.map { Uri.parse(it) })

        // detectAllFormats only launches a coroutine, so setupFormatSettings below first runs with
        // an empty musicFormats and shows the mixed layout with an empty preview; it runs again
        // once detection posts its results.
        detectAllFormats()
        bindSelectedMusics()
        setupFormatSettings()
    }

    // 异步获取所有歌曲格式，避免主线程阻塞
    private fun detectAllFormats() {
        // Results collect in a local map and are merged into musicFormats only on the main thread,
        // so the field is never written from the IO thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val detected = mutableMapOf<Uri, String>()
            musicUris.forEach { uri ->
                val format = detectMusicFormat(uri)
                // detectMusicFormat returns a non-null string on every path, so every URI gets an
                // entry, "UNKNOWN" when no name could be read.
                format?.let { detected[uri] = it }
            }
            // 更新UI（主线程）
            withContext(Dispatchers.Main) {
                musicFormats.putAll(detected)
                setupFormatSettings()
            }
        }
    }

    // 根据文件扩展名检测音乐格式
    private fun detectMusicFormat(uri: Uri): String? {
        var format = "UNKNOWN"
        var fileName = ""

        try {
            // Reads the DISPLAY_NAME column of the first row; if the query throws, the method
            // returns "UNKNOWN" straight away.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex) ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            return format
        }

        try {
            // Worked examples: "Song.Flac" gives "FLAC", "a.aif" gives "AIFF", "b.opus" gives
            // "OPUS" through the else branch, and a name with no dot gives an empty extension and
            // so "UNKNOWN".
            val extension = fileName.substringAfterLast('.', "").uppercase()
            format = when (extension) {
                "MP3" -> "MP3"
                "AAC" -> "AAC"
                "WAV" -> "WAV"
                "FLAC" -> "FLAC"
                "M4A" -> "M4A"
                "OGG" -> "OGG"
                "APE" -> "APE"
                "WMA" -> "WMA"
                "AC3" -> "AC3"
                "AIFF" -> "AIFF"
                "AIF" -> "AIFF"
                "AMR" -> "AMR"
                "PCM" -> "PCM"
                else -> if (extension.isNotEmpty()) extension else "UNKNOWN"
            }
        } catch (e: Exception) {
            // 忽略格式检测错误
        }
        return format
    }

    // 绑定已选音乐列表
    private fun bindSelectedMusics() {
        rvSelected.adapter = ClassicMusicFormatConvertAdapter(musicUris)
    }

    // 初始化格式设置
    private fun setupFormatSettings() {
        // Exactly one distinct format gets the single-format row; zero (detection not done yet) or
        // several get the mixed summary.
        val formats = musicFormats.values.distinct()

        if (formats.size == 1) {
            llSingleFormat.visibility = View.VISIBLE
            llMixedFormat.visibility = View.GONE
            val sourceFormat = formats[0]
            tvSourceFormat.text = sourceFormat

            // The default target is the first audioFormats extension upper-cased, "MP3"; it is
            // written back so the conversion loop finds an explicit mapping.
            val targetFormat = formatMappings[sourceFormat] ?: audioFormats[0].second.uppercase()
            formatMappings[sourceFormat] = targetFormat
            tvTargetFormat.text = targetFormat

            // The listener is set again on every refresh so that it captures the current source
            // format.
            tvTargetFormat.setOnClickListener {
                showFormatSelector(sourceFormat)
            }
        } else {
            llSingleFormat.visibility = View.GONE
            llMixedFormat.visibility = View.VISIBLE

            // Defaults are shown here but not stored; FLAC and WAV with no choices made give "FLAC
            // → MP3、WAV → MP3".
            val previewText = formats.joinToString(separator = "、") { sourceFormat ->
                val targetFormat = formatMappings[sourceFormat] ?: audioFormats[0].second.uppercase()
                "${sourceFormat} → ${targetFormat}"
            }
            tvMixedFormatPreview.text = previewText

            tvMoreFormats.setOnClickListener {
                showMixedFormatDialog()
            }
        }
    }

    // 显示单格式选择器
    private fun showFormatSelector(sourceFormat: String) {
        val formatList = audioFormats.map { it.first }
        val currentFormat = formatMappings[sourceFormat] ?: formatList.first()

        AlertDialog.Builder(this)
            .setTitle("选择目标格式")
            .setItems(formatList.toTypedArray()) { _, which ->
                val selectedFormat = formatList[which]
                // Stores the display name, such as "ALAC", not its extension; convertSingleMusic
                // turns it into "m4a" later.
                formatMappings[sourceFormat] = selectedFormat
                tvTargetFormat.text = selectedFormat
            }
            .show()
    }

    // 显示混合格式设置弹窗
    private fun showMixedFormatDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_format_convert_settings, null)
        val rv = dialogView.findViewById<RecyclerView>(R.id.rv_format_settings)
        val sourceFormats = musicFormats.values.distinct()
        val targetFormats = audioFormats.map { it.first }

        val adapter = FormatConvertSettingAdapter(
            sourceFormats,
            targetFormats,
            { sourceFormat, targetFormat ->
                formatMappings[sourceFormat] = targetFormat
                // Redraws the summary after each choice so the preview shows the new mapping.
                setupFormatSettings()
            }
        )

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Back and outside taps cannot close the dialog; the positive button has no listener and
        // only dismisses it, since each choice is already saved by the adapter callback.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle("设置转换格式")
            .setPositiveButton("确定", null)
            .setCancelable(false)
            .create()

        dialog.show()
    }

    // 开始转换 — 批次处理
    private fun startConvertWithBatches() {
        isConverting = true
        showOverlay(true)

        // 动态批次，根据内存情况
        val totalMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        // maxMemory is converted to MiB: 1024 or more gives 25, 512 or more gives 20, 256 or more
        // gives 15, and anything lower gives 10.
        val batchSize = when {
            totalMemory >= 1024 -> 25  // 高内存设备25首音乐
            totalMemory >= 512 -> 20   // 中内存设备20首音乐
            totalMemory >= 256 -> 15   // 低内存设备15首音乐
            else -> 10
        }.coerceAtMost(25)
        // The copy is taken on the main thread before the coroutine starts, so later detection
        // results do not change this run; URIs missing from it convert as "UNKNOWN".
        val formatsSnapshot = musicFormats.toMap()

        lifecycleScope.launch(Dispatchers.IO) {
            val convertedFiles = mutableListOf<Map<String, Any?>>()

            try {
                // Chunk size is 80% of the batch size, at least 5: 25 gives 20, 20 gives 16, 15
                // gives 12 and 10 gives 8; the loops below still handle each URI one after another
                // in list order.
                val chunks = musicUris.chunked((batchSize * 0.8).toInt().coerceAtLeast(5)) // 留20%缓冲空间
                var processedCount = 0
                var failedCount = 0
                val totalCount = musicUris.size

                for (chunk in chunks) {
                    for (uri in chunk) {
                        val sourceFormat = formatsSnapshot[uri] ?: "UNKNOWN"
                        // The target string becomes the output file extension. It can be "MP3"
                        // from setupFormatSettings, "mp3" from this fallback, or a display name
                        // from the selectors, which convertSingleMusic maps to its extension.
                        val targetFormat = formatMappings[sourceFormat] ?: audioFormats.first().second

                        val convertedFile = convertSingleMusic(uri, sourceFormat, targetFormat)
                        if (convertedFile != null) {
                            val fileMap = convertedFile.toMutableMap()
                            fileMap["source_format"] = sourceFormat
                            fileMap["target_format"] = targetFormat
                            convertedFiles.add(fileMap)
                        } else {
                            // Failed songs are only counted and leave no gap in convertedFiles, so
                            // the extra indices run from 0 to count-1.
                            failedCount++
                        }

                        processedCount++

                        // 按比例更新进度
                        withContext(Dispatchers.Main) {
                            // Integer percentage: 3 of 7 songs gives 300/7 = 42.
                            val progress = (processedCount * 100 / totalCount).coerceAtMost(100)
                            overlayProgress.progress = progress
                        }
                    }
                }

                // 跳转到保存页面
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicMusicFormatConvertActivity, ClassicMusicFormatConvertSaveActivity::class.java)
                    // Each result becomes five indexed extras, from converted_path_0 through
                    // target_format_0 and so on, plus a count; the casts match the types that
                    // convertSingleMusic and the loop above put into the map.
                    for (i in convertedFiles.indices) {
                        intent.putExtra("converted_path_$i", convertedFiles[i]["converted_path"] as String)
                        intent.putExtra("converted_name_$i", convertedFiles[i]["converted_name"] as String)
                        intent.putExtra("converted_size_$i", convertedFiles[i]["converted_size"] as Long)
                        intent.putExtra("source_format_$i", convertedFiles[i]["source_format"] as String)
                        intent.putExtra("target_format_$i", convertedFiles[i]["target_format"] as String)
                    }
                    intent.putExtra("count", convertedFiles.size)
                    if (failedCount > 0) {
                        Toast.makeText(this@ClassicMusicFormatConvertActivity, "${failedCount}首歌曲转换失败", Toast.LENGTH_SHORT).show()
                    }
                    startActivity(intent)

                    showOverlay(false)
                    isConverting = false
                }

            } catch (e: Exception) {
                // 处理转换中的异常并恢复UI
                withContext(Dispatchers.Main) {
                    // convertSingleMusic catches its own errors, so this path covers failures
                    // outside single conversions, such as building the result intent; the overlay
                    // and the flag are reset so the user can start again.
                    showOverlay(false)
                    isConverting = false
                    Toast.makeText(this@ClassicMusicFormatConvertActivity, "转换失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // 单首歌曲转换
    private fun convertSingleMusic(uri: Uri, sourceFormat: String, targetFormat: String): Map<String, Any?>? {
        return try {
            // The base name is classic_music_ followed by the current time in milliseconds and a
            // random number from 0 to 9999.
            val nameWithoutExt = "classic_music_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
            // A display name whose file extension differs from it ("ALAC", "WMA Lossless") gets that
            // extension; any other target is used unchanged.
            val extension = audioFormats.firstOrNull { it.first.equals(targetFormat, true) }?.second
                ?.takeUnless { it.equals(targetFormat, true) } ?: targetFormat
            val outputName = "${nameWithoutExt}.$extension"
            // The target is an enum name ("MP3", "mp3") or a display name ("WMA Lossless").
            val audioFormat = AudioFormatConverter.AudioFormat.values().first { it.name.equals(targetFormat.replace(' ', '_'), true) }
            // A null from the converter, or a NoSuchElementException from first above when no enum
            // constant matches, makes the method return null and the song count as failed.
            val outputFile = AudioFormatConverter.convert(this, uri, audioFormat, null) ?: return null

            // converted_name carries the generated outputName, while the path and size come from
            // the file the converter returned.
            mapOf(
                "converted_path" to outputFile.absolutePath,
                "converted_name" to outputName,
                "converted_size" to outputFile.length()
            )
        } catch (e: Exception) {
            null
        }
    }

    // 显示/隐藏转换遮罩
    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        overlayProgress.visibility = if (show) View.VISIBLE else View.GONE
        overlayText.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Each show resets the message and sets the progress bar to 0, so a new run starts
            // from an empty bar.
            overlayText.text = "转换中请勿退出，转换时间可能会很长，但请勿退出"
            overlayProgress.progress = 0 // 进度重置
        }
    }
}
