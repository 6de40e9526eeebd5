/*
 * Shows a picked video's preview, name, format and size, lets the user choose another container
 * format, and converts the video with FFmpeg on a worker thread. onCreate reads the URI from the
 * intent, then builds the views, loads metadata, creates one button per target format and wires
 * the convert button, in that order, because each step uses the views or fields set by the one
 * before. A conversion first consumes a chance through ChanceManager, runs FFmpeg, then either
 * opens the result screen or refunds the chance. Tapping the preview opens a full-screen
 * MediaPlayer dialog that owns its own player and progress ticker.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg

import java.io.File
import java.util.Locale

/**
 * The views are created in code by buildUi, not inflated, so every lateinit view field is valid
 * only after buildUi has run in onCreate.
 */
class VideoFormatConverterActivity : AppCompatActivity() {
    private lateinit var ivPreview: ImageView
    private lateinit var tvFileName: TextView
    private lateinit var tvOriginalFormat: TextView
    private lateinit var tvFileSize: TextView
    private lateinit var tvSelectFormatLabel: TextView
    private lateinit var llFormatOptions: LinearLayout
    private lateinit var btnConvert: Button
    private lateinit var progressConvert: ProgressBar
    private lateinit var tvConvertedSizeLabel: TextView
    /**
     * Set once in onCreate from the "video_uri" extra; every later step reads it and returns early
     * when it is null.
     */
    private var videoUri: Uri? = null
    private var fileName: String = ""
    private var originalFormat: String = ""
    private var selectedFormat: String = ""
    /**
     * Byte count from the content provider's SIZE column; it stays 0 when the column is missing,
     * which formatFileSize shows as "0KB".
     */
    private var videoSize: Long = 0L
    /**
     * Maps each lowercase extension to the size shown for that choice; initFormatSelection fills
     * every entry with videoSize, so picking a format does not change the number on screen.
     */
    private val formatSizes = mutableMapOf<String, Long>()
    /**
     * Pairs of button label and lowercase file extension; the extension becomes the button tag,
     * selectedFormat and the output file's suffix.
     */
    private val videoFormats = listOf("MP4" to "mp4", "MKV" to "mkv", "MOV" to "mov", "WEBM" to "webm","AVI" to "avi")
    /**
     * The setup calls run in a fixed order: loadVideoInfo needs the views from buildUi, and
     * initFormatSelection needs originalFormat and videoSize from loadVideoInfo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or null extra leaves videoUri null, and the activity then shows a toast and
        // closes before any view is built.
        videoUri = intent.getStringExtra("video_uri")?.let { Uri.parse(it) }
        if (videoUri == null) {
            Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        buildUi()
        loadVideoInfo()
        initFormatSelection()
        setupConvertButton()
    }
    /**
     * Builds the whole hierarchy in code: root column, scroll view, content column with preview
     * frame, texts, format buttons and a ConstraintLayout that holds the convert button and
     * progress bar. Colours come from ThemeUtils.isDarkMode at build time, so a theme change only
     * shows after the activity is recreated.
     */
    private fun buildUi() {
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        val frameColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
        val blueTextColor = Color.parseColor("#0A36FF")
        val grayTextColor = Color.parseColor(if (isDarkMode) "#CCCCCC" else "#666666")
        window.statusBarColor = bgColor
        // In light mode the light-status-bar flag gives dark icons on the white bar; dark mode
        // clears all flags, which gives light icons on the dark bar.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
        }
        val scrollView = ScrollView(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, (32 * density).toInt())
        }
        // The frame is 220 by 320 dp with a 5 dp stroke and 6 dp padding, so the preview inside is
        // inset just past the stroke. On a density of 2 that is 440 by 640 px with 12 px padding.
        val videoPreviewFrame = FrameLayout(this).apply {
            val cornerRadius = 12 * density
            val bg = GradientDrawable().apply {
                setColor(if (isDarkMode) Color.WHITE else Color.TRANSPARENT)
                this.cornerRadius = cornerRadius
                setStroke((5 * density).toInt(), frameColor)
            }
            background = bg
            layoutParams = LinearLayout.LayoutParams((220 * density).toInt(), (320 * density).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = (64 * density).toInt()
            }
            setPadding((6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt())
        }
        // clipToOutline on its own does nothing until an outline provider is set. The provider is
        // set in post so that the view has its measured width and height when the rounded
        // rectangle is first computed.
        ivPreview = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.TRANSPARENT)
            clipToOutline = true
            val radius = 12 * density
            post {
                // 圆角裁剪预览图
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, radius)
                    }
                }
                invalidateOutline()
            }
        }
        videoPreviewFrame.addView(ivPreview)
        // Tapping the frame, not the image, opens the full-screen player; the ImageView fills the
        // frame, so the touch falls through to the frame's listener.
        videoPreviewFrame.setOnClickListener {
            showFullScreenVideoPreview()
        }
        videoPreviewFrame.isClickable = true
        videoPreviewFrame.isFocusable = true
        // Tapping the file name opens the rename dialog. That only changes the displayed name and
        // fileName, never the source file or originalFormat.
        tvFileName = TextView(this).apply {
            setTextColor(if (isDarkMode) Color.WHITE else blueTextColor)
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, (16 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
            setOnClickListener { promptRename() }
        }
        val tvOriginalFormatLabel = TextView(this).apply {
            text = getString(R.string.original_format_label)
            setTextColor(grayTextColor)
            textSize = 16f
            setPadding(0, (16 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
        }
        tvOriginalFormat = TextView(this).apply {
            setTextColor(if (isDarkMode) Color.WHITE else blueTextColor)
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, (4 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
        }
        tvConvertedSizeLabel = TextView(this).apply {
            text = getString(R.string.converted_size_label)
            setTextColor(grayTextColor)
            textSize = 16f
            setPadding(0, (16 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
        }
        tvFileSize = TextView(this).apply {
            setTextColor(if (isDarkMode) Color.WHITE else blueTextColor)
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, (4 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
        }
        tvSelectFormatLabel = TextView(this).apply {
            text = getString(R.string.select_format_to_convert)
            setTextColor(grayTextColor)
            textSize = 16f
            setPadding(0, (24 * density).toInt(), 0, 0)
            gravity = Gravity.CENTER
        }
        llFormatOptions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = (32 * density).toInt()
            setPadding(padding, (16 * density).toInt(), padding, 0)
        }
        // The button and the progress bar have the same constraints and size, so they sit in the
        // same place; startConversion toggles their visibility to swap one for the other.
        val convertSection = ConstraintLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (32 * density).toInt()
            }
        }
        // A view id is needed because ConstraintLayout resolves constraints by id. The width of 0
        // together with matchConstraintPercentWidth of 0.7 makes the button 70% of the section's
        // width.
        btnConvert = Button(this).apply {
            id = View.generateViewId()
            text = getString(R.string.convert_now)
            textSize = 28f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(if (isDarkMode) Color.BLACK else Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(frameColor)
            layoutParams = ConstraintLayout.LayoutParams(0, (60 * density).toInt()).apply {
                matchConstraintPercentWidth = 0.7f
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            // setupConvertButton later replaces this listener, so the checks done there run before
            // performConversion.
            setOnClickListener { performConversion() }
        }
        // Determinate horizontal bar over 0–100. Track and fill share frameColor with SRC_ATOP
        // tinting.
        progressConvert = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = View.generateViewId()
            visibility = View.GONE
            max = 100
            progress = 0
            val progressColor = frameColor
            progressTintList = ColorStateList.valueOf(progressColor)
            progressBackgroundTintList = ColorStateList.valueOf(progressColor)
            progressTintMode = PorterDuff.Mode.SRC_ATOP
            progressBackgroundTintMode = PorterDuff.Mode.SRC_ATOP
            layoutParams = ConstraintLayout.LayoutParams(0, (60 * density).toInt()).apply {
                matchConstraintPercentWidth = 0.7f
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        // Views are added in z-order; the progress bar is added last but stays GONE until a
        // conversion starts.
        convertSection.addView(btnConvert)
        convertSection.addView(progressConvert)
        content.addView(videoPreviewFrame)
        content.addView(tvFileName)
        content.addView(tvOriginalFormatLabel)
        content.addView(tvOriginalFormat)
        content.addView(tvConvertedSizeLabel)
        content.addView(tvFileSize)
        content.addView(tvSelectFormatLabel)
        content.addView(llFormatOptions)
        content.addView(convertSection)
        scrollView.addView(content)
        root.addView(scrollView)
        setContentView(root)
    }
    /**
     * Posts onto the ImageView's queue so the decode runs after the current layout pass. Failures
     * fall back to a placeholder chosen by the app-wide night-mode setting, which can differ from
     * ThemeUtils.isDarkMode used elsewhere.
     */
    private fun loadVideoThumbnail(uri: Uri) {
        ivPreview.post {
            try {
                val retriever = MediaMetadataRetriever()
                // The inner try/finally makes release run whether setDataSource or frameAtTime
                // throws. The outer catch then shows the placeholder.
                val bitmap = try {
                    retriever.setDataSource(this, uri)
                    retriever.frameAtTime
                } finally {
                    retriever.release()
                }
                // frameAtTime can return null when no frame can be decoded, which leads to the
                // same placeholder as an exception.
                if (bitmap != null) {
                    ivPreview.setImageBitmap(bitmap)
                } else {
                    val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                    ivPreview.setImageResource(
                        if (isDarkMode) R.drawable.video_placeholder_dark 
                        else R.drawable.video_placeholder_light
                    )
                }
            } catch (e: Exception) {
                Log.e("VideoFormatConverter", "Error loading video thumbnail", e)
                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                ivPreview.setImageResource(
                    if (isDarkMode) R.drawable.video_placeholder_dark 
                    else R.drawable.video_placeholder_light
                )
            }
        }
    }
    /**
     * Reads DISPLAY_NAME and SIZE from the content provider. Each column is used only when
     * getColumnIndex finds it and the cursor has a first row, so fields that are not found keep
     * their defaults.
     */
    private fun loadVideoInfo() {
        val uri = videoUri ?: return
        val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
                if (nameIdx >= 0) fileName = it.getString(nameIdx) ?: "未知视频"
                if (sizeIdx >= 0) videoSize = it.getLong(sizeIdx)
            }
        }
        // Covers an empty name, a null cursor and an empty cursor alike, so fileName is never
        // empty after this point.
        if (fileName.isEmpty()) fileName = "未知视频"
        // The text after the last dot, in upper case: "clip.MoV" gives "MOV". A name with no dot
        // gives "", and then no extension in videoFormats matches it.
        originalFormat = fileName.substringAfterLast('.', "").uppercase(Locale.ROOT)
        tvFileName.text = fileName
        tvOriginalFormat.text = originalFormat
        // Shows the original size until a format is chosen; updateFileSizeDisplay then replaces
        // the text.
        tvFileSize.text = formatFileSize(videoSize)
        loadVideoThumbnail(uri)
    }
    /**
     * Creates one button for each format whose extension differs from the source's, tagged with
     * that extension, then paints them all as unselected. removeAllViews makes repeated calls
     * rebuild the list instead of adding to it.
     */
    private fun initFormatSelection() {
        llFormatOptions.removeAllViews()
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val blueBorderColor = Color.parseColor("#0A36FF")
        // Comparison ignores case, so a "MP4" source hides the "mp4" button. With a source of ""
        // all five buttons remain.
        val supportedFormats = videoFormats.filter { (_, ext) ->
            ext.lowercase() != originalFormat.lowercase() && isConversionSupported(originalFormat, ext)
        }
        supportedFormats.forEachIndexed { index, (label, ext) ->
            formatSizes[ext] = videoSize
            // The list was already filtered with isConversionSupported, so this is true for every
            // button built here and the else branch with the dialog is not reached.
            val isSupported = isConversionSupported(originalFormat, ext)
            val button = Button(this).apply {
                // Every label shows the source size, e.g. "MKV (12.3MB)", because formatSizes
                // holds videoSize for every entry.
                text = "$label (${formatFileSize(videoSize)})"
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (60 * density).toInt()
                ).apply {
                    if (index > 0) {
                        topMargin = (12 * density).toInt()
                    }
                }
                isEnabled = isSupported
                alpha = if (isSupported) 1.0f else 0.5f
                setOnClickListener {
                    if (isSupported) {
                        selectedFormat = ext
                        updateFormatSelectionUI()
                        updateFileSizeDisplay()
                    } else {
                        AlertDialog.Builder(this@VideoFormatConverterActivity)
                            .setTitle(getString(R.string.unsupported_format_title))
                            .setMessage(getString(R.string.unsupported_format_convert_message, originalFormat.uppercase(Locale.ROOT), label))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show()
                    }
                }
                stateListAnimator = null
                val inactiveBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * density
                    if (isDarkMode) {
                        setColor(Color.parseColor("#2A2A2A"))
                        setStroke((2 * density).toInt(), Color.WHITE)
                    } else {
                        setColor(Color.parseColor("#F5F5F5"))
                        setStroke((2 * density).toInt(), blueBorderColor)
                    }
                }
                background = inactiveBg
                setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
                // The tag carries the extension that updateFormatSelectionUI compares against
                // selectedFormat to decide which button is highlighted.
                tag = ext
            }
            llFormatOptions.addView(button)
        }
        // selectedFormat is still empty on first build, so every button gets the unselected style.
        updateFormatSelectionUI()
    }
    /**
     * Repaints every tagged button in the options list, filled for the selected one and outlined
     * for the rest. Children that are not Buttons or have no String tag are skipped.
     */
    private fun updateFormatSelectionUI() {
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val blueBorderColor = Color.parseColor("#0A36FF")
        for (i in 0 until llFormatOptions.childCount) {
            val button = llFormatOptions.getChildAt(i) as? Button ?: continue
            val buttonFormat = button.tag as? String ?: continue
            // Only exact equality counts; tags and selectedFormat are both lowercase extensions
            // from videoFormats, so their case matches.
            val isSelected = buttonFormat == selectedFormat
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * density
                if (isSelected) {
                    if (isDarkMode) {
                        setColor(Color.WHITE)
                        setStroke((2 * density).toInt(), Color.WHITE)
                    } else {
                        setColor(blueBorderColor)
                        setStroke((2 * density).toInt(), blueBorderColor)
                    }
                } else {
                    if (isDarkMode) {
                        setColor(Color.parseColor("#2A2A2A"))
                        setStroke((2 * density).toInt(), Color.WHITE)
                    } else {
                        setColor(Color.parseColor("#F5F5F5"))
                        setStroke((2 * density).toInt(), blueBorderColor)
                    }
                }
            }
            button.background = bg
            button.setTextColor(if (isSelected) {
                if (isDarkMode) Color.BLACK else Color.WHITE
            } else {
                if (isDarkMode) Color.WHITE else Color.BLACK
            })
        }
    }
    /**
     * When nothing is selected, or the selected key is missing from formatSizes, the source size
     * is shown.
     */
    private fun updateFileSizeDisplay() {
        if (selectedFormat.isNotEmpty()) {
            val size = formatSizes[selectedFormat] ?: videoSize
            tvFileSize.text = formatFileSize(size)
        } else {
            tvFileSize.text = formatFileSize(videoSize)
        }
    }
    /**
     * Replaces the click listener set in buildUi. A click is stopped when no format is chosen or
     * when the target matches the source ignoring case; otherwise it goes on to performConversion.
     */
    private fun setupConvertButton() {
        btnConvert.setOnClickListener {
            if (selectedFormat.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_select_format), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // selectedFormat is lowercase and originalFormat uppercase, so both are upper-cased;
            // "mp4" against "MP4" counts as the same format.
            if (selectedFormat.uppercase() == originalFormat.uppercase()) {
                Toast.makeText(this, getString(R.string.same_format_no_convert), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            performConversion()
        }
    }
    /**
     * Asks the user to confirm, and starts the conversion only from the positive button. A cancel
     * spends nothing.
     */
    private fun performConversion() {
        if (videoUri == null) return
        if (selectedFormat.isEmpty()) return
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.start_conversion_title))
            .setMessage(getString(R.string.video_conversion_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                startConversion()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
    /**
     * Consumes a chance, swaps the button for the progress bar and runs FFmpeg on a new thread.
     * Every outcome restores the button on the UI thread, and each failure path refunds the chance
     * and broadcasts CHANCE_CHANGED.
     */
    private fun startConversion() {
        val uri = videoUri ?: return
        val ctx = this
        // ChanceManager.consumeChance returning false stops the conversion before anything else
        // happens.
        if (!ChanceManager.consumeChance(ctx, "video_format_convert", 2, 1)) {
            showNoChanceDialog(this)
            return
        }
        // Sent once here after the consume, and again after each refund below, so receivers of
        // this action see each change.
        sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
        btnConvert.visibility = View.GONE
        progressConvert.visibility = View.VISIBLE
        progressConvert.progress = 0
        
        // 构建输出文件路径 - 保存到应用私有目录
        val outFile = File(getExternalFilesDir(null), "video_conv_${System.currentTimeMillis()}.${selectedFormat}")
        
        // The output name uses the current time in milliseconds plus the chosen extension, e.g.
        // "video_conv_1700000000000.webm" in the app's external files directory.
        val outputPath = outFile.absolutePath
        // Copied into locals before the thread starts, so changing the selection during a
        // conversion does not change the command or the output suffix.
        val targetFormat = selectedFormat
        val sourceFormat = originalFormat
        // Set by the worker thread to stop the simulated progress. The runnable also checks it
        // before it posts itself again.
        var finished = false
        var startTime = 0L
        val handler = Handler(Looper.getMainLooper())
        // Simulated progress, not read from FFmpeg: one percent per 50 ms of elapsed time, capped
        // at 90, redrawn every 100 ms. After 3000 ms it shows 60, and it holds at 90 from 4500 ms
        // on until the job ends.
        val progressRunnable = object : Runnable {
            override fun run() {
                if (!finished) {
                    var progress = ((System.currentTimeMillis() - startTime) / 50).toInt()
                    if (progress > 90) progress = 90
                    progressConvert.progress = progress
                    handler.postDelayed(this, 100)
                }
            }
        }
        startTime = System.currentTimeMillis()
        handler.post(progressRunnable)
        Thread {
            // 从URI获取真实文件路径，用于FFmpeg处理
            val inputPath = getFilePathFromUri(ctx, uri)
            // FFmpeg needs a file path, not a content URI. When none can be obtained, progress
            // stops and the chance is refunded before returning.
            if (inputPath == null) {
                finished = true
                handler.removeCallbacks(progressRunnable)
                runOnUiThread {
                    ChanceManager.refundChance(ctx, "video_format_convert", 2, 1)
                    sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
                    Toast.makeText(ctx, getString(R.string.cannot_get_input_path), Toast.LENGTH_SHORT).show()
                    btnConvert.visibility = View.VISIBLE
                    progressConvert.visibility = View.GONE
                }
                return@Thread
            }
            // The source format decides whether a stream copy or a re-encode is used; see
            // buildFfmpegCmd.
            val ffmpegCmd = buildFfmpegCmd(inputPath, outputPath, targetFormat, sourceFormat)
            Log.d("VideoFormatConverter", "FFmpeg命令: ${ffmpegCmd.joinToString(" ")}")
            val rc = FFmpeg.execute(ffmpegCmd.toTypedArray())
            // 删除复制到缓存目录的临时输入文件
            File(inputPath).let { if (it.parent == ctx.cacheDir.path && it.name.startsWith("temp_video_")) it.delete() }
            // Only temp files that getFilePathFromUri copied into cacheDir with the "temp_video_"
            // prefix are deleted; a real path from MediaStore is left alone.
            finished = true
            var ffmpegOutput = ""
            try {
                ffmpegOutput = Config.getLastCommandOutput()
                Log.d("VideoFormatConverter", "FFmpeg返回代码: $rc")
                Log.d("VideoFormatConverter", "FFmpeg输出: $ffmpegOutput")
            } catch (e: Exception) {
                Log.e("VideoFormatConverter", "无法获取FFmpeg错误输出", e)
            }
            // Removes any queued progress tick, so the bar does not update after the result UI is
            // shown.
            handler.removeCallbacks(progressRunnable)
            runOnUiThread {
                progressConvert.visibility = View.GONE
                btnConvert.visibility = View.VISIBLE
                // A return code of 0 alone is not enough: the output must exist and be non-empty,
                // or the chance is refunded and an error toast is shown.
                if (rc == 0) {
                    if (!outFile.exists() || outFile.length() == 0L) {
                        ChanceManager.refundChance(ctx, "video_format_convert", 2, 1)
                        sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
                        Log.e("VideoFormatConverter", "转换后的文件不存在或为空: ${outFile.absolutePath}")
                        Toast.makeText(ctx, getString(R.string.output_file_invalid), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    
                    Thread.sleep(500L)
                    var fileValid = false
                    try {
                        // 读取输出文件的时长以校验其可用性
                        val retriever = MediaMetadataRetriever()
                        // A positive numeric duration marks the file as readable. The release call
                        // in finally runs even when setDataSource throws.
                        val duration = try {
                            retriever.setDataSource(outFile.absolutePath)
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        } finally {
                            retriever.release()
                        }
                        if (duration != null && duration.toLongOrNull() != null && duration.toLong() > 0) {
                            fileValid = true
                            Log.d("VideoFormatConverter", "文件验证成功，时长: ${duration}ms")
                        } else {
                            Log.w("VideoFormatConverter", "转换后的文件可能无效：无法读取时长")
                        }
                    } catch (e: Exception) {
                        Log.w("VideoFormatConverter", "验证转换后的文件时出错: ${e.message}", e)
                        // 验证失败不阻止后续操作，因为文件可能仍然可用
                    }
                    
                    // Failing validation only logs a warning; the result screen opens either way.
                    if (!fileValid) {
                        Log.w("VideoFormatConverter", "文件验证失败，但文件已创建，继续执行")
                        // 继续执行，不显示错误，因为文件可能仍然可用
                    }
                    
                    // 跳转到结果页面
                    val intent = Intent(this, VideoFormatConverterResultActivity::class.java)
                    // Passes the output path, name and size, the display name (including any
                    // rename), and the source URI as a string to the result activity.
                    intent.putExtra("converted_file_path", outFile.absolutePath)
                    intent.putExtra("converted_file_name", outFile.name)
                    intent.putExtra("converted_file_size", outFile.length())
                    intent.putExtra("original_file_name", fileName)
                    intent.putExtra("video_uri", uri.toString())
                    startActivity(intent)
                } else {
                    // A non-zero code refunds the chance. The captured FFmpeg output is then
                    // matched to a message.
                    ChanceManager.refundChance(ctx, "video_format_convert", 2, 1)
                    sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
                    Log.e("VideoFormatConverter", "FFmpeg转换失败，返回代码: $rc")
                    Log.e("VideoFormatConverter", "FFmpeg错误输出: $ffmpegOutput")
                    // Checks run in order and the first match wins: output containing both
                    // "Invalid" and "can't configure encoder" shows the invalid-input message.
                    // With no match, the numeric return code is formatted into the generic
                    // message.
                    val errorMessage = when {
                        ffmpegOutput.contains("Unknown encoder", ignoreCase = true) -> {
                            getString(R.string.encoder_unavailable)
                        }
                        ffmpegOutput.contains("Invalid", ignoreCase = true) -> {
                            getString(R.string.input_file_invalid)
                        }
                        ffmpegOutput.contains("can't configure encoder", ignoreCase = true) -> {
                            getString(R.string.encoder_config_failed)
                        }
                        ffmpegOutput.contains("Error initializing output stream", ignoreCase = true) -> {
                            getString(R.string.output_stream_init_failed)
                        }
                        else -> {
                            getString(R.string.conversion_failed_code, rc)
                        }
                    }
                    Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    /**
     * Both helpers depend only on their arguments, not on activity state, so they can be called
     * without an activity instance.
     */
    companion object {
    /**
     * Returns a readable file path for a URI, or null for any exception or for a scheme other than
     * content or file. A content URI first tries the MediaStore DATA column and uses it only when
     * that file exists. Otherwise the stream is copied into cacheDir as "temp_video_<millis>",
     * which startConversion deletes after FFmpeg finishes.
     */
    fun getFilePathFromUri(context: android.content.Context, uri: Uri): String? {
        return try {
            if (uri.scheme == "content") {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        // A projection of null asks for all columns. A provider without DATA gives
                        // -1, which skips straight to the copy.
                        val columnIndex = it.getColumnIndex(MediaStore.Video.Media.DATA)
                        if (columnIndex >= 0) {
                            val path = it.getString(columnIndex)
                            if (path != null && File(path).exists()) {
                                return path
                            }
                        }
                    }
                }
                // The temp name has no extension, so FFmpeg must detect the input format from the
                // content, not the name.
                val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                tempFile.absolutePath
            } else if (uri.scheme == "file") {
                uri.path
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Builds the argument list for FFmpeg.execute: input, shared timestamp options, codec options
     * by target extension, then "-y" and the output. Example for ext "mp4" and inputFormat "MOV":
     * -i in -shortest -avoid_negative_ts make_zero -fflags +genpts -c:v mpeg4 -qscale:v 3 -pix_fmt
     * yuv420p -movflags +faststart -c:a aac -b:a 192k -ar 44100 -ac 2 -y out.
     */
    fun buildFfmpegCmd(input: String, output: String, ext: String, inputFormat: String? = null): List<String> {
        val cmd = mutableListOf("-i", input)
        val e = ext.lowercase()
        val inputExt = inputFormat?.lowercase() ?: ""
        // Added before the codec options for every target, so each command ends output at the
        // shortest stream, shifts timestamps to start at zero and generates missing timestamps.
        cmd.addAll(listOf(
            "-shortest",  // 以最短流为准
            "-avoid_negative_ts", "make_zero",
            "-fflags", "+genpts"  // 生成时间戳
        ))
        when (e) {
            "mkv" -> {
                // When the source already has the target's extension, streams are copied unchanged
                // with "-c copy"; a null inputFormat becomes "", which never matches.
                if (inputExt == "mkv") {
                    cmd.addAll(listOf("-c", "copy"))
                } else {
                    cmd.addAll(listOf(
                        "-c:v", "mpeg4", "-qscale:v", "3", "-pix_fmt", "yuv420p",
                        "-c:a", "aac", "-b:a", "192k", "-ar", "44100", "-ac", "2"
                    ))
                }
            }
            "mp4" -> {
                if (inputExt == "mp4") {
                    cmd.addAll(listOf("-c", "copy"))
                } else {
                    cmd.addAll(listOf(
                        "-c:v", "mpeg4", "-qscale:v", "3", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
                        "-c:a", "aac", "-b:a", "192k", "-ar", "44100", "-ac", "2"
                    ))
                }
            }
            "mov" -> {
                if (inputExt == "mov") {
                    cmd.addAll(listOf("-c", "copy"))
                } else {
                    cmd.addAll(listOf(
                        "-c:v", "mpeg4", "-qscale:v", "3", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
                        "-c:a", "aac", "-b:a", "192k", "-ar", "44100", "-ac", "2"
                    ))
                }
            }
            "webm" -> {
                // For a non-webm source the VP9 and Opus list is the one added; addAll of a fixed
                // list does not go to the VP8 branch.
                if (inputExt == "webm") {
                    cmd.addAll(listOf("-c", "copy"))
                } else {
                    // WebM 使用 Opus 音频编码器
                    try {
                        // 尝试 VP9
                        cmd.addAll(listOf(
                            "-c:v", "libvpx-vp9", "-crf", "30", "-b:v", "0", "-pix_fmt", "yuv420p",
                            "-c:a", "libopus", "-b:a", "128k", "-ar", "48000", "-ac", "2"
                        ))
                    } catch (e: Exception) {
                        // 如果 VP9 不可用，使用 VP8
                        Log.w("VideoFormatConverter", "VP9 编码器不可用，尝试 VP8", e)
                        cmd.addAll(listOf(
                            "-c:v", "libvpx", "-crf", "30", "-b:v", "0", "-pix_fmt", "yuv420p",
                            "-c:a", "libvorbis", "-b:a", "128k", "-ar", "44100", "-ac", "2"
                        ))
                    }
                }
            }
            "avi" -> {
                // AVI always re-encodes, even from an AVI source, with MPEG-4 video (keyframe
                // every 12 frames, 2 B-frames) and MP3 audio.
                cmd.addAll(listOf(
                    "-c:v", "mpeg4", "-qscale:v", "3", "-pix_fmt", "yuv420p", "-g", "12", "-bf", "2", "-mbd", "rd", "-trellis", "1", "-flags", "+mv4",
                    "-c:a", "libmp3lame", "-b:a", "192k", "-ar", "44100", "-ac", "2"
                ))
            }
            else -> {
                cmd.addAll(listOf(
                    "-c:v", "mpeg4", "-qscale:v", "3", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "192k", "-ar", "44100", "-ac", "2"
                ))
            }
        }
        // "-y" overwrites without prompting, so an existing file at the output path is replaced.
        cmd.addAll(listOf("-y", output))
        return cmd
    }
    }
    /**
     * Opens a full-screen dialog that plays the video on a TextureView with a loading spinner, a
     * placeholder, the file name and a custom progress line. mediaPlayer and progressRunnable are
     * locals shared by the listeners below. Dismissing the dialog, by back key or by activity
     * destruction, stops and releases the player and stops the ticker.
     */
    private fun showFullScreenVideoPreview() {
        val uri = videoUri ?: return
        // The dialog theme has no title bar and is full screen; setLayout below also forces the
        // window to match the parent in both dimensions.
        val previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        val placeholderImageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.media_preview_placeholder)
            val density = resources.displayMetrics.density
            layoutParams = FrameLayout.LayoutParams(
                (200 * density).toInt(),
                (200 * density).toInt(),
                Gravity.CENTER
            )
        }
        container.addView(placeholderImageView)
        val loadingProgress = ProgressBar(this, null, android.R.attr.progressBarStyle).apply {
            visibility = View.VISIBLE
            isIndeterminate = true
            val density = resources.displayMetrics.density
            layoutParams = FrameLayout.LayoutParams(
                (40 * density).toInt(),
                (40 * density).toInt(),
                Gravity.CENTER
            )
        }
        container.addView(loadingProgress)
        // Added after the placeholder and spinner, so it sits above them. Those two are hidden as
        // playback starts.
        val videoView = TextureView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.VISIBLE
        }
        container.addView(videoView)
        val cornerText = TextView(this).apply {
            text = fileName
            setTextColor(Color.WHITE)
            textSize = 16f
            val density = resources.displayMetrics.density
            setPadding((24 * density).toInt(), 0, 0, (24 * density).toInt())
            if (ThemeUtils.isDarkMode(this@VideoFormatConverterActivity)) {
                this.setShadowLayer(4f, 0f, 0f, Color.BLACK)
            }
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START or Gravity.BOTTOM
            }
        }
        container.addView(cornerText)
        val density = resources.displayMetrics.density
        // A 4 dp bar 72 dp above the bottom with 24 dp side margins. Its fill width and dot margin
        // are set in pixels by updateProgress.
        val progressContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#33000000"))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (4 * density).toInt() // 4dp高度
            ).apply {
                gravity = Gravity.START or Gravity.BOTTOM
                val marginHorizontal = (24 * density).toInt()
                val marginBottom = (72 * density).toInt() // 72dp
                setMargins(marginHorizontal, 0, marginHorizontal, marginBottom)
            }
        }
        val progressBg = View(this).apply {
            setBackgroundColor(Color.parseColor("#33000000"))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        progressContainer.addView(progressBg)
        // Starts at width 0 and grows from the left as updateProgress sets its width to a fraction
        // of the container.
        val progressBar = View(this).apply {
            setBackgroundColor(Color.parseColor("#0A36FF"))
            layoutParams = FrameLayout.LayoutParams(
                0,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        progressContainer.addView(progressBar)
        // The -4 margin is in pixels, not dp, and puts the dot's left edge just left of the bar's
        // start before playback.
        val progressDot = View(this).apply {
            setBackgroundResource(R.drawable.progress_dot)
            layoutParams = FrameLayout.LayoutParams(
                (8 * density).toInt(), // 8dp直径的圆点
                (8 * density).toInt()
            ).apply {
                leftMargin = -4 // 调整位置，让圆点中心对准进度条右端
            }
        }
        progressContainer.addView(progressDot)
        container.addView(progressContainer)
        previewDialog.setContentView(container)
        previewDialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // Created only once the surface exists, and set back to null on dismiss so later calls
        // through ?. do nothing.
        var mediaPlayer: MediaPlayer? = null
        var progressRunnable: Runnable? = null
        val progressHandler = Handler(Looper.getMainLooper())
        // The player is built in onSurfaceTextureAvailable because it needs a surface to render
        // into. The other callbacks are empty, and returning true from onSurfaceTextureDestroyed
        // lets the TextureView release the SurfaceTexture itself.
        videoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                try {
                    // Listeners are attached before prepareAsync, so onPrepared always finds them
                    // in place.
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(this@VideoFormatConverterActivity, uri)
                        val previewSurface = Surface(surface)
                        try {
                            setSurface(previewSurface)
                        } finally {
                            previewSurface.release()
                        }
                        // On prepare: hide the spinner and placeholder, start playback and start
                        // the 50 ms ticker, keeping the runnable so it can be cancelled later.
                        setOnPreparedListener { mp ->
                            loadingProgress.visibility = View.GONE
                            placeholderImageView.visibility = View.GONE
                            mp.start()
                            progressRunnable = startProgressUpdate(
                                progressRunnable,
                                progressHandler,
                                mp,
                                progressContainer,
                                progressBar,
                                progressDot
                            )
                        }
                        // On completion: stop the ticker, rewind to 0 and reset the bar and dot to
                        // their starting layout. Playback does not restart by itself.
                        setOnCompletionListener { mp ->
                            stopProgressUpdate(progressRunnable, progressHandler)
                            progressRunnable = null
                            mp.seekTo(0)
                            progressBar.layoutParams = (progressBar.layoutParams as FrameLayout.LayoutParams).apply {
                                this.width = 0
                            }
                            progressDot.layoutParams = (progressDot.layoutParams as FrameLayout.LayoutParams).apply {
                                leftMargin = -4
                            }
                            progressContainer.requestLayout()
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not call
                        // the completion listener afterwards.
                        setOnErrorListener { mp, what, extra ->
                            Log.e("VideoFormatConverter", "MediaPlayer error: what=$what, extra=$extra")
                            loadingProgress.visibility = View.GONE
                            true
                        }
                        // Fits the video inside the container while keeping its aspect ratio, then
                        // centres it. Example: container 1080x1920 and video 1920x1080 give
                        // videoRatio 1.78 > 0.56, so 1080 wide and 607 high. Zero sizes on either
                        // side skip the resize.
                        setOnVideoSizeChangedListener { mp, width, height ->
                            if (width > 0 && height > 0) {
                                val videoRatio = width.toFloat() / height.toFloat()
                                val containerWidth = container.width
                                val containerHeight = container.height
                                if (containerWidth > 0 && containerHeight > 0) {
                                    val screenRatio = containerWidth.toFloat() / containerHeight.toFloat()
                                    val finalWidth: Int
                                    val finalHeight: Int
                                    // A ratio above the container's means the video is relatively
                                    // wider, so width is the limiting side; otherwise height is.
                                    if (videoRatio > screenRatio) {
                                        finalWidth = containerWidth
                                        finalHeight = (containerWidth / videoRatio).toInt()
                                    } else {
                                        finalHeight = containerHeight
                                        finalWidth = (containerHeight * videoRatio).toInt()
                                    }
                                    val layoutParams = videoView.layoutParams as? FrameLayout.LayoutParams
                                    if (layoutParams != null) {
                                        layoutParams.width = finalWidth
                                        layoutParams.height = finalHeight
                                        layoutParams.gravity = Gravity.CENTER
                                        videoView.layoutParams = layoutParams
                                    }
                                }
                            }
                        }
                        // Shows the spinner while buffering and hides the placeholder on the first
                        // rendered frame. Returning false leaves the event not consumed.
                        setOnInfoListener { _, what, _ ->
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                loadingProgress.visibility = View.VISIBLE
                            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                loadingProgress.visibility = View.GONE
                            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                placeholderImageView.visibility = View.GONE
                            }
                            false
                        }
                        prepareAsync()
                    }
                } catch (e: Exception) {
                    Log.e("VideoFormatConverter", "Error setting up VideoView", e)
                    loadingProgress.visibility = View.GONE
                }
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
        // Back is handled on key up only, so the down event does not dismiss first and let the up
        // reach the activity.
        previewDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                previewDialog.dismiss()
                true
            } else {
                false
            }
        }
        // Dismisses the dialog when the activity is destroyed, which runs the dismiss listener and
        // releases the player.
        val destroyObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                previewDialog.dismiss()
            }
        }
        // The observer is removed first so that it does not keep the dialog and player alive. stop
        // and release have separate catches so a failing stop still lets release run, then the
        // ticker is cancelled.
        previewDialog.setOnDismissListener {
            lifecycle.removeObserver(destroyObserver)
            try {
                // stop can throw IllegalStateException when the player is in a state that does not
                // allow it, so it has its own try and release still runs.
                try {
                    mediaPlayer?.stop()
                } catch (e: IllegalStateException) {
                    Log.w("VideoFormatConverter", "Error stopping MediaPlayer", e)
                }
                mediaPlayer?.release()
            } catch (e: Exception) {
                Log.e("VideoFormatConverter", "Error releasing MediaPlayer", e)
            }
            mediaPlayer = null
            stopProgressUpdate(progressRunnable, progressHandler)
            progressRunnable = null
        }
        // Registered just before show, and removed again in the dismiss listener.
        lifecycle.addObserver(destroyObserver)
        previewDialog.show()
    }
    /**
     * Sets the bar width and dot position from the playback fraction. It returns without change
     * when the player is null or paused, when the duration is not positive or when the container
     * has no width yet.
     */
    private fun updateProgress(
        mediaPlayer: MediaPlayer?,
        progressContainer: FrameLayout,
        progressBar: View,
        progressDot: View
    ) {
        if (mediaPlayer == null) {
            return
        }
        try {
            if (!mediaPlayer.isPlaying) {
                return
            }
            val duration = mediaPlayer.duration
            val currentPosition = mediaPlayer.currentPosition
            if (duration > 0) {
                // Example: position 2500 ms of 10000 ms on an 800 px container gives 0.25, a 200
                // px bar and a dot margin of 196 px.
                val progress = currentPosition.toFloat() / duration.toFloat()
                val containerWidth = progressContainer.width
                if (containerWidth > 0) {
                    val progressWidth = containerWidth.toFloat() * progress
                    val clampedWidth = progressWidth.coerceIn(0f, containerWidth.toFloat())
                    val layoutParams = progressBar.layoutParams as FrameLayout.LayoutParams
                    layoutParams.width = clampedWidth.toInt()
                    progressBar.layoutParams = layoutParams
                    val progressTextWidth = clampedWidth.toFloat()
                    val clampedDotMargin = progressTextWidth.coerceIn(0f, containerWidth.toFloat())
                    val dotLayoutParams = progressDot.layoutParams as FrameLayout.LayoutParams
                    // The dot is shifted 4 px left of the bar's end and never goes below 0, so at
                    // the start its margin is 0, not the -4 used before playback.
                    dotLayoutParams.leftMargin = (clampedDotMargin - 4).toInt().coerceAtLeast(0)
                    progressDot.layoutParams = dotLayoutParams
                }
            }
        } catch (e: Exception) {
            Log.e("VideoFormatConverter", "Error updating progress", e)
        }
    }
    /**
     * Removes any earlier runnable before posting a new one, so two tickers never run at once. The
     * runnable reposts itself every 50 ms until stopProgressUpdate removes it, even while
     * updateProgress returns early.
     */
    private fun startProgressUpdate(
        progressRunnable: Runnable?,
        progressHandler: Handler,
        mediaPlayer: MediaPlayer?,
        progressContainer: FrameLayout,
        progressBar: View,
        progressDot: View
    ): Runnable {
        // progressRunnable is the caller's previous ticker, passed in because the caller keeps it
        // in a local variable.
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        val newRunnable = object : Runnable {
            override fun run() {
                updateProgress(mediaPlayer, progressContainer, progressBar, progressDot)
                progressHandler.postDelayed(this, 50) // 每50ms更新一次
            }
        }
        progressHandler.post(newRunnable)
        return newRunnable
    }
    /**
     * Removing a null or already removed runnable changes nothing.
     */
    private fun stopProgressUpdate(
        progressRunnable: Runnable?,
        progressHandler: Handler
    ) {
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
    }
    /**
     * Lets the user edit only the part before the last dot; the extension is kept and shown in the
     * message. Only fileName and its label change, and a blank entry after trimming is ignored.
     */
    private fun promptRename() {
        val dotIndex = fileName.lastIndexOf('.')
        // A dot at index 0, as in ".hidden", counts as no extension, so the whole name is
        // editable. "clip.final.mp4" splits into "clip.final" and ".mp4".
        val name = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
        val ext = if (dotIndex > 0) fileName.substring(dotIndex) else ""
        val et = EditText(this).apply {
            setText(name)
            selectAll()
        }
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.rename_title))
            .setView(et)
            .setMessage(getString(R.string.extension_cannot_modify, ext))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                val newBase = et.text.toString().trim()
                if (newBase.isNotEmpty()) {
                    fileName = newBase + ext
                    tvFileName.text = fileName
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
    /**
     * Sizes above 1 MiB get one decimal in MB, and anything else becomes whole KB with the
     * remainder dropped. 5242880 gives "5.0MB", 500000 gives "488KB", and exactly 1048576 gives
     * "1024KB".
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes > 1024 * 1024 -> String.format("%.1fMB", bytes / 1024f / 1024f)
            else -> String.format("%dKB", bytes / 1024)
        }
    }
    /**
     * Only compares extensions ignoring case, so every pair of different formats counts as
     * supported.
     */
    private fun isConversionSupported(inputFormat: String, targetFormat: String): Boolean {
        val inputLower = inputFormat.lowercase()
        val targetLower = targetFormat.lowercase()
        return inputLower != targetLower
    }
    /**
     * Shows a confirmation dialog and calls onConfirm only from the positive button; cancel does
     * nothing.
     */
    private fun showAdConfirmDialog(onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.watch_ad))
            .setMessage(getString(R.string.watch_ad_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ -> onConfirm() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
