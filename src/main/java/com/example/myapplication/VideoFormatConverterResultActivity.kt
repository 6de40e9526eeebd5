/*
 * Shows the result of a video conversion: a rounded thumbnail card, the file name split into base
 * and extension, the size, and a save button, all built in code. onCreate reads the intent extras
 * into fields, then buildUi creates the views, loadVideoInfo fills them, and setupActions wires
 * saving. The thumbnail is extracted on a background thread, first from the converted file and
 * then from the source URI, and falls back to a theme placeholder. Tapping the card opens a
 * full-screen MediaPlayer preview, and tapping the name opens a rename dialog that updates
 * convertedFileName.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import java.io.File

class VideoFormatConverterResultActivity : AppCompatActivity() {
    /**
     * The view fields are lateinit and assigned only in buildUi, so they must not be touched
     * before buildUi has run.
     */
    private lateinit var ivPreview: ImageView
    private lateinit var tvFileNameNum: TextView
    private lateinit var tvFileNameExt: TextView
    private lateinit var tvFileSize: TextView
    
    private lateinit var btnSave: Button
    /**
     * Holds the display name from the intent; promptRename replaces it, and the preview dialog
     * reads it for its caption.
     */
    private var convertedFileName = ""
    /**
     * Byte count from the intent; 0 when the extra is missing, which formatFileSize shows as
     * "0KB".
     */
    private var convertedFileSize: Long = 0
    private var originalFileName = ""
    /**
     * Source video URI, used only as the second thumbnail source; it stays null when the
     * "video_uri" extra is absent.
     */
    private var videoUri: Uri? = null
    var convertedFilePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取传递的数据
        convertedFilePath = intent.getStringExtra("converted_file_path") ?: ""
        // Missing string extras become empty strings, so later code sees "" rather than null; an
        // empty path makes the save and preview checks fail on File("").exists().
        convertedFileName = intent.getStringExtra("converted_file_name") ?: ""
        convertedFileSize = intent.getLongExtra("converted_file_size", 0)
        originalFileName = intent.getStringExtra("original_file_name") ?: ""
        videoUri = intent.getStringExtra("video_uri")?.let { Uri.parse(it) }

        // The order matters: loadVideoInfo and setupActions write to views that buildUi creates.
        buildUi()
        loadVideoInfo()
        setupActions()
    }

    /**
     * Builds the layout as ScrollView > vertical root > horizontal row, holding the thumbnail card
     * on the left and a weighted column of name, size and save button on the right. All sizes are
     * dp values multiplied by the display density, for example 24dp at density 3.0 gives 72px.
     */
    private fun buildUi() {
        val density = resources.displayMetrics.density
        // 检查当前是否为夜间模式
        val isNightMode = ThemeUtils.isDarkMode(this)
        // In night mode the palette swaps: the background is near-black, the accent becomes white,
        // and the card fill turns white so the thumbnail sits on a light card.
        val bgColor = if (isNightMode) Color.parseColor("#181818") else Color.WHITE
        val blueColor = if (isNightMode) Color.WHITE else Color.parseColor("#0A36FF")
        val mediaDarkBlue = Color.parseColor(if (isNightMode) "#CCCCCC" else "#666666")
        window.statusBarColor = bgColor
        // Light-status-bar icons are requested only in day mode, so they stay readable on the
        // white bar; 0 clears the flag for the dark bar.
        window.decorView.systemUiVisibility = if (isNightMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        val scrollView = ScrollView(this).apply { setBackgroundColor(bgColor) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, (32 * density).toInt(), 0, (32 * density).toInt()) }
        
        val topLayout = LinearLayout(this).apply { 
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (48 * density).toInt() }
        }
        
        // A 140x180dp card whose GradientDrawable draws the 5dp accent stroke and 12dp corners;
        // the 6dp padding keeps the preview image inside the stroke.
        val cardContainer = FrameLayout(this).apply {
            val cardBackground = GradientDrawable().apply {
                this.setColor(if (isNightMode) Color.WHITE else Color.TRANSPARENT)
                cornerRadius = 12f * density
                setStroke((5 * density).toInt(), blueColor)
            }
            background = cardBackground
            
            val cardWidth = 140 * density
            val cardHeight = 180 * density
            layoutParams = LinearLayout.LayoutParams(cardWidth.toInt(), cardHeight.toInt()).apply {
                marginStart = (24 * density).toInt()
                marginEnd = (24 * density).toInt()
            }
            setPadding((6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt(), (6 * density).toInt())
        }
        
        // FIT_CENTER keeps the whole frame visible inside the card, and clipToOutline with a
        // round-rect outline trims the image corners to match the card.
        ivPreview = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            clipToOutline = true
            
            // 使用圆角轮廓实现圆角裁剪
            post {
                // The provider is set inside post so it runs after the view is attached; it reads
                // view.width and height each time the outline is computed, so later size changes
                // keep the corners correct.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, 12f * density)
                    }
                }
                invalidateOutline()
            }
        }
        
        cardContainer.addView(ivPreview)
        
        // 添加点击事件，确保整个区域都可以点击，无论内容是什么
        cardContainer.setOnClickListener {
            // The click is set on the container rather than the ImageView, so taps on the padding
            // or on a placeholder also open the preview.
            showFullScreenVideoPreview()
        }
        cardContainer.isClickable = true
        cardContainer.isFocusable = true
        
        val rightLayout = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 lets the text column take whatever width the fixed-width card
            // and its margins leave.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f }
        }
        
        tvFileNameNum = TextView(this).apply {
            setTextColor(mediaDarkBlue)
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            // Both name labels open the same rename dialog.
            setOnClickListener { promptRename() }
        }
        
        tvFileNameExt = TextView(this).apply {
            setTextColor(mediaDarkBlue)
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * density).toInt() }
            setOnClickListener { promptRename() }
        }
        
        tvFileSize = TextView(this).apply { 
            setTextColor(mediaDarkBlue)
            textSize = 32f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (16 * density).toInt() }
        }
        
        
        btnSave = Button(this).apply {
            text = getString(R.string.save)
            textSize = 22f
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD)
            // 粗体样式用于主要操作按钮
            // 夜间模式下白色背景需要黑色文本，日间模式下蓝色背景需要白色文本
            setTextColor(if (isNightMode) Color.BLACK else Color.WHITE)
            // backgroundTintList tints the default button background instead of replacing it, so
            // the button keeps its shape; the text colour is set above to contrast with this tint.
            backgroundTintList = android.content.res.ColorStateList.valueOf(if (isNightMode) Color.WHITE else blueColor) // 夜间模式下用白色，日间模式下用蓝色
            val buttonWidth = 180 * density
            val buttonHeight = 56 * density
            layoutParams = LinearLayout.LayoutParams(buttonWidth.toInt(), buttonHeight.toInt())
        }
        
        rightLayout.addView(tvFileNameNum)
        rightLayout.addView(tvFileNameExt)
        rightLayout.addView(tvFileSize)
        rightLayout.addView(btnSave)
        
        topLayout.addView(cardContainer)
        topLayout.addView(rightLayout)
        root.addView(topLayout)
        scrollView.addView(root)
        // The ScrollView is the content root, so the layout can scroll on short screens.
        setContentView(scrollView)
    }

    /**
     * Fills the labels at once, then moves thumbnail extraction to a plain Thread because
     * MediaMetadataRetriever does blocking file and decoder work.
     */
    private fun loadVideoInfo() {
        // 设置文件名
        val (nameNum, ext) = splitFileName(convertedFileName)
        tvFileNameNum.text = nameNum
        tvFileNameExt.text = ext
        
        // 设置文件大小
        tvFileSize.text = formatFileSize(convertedFileSize)
        
        // 加载视频缩略图（带重试机制）
        Thread {
            // Runs off the main thread; every view change inside goes through runOnUiThread.
            loadThumbnailWithRetry(convertedFilePath, videoUri, ivPreview)
        }.start()
    }
    
    /**
     * Tries up to maxRetries times on the converted file, then up to maxRetries times on
     * fallbackUri, and finally shows a placeholder. The success flag carries across the stages so
     * that a later stage only runs if the earlier ones failed.
     */
    private fun loadThumbnailWithRetry(filePath: String, fallbackUri: Uri?, targetImageView: ImageView, maxRetries: Int = 3) {
        var success = false
        
        // 首先尝试使用新转换的文件
        val file = File(filePath)
        if (file.exists() && file.length() > 0) {
            // A short pause before the first read of a file that has just been written; the file
            // stage is skipped completely when the file is missing or has zero length.
            Thread.sleep(300)
            for (i in 1..maxRetries) {
                var retriever: MediaMetadataRetriever? = null
                try {
                    retriever = MediaMetadataRetriever()
                    retriever.setDataSource(filePath)
                    
                    val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // METADATA_KEY_DURATION is a millisecond string; null, non-numeric or zero
                    // means the file is treated as unreadable. The frame time is in microseconds:
                    // a 5000 ms video gives 1,000,000 µs (1 s), and an 800 ms video gives 800*500
                    // = 400,000 µs, which is its midpoint.
                    if (durationString != null && durationString.toLongOrNull() != null && durationString.toLong() > 0) {
                        // 取第1秒或视频中间位置的帧（单位：微秒）
                        val timeUs = if (durationString.toLong() > 1000) 1000000L else durationString.toLong() * 500
                        val videoFrame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        // The retriever is released and set to null before the bitmap is checked,
                        // so the catch block does not release it a second time.
                        retriever.release()
                        retriever = null
                        
                        if (videoFrame != null && !videoFrame.isRecycled) {
                            // Bitmaps may only be set on the main thread; the frame is handed over
                            // through runOnUiThread.
                            runOnUiThread { targetImageView.setImageBitmap(videoFrame) }
                            Log.d("VideoFormatConverterResult", "成功从转换后的文件提取缩略图: $filePath")
                            success = true
                            break
                        }
                    } else {
                        Log.w("VideoFormatConverterResult", "无法读取视频时长，文件可能无效")
                        retriever.release()
                        retriever = null
                        // The backoff grows linearly: 500 ms after attempt 1 and 1000 ms after
                        // attempt 2, with no wait after the last attempt. A null frame retries
                        // without any wait.
                        if (i < maxRetries) {
                            Thread.sleep(500L * i)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("VideoFormatConverterResult", "尝试 $i/$maxRetries 从转换后的文件提取缩略图失败: $filePath", e)
                    // Release is null-safe here because the failure may happen before or after the
                    // retriever was created or released.
                    retriever?.release()
                    if (i < maxRetries) {
                        Thread.sleep(500L * i)
                    }
                }
            }
        } else {
            Log.w("VideoFormatConverterResult", "文件不存在或为空: $filePath")
        }
        
        // 如果新文件加载失败，尝试从原始媒体URI提取缩略图
        if (!success && fallbackUri != null) {
            // Same procedure as the file stage, but it reads the content URI through this Context;
            // it runs only when no frame was found and a source URI exists.
            for (i in 1..maxRetries) {
                var retriever: MediaMetadataRetriever? = null
                try {
                    retriever = MediaMetadataRetriever()
                    retriever.setDataSource(this, fallbackUri)
                    
                    val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    if (durationString != null && durationString.toLongOrNull() != null && durationString.toLong() > 0) {
                        // 取第1秒或视频中间位置的帧（单位：微秒）
                        val timeUs = if (durationString.toLong() > 1000) 1000000L else durationString.toLong() * 500
                        val videoFrame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        retriever.release()
                        retriever = null
                        
                        if (videoFrame != null && !videoFrame.isRecycled) {
                            runOnUiThread { targetImageView.setImageBitmap(videoFrame) }
                            success = true
                            Log.d("VideoFormatConverterResult", "成功从原始文件提取缩略图: $fallbackUri")
                            break
                        }
                    } else {
                        Log.w("VideoFormatConverterResult", "无法读取原始视频时长")
                        retriever.release()
                        retriever = null
                        if (i < maxRetries) {
                            Thread.sleep(500L * i)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("VideoFormatConverterResult", "尝试 $i/$maxRetries 从原始文件提取缩略图失败: $fallbackUri", e)
                    retriever?.release()
                    if (i < maxRetries) {
                        Thread.sleep(500L * i)
                    }
                }
            }
        }
        
        // Reached only when both stages failed, or were skipped. The placeholder follows the
        // current theme, matching buildUi.
        if (!success) {
            Log.e("VideoFormatConverterResult", "所有尝试都失败，无法提取缩略图")
            // 使用占位图显示
            runOnUiThread {
                val placeholderRes = if (ThemeUtils.isDarkMode(this)) {
                    R.drawable.video_placeholder_dark
                } else {
                    R.drawable.video_placeholder_light
                }
                targetImageView.setImageResource(placeholderRes)
            }
        }
    }
    
    
    private fun splitFileName(fileName: String): Pair<String, String> {
        val idx = fileName.lastIndexOf('.')
        // Splits at the last dot only when it is not the first character. "clip.v2.mp4" gives
        // ("clip.v2", ".mp4"), ".mp4" gives (".mp4", ""), and "clip" gives ("clip", ""). The
        // extension keeps its leading dot.
        return if (idx > 0) fileName.substring(0, idx) to fileName.substring(idx) else fileName to ""
    }
    
    private fun formatFileSize(size: Long): String {
        // Above 1 MiB it shows one decimal of MiB, so 5,242,880 gives "5.0MB". Otherwise it shows
        // whole KiB with integer division, so 1,048,576 gives "1024KB" and 500 gives "0KB".
        // String.format uses the default locale, so the decimal separator may be a comma.
        return if (size > 1024 * 1024) {
            String.format("%.1fMB", size / 1024f / 1024f)
        } else {
            String.format("%dKB", size / 1024)
        }
    }

    private fun setupActions() {
        // Copies the converted file into MediaStore as a new video entry named after the file on
        // disk, then reports the result with a toast. Any exception is caught and its message is
        // shown.
        btnSave.setOnClickListener {
            try {
                val currentFile = File(convertedFilePath)
                
                if (!currentFile.exists()) {
                    Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                
                // 直接保存当前转换的文件到相册
                val fileExtension = currentFile.name.substringAfterLast('.', "").lowercase()
                val mimeType = when (fileExtension) {
                    "mp4" -> "video/mp4"
                    "mkv" -> "video/x-matroska"
                    "avi" -> "video/x-msvideo"
                    "mov" -> "video/quicktime"
                    "webm" -> "video/webm"
                    else -> "video/*"
                }
                
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, convertedFileName.ifEmpty { currentFile.name })
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    // On Android Q and later the entry goes into a subfolder of Movies and starts
                    // as pending, so other apps do not see a half-written file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/极速压图")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                
                val resolver = contentResolver
                
                // 始终存到图库（MediaStore）
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                // A null URI means MediaStore refused the insert, and the save fail message is
                // shown.
                if (uri != null) {
                    Thread {
                        try {
                            // Both streams are closed by use; if openOutputStream returns null, nothing is
                            // copied and the success path still runs.
                            resolver.openOutputStream(uri)?.use { outStream ->
                                currentFile.inputStream().use { inStream ->
                                    inStream.copyTo(outStream)
                                    outStream.flush()
                                }
                            }
                            
                            // Clearing IS_PENDING after the copy publishes the entry; values is cleared
                            // first so only that column is updated.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.clear()
                                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                resolver.update(uri, values, null, null)
                            }
                            
                            // 发送媒体扫描广播
                            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                            // A scan broadcast for the new content URI, sent on every API level after a
                            // successful insert.
                            sendBroadcast(scanIntent)
                            
                            runOnUiThread { Toast.makeText(this, getString(R.string.saved_to_gallery), Toast.LENGTH_SHORT).show() }
                        } catch (e: Exception) {
                            Log.e("VideoFormatConverterResult", "保存失败", e)
                            runOnUiThread { Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
                        }
                    }.start()
                    return@setOnClickListener
                } else {
                    Toast.makeText(this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            } catch (e: Exception) {
                // Catches errors from preparing the entry and shows the exception message in the
                // toast.
                Log.e("VideoFormatConverterResult", "保存失败", e)
                Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens a full-screen black dialog with a loading icon and spinner. It plays the converted
     * file on a TextureView once its surface exists and draws a custom progress bar that a 50 ms
     * handler loop updates. The player, handler loop and listeners live only in this call's local
     * variables and are torn down on dismiss or surface destruction.
     */
    private fun showFullScreenVideoPreview() {
        // 检查文件是否存在
        val videoFile = File(convertedFilePath)
        if (!videoFile.exists()) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The theme gives a full-screen black window with no title; setLayout below also forces
        // MATCH_PARENT.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        
        // 创建根布局
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // 加载页图标
        val loadingIcon = android.widget.ImageView(this).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.media_preview_placeholder)
            layoutParams = FrameLayout.LayoutParams(
                (200 * resources.displayMetrics.density).toInt(),
                (200 * resources.displayMetrics.density).toInt(),
                Gravity.CENTER
            )
        }
        // Children of the FrameLayout draw in the order they are added, so later views sit on top
        // of earlier ones.
        rootLayout.addView(loadingIcon)
        
        // 添加加载进度条
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyle).apply {
            visibility = View.VISIBLE
            isIndeterminate = true
            layoutParams = FrameLayout.LayoutParams(
                (40 * resources.displayMetrics.density).toInt(),
                (40 * resources.displayMetrics.density).toInt(),
                Gravity.CENTER
            )
        }
        rootLayout.addView(progressBar)
        
        // 创建TextureView
        val textureView = TextureView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.VISIBLE
        }
        // The TextureView is added after the icon and spinner, and the caption and progress bar
        // are added after it so they stay above the video.
        rootLayout.addView(textureView)
        
        // 添加文件名在左下角
        val textView = TextView(this).apply {
            text = convertedFileName
            setTextColor(Color.WHITE)
            textSize = 16f
            // The padding places the caption 24dp from the left and bottom edges.
            setPadding((24 * resources.displayMetrics.density).toInt(), 0, 0, (24 * resources.displayMetrics.density).toInt())
            
            // 确保夜间模式下文字可见
            val isNightMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
            if (isNightMode) {
                // The shadow is applied only when the app-wide default night mode is
                // MODE_NIGHT_YES, not when night mode comes from the system.
                setShadowLayer(4f, 0f, 0f, Color.BLACK)
            }
            
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START or Gravity.BOTTOM
            }
        }
        rootLayout.addView(textView)
        
        // 创建美化的进度条
        val progressContainer = FrameLayout(this).apply {
            // A 4dp track placed 72dp above the bottom with 24dp side margins; its width is the
            // reference that updateProgress scales.
            setBackgroundColor(Color.parseColor("#33000000"))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (4 * resources.displayMetrics.density).toInt()
            ).apply {
                gravity = Gravity.START or Gravity.BOTTOM
                val margin = (24 * resources.displayMetrics.density).toInt()
                setMargins(margin, 0, margin, (72 * resources.displayMetrics.density).toInt())
            }
        }
        
        // 背景进度条
        val progressBackground = View(this).apply {
            setBackgroundColor(Color.parseColor("#33000000"))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        progressContainer.addView(progressBackground)
        
        // 前景进度条
        val progressBarFg = View(this).apply {
            setBackgroundColor(Color.parseColor("#0A36FF"))
            // The foreground starts at width 0 and is widened by updateProgress.
            layoutParams = FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        progressContainer.addView(progressBarFg)
        
        // 进度条上的小圆点
        val progressDot = View(this).apply {
            setBackgroundResource(R.drawable.progress_dot)
            layoutParams = FrameLayout.LayoutParams(
                (8 * resources.displayMetrics.density).toInt(),
                (8 * resources.displayMetrics.density).toInt()
            ).apply {
                // A raw pixel offset, overwritten on the first progress update.
                leftMargin = -4
            }
        }
        progressContainer.addView(progressDot)
        
        rootLayout.addView(progressContainer)
        
        dialog.setContentView(rootLayout)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        
        // Locals captured by the nested functions and listeners below; setting mediaPlayer to null
        // turns updateProgress into a no-op.
        var mediaPlayer: MediaPlayer? = null
        val handler = Handler(Looper.getMainLooper())
        var updateRunnable: Runnable? = null
        
        // Maps position/duration onto the track width. For example, 15,000 ms of 60,000 ms on a
        // 1000px track gives a 250px bar and a dot margin of 246px. Nothing is updated while the
        // player is paused, the duration is unknown, or the track has not been laid out yet.
        fun updateProgress() {
            mediaPlayer?.also { player ->
                try {
                    if (player.isPlaying) {
                        val duration = player.duration.toFloat()
                        val currentPosition = player.currentPosition.toFloat()
                        if (duration > 0) {
                            val progress = currentPosition / duration
                            val width = progressContainer.width.toFloat()
                            if (width > 0) {
                                // 限制进度在有效范围内
                                val progressWidth = (progress * width).coerceIn(0f, width)
                                
                                // 确保进度条不会超出容器边界
                                val safeProgressWidth = progressWidth.coerceIn(0f, width)
                                
                                // 更新进度条宽度
                                val fgParams = progressBarFg.layoutParams as FrameLayout.LayoutParams
                                fgParams.width = progressWidth.toInt()
                                progressBarFg.layoutParams = fgParams
                                
                                // 更新小圆点位置，确保不会超出边界
                                val dotParams = progressDot.layoutParams as FrameLayout.LayoutParams
                                // The dot is shifted left by 4px so it is centred on the bar's
                                // end, and clamped at 0 so it never leaves the track at the start.
                                dotParams.leftMargin = (safeProgressWidth - 4).toInt().coerceAtLeast(0)
                                progressDot.layoutParams = dotParams
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VideoFormatConverterResult", "Error updating progress", e)
                }
            }
        }
        
        // Removes any earlier runnable first, so repeated calls never leave two 50 ms loops
        // running.
        fun startProgressUpdate() {
            updateRunnable?.let { handler.removeCallbacks(it) }
            updateRunnable = object : Runnable {
                override fun run() {
                    updateProgress()
                    // The runnable reposts itself, so the loop continues until stopProgressUpdate
                    // removes it.
                    handler.postDelayed(this, 50)
                }
            }
            handler.post(updateRunnable!!)
        }
        
        // Removes the pending post and drops the reference; calling it again afterwards does
        // nothing.
        fun stopProgressUpdate() {
            updateRunnable?.let {
                handler.removeCallbacks(it)
                updateRunnable = null
            }
        }
        
        // 设置TextureView的SurfaceTextureListener
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Playback can only start here, because the Surface wrapping the SurfaceTexture does
            // not exist before this callback.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.apply {
                        setDataSource(this@VideoFormatConverterResultActivity, convertedFilePath.toUri())
                        val videoSurface = Surface(surface)
                        try {
                            setSurface(videoSurface)
                        } finally {
                            videoSurface.release()
                        }
                        // Runs when prepareAsync finishes: it starts single-pass playback, swaps
                        // the loading views for the progress bar, and starts the update loop.
                        setOnPreparedListener {
                            it.isLooping = false
                            it.start()
                            progressBar.visibility = View.GONE
                            loadingIcon.visibility = View.GONE
                            progressContainer.visibility = View.VISIBLE
                            startProgressUpdate()
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call a completion listener.
                        setOnErrorListener { _, _, _ ->
                            progressBar.visibility = View.GONE
                            textureView.visibility = View.GONE
                            loadingIcon.visibility = View.VISIBLE
                            progressContainer.visibility = View.GONE
                            Toast.makeText(this@VideoFormatConverterResultActivity, "无法播放此视频", Toast.LENGTH_SHORT).show()
                            true
                        }
                        // 设置视频尺寸适配
                        setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                            // The scale is applied only when the player reports non-zero video
                            // dimensions; width and height are the surface size in pixels.
                            if (videoWidth > 0 && videoHeight > 0) {
                                val screenWidth = width
                                val screenHeight = height
                                val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
                                val screenRatio = screenWidth.toFloat() / screenHeight.toFloat()
                                
                                val scaleX: Float
                                val scaleY: Float
                                
                                // The comparison picks the axis that keeps scale 1 and scales the
                                // other by the ratio of the two aspect ratios.
                                if (videoRatio > screenRatio) {
                                    // 视频更宽，以屏幕宽度为准
                                    scaleX = 1.0f
                                    scaleY = screenRatio / videoRatio
                                } else {
                                    // 视频更高，以屏幕高度为准
                                    scaleX = videoRatio / screenRatio
                                    scaleY = 1.0f
                                }
                                
                                val matrix = Matrix()
                                // Scaling about the surface centre keeps the video centred while it is
                                // resized.
                                matrix.setScale(scaleX, scaleY, screenWidth / 2f, screenHeight / 2f)
                                textureView.setTransform(matrix)
                            }
                        }
                        // 开始加载
                        prepareAsync()
                    }
                } catch (e: Exception) {
                    progressBar.visibility = View.GONE
                    textureView.visibility = View.GONE
                    loadingIcon.visibility = View.VISIBLE
                    progressContainer.visibility = View.GONE
                    Log.e("VideoFormatConverterResult", "Failed to start video playback", e)
                    Toast.makeText(this@VideoFormatConverterResultActivity, "无法播放此视频", Toast.LENGTH_SHORT).show()
                }
            }
            
            // Repeats the aspect calculation for the new surface size, using the dimensions the
            // running player reports.
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                // 重新应用尺寸变换逻辑
                mediaPlayer?.let { player ->
                    val videoWidth = player.videoWidth
                    val videoHeight = player.videoHeight
                    if (videoWidth > 0 && videoHeight > 0) {
                        val screenWidth = width
                        val screenHeight = height
                        val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
                        val screenRatio = screenWidth.toFloat() / screenHeight.toFloat()
                        
                        val scaleX: Float
                        val scaleY: Float
                        
                        if (videoRatio > screenRatio) {
                            scaleX = 1.0f
                            scaleY = screenRatio / videoRatio
                        } else {
                            scaleX = videoRatio / screenRatio
                            scaleY = 1.0f
                        }
                        
                        val matrix = Matrix()
                        matrix.setScale(scaleX, scaleY, screenWidth / 2f, screenHeight / 2f)
                        textureView.setTransform(matrix)
                    }
                }
            }
            
            // Returning true tells TextureView it may release the SurfaceTexture itself; the
            // player is released and nulled first so the update loop stops touching it.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                mediaPlayer?.release()
                mediaPlayer = null
                stopProgressUpdate()
                return true
            }
            
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        
        // 添加返回键监听
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Acts on key release only and consumes it; dismiss then triggers the cleanup
                // listener.
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        
        // Stop can throw in some player states, so it is caught on its own and release still
        // runs; the reference is nulled whatever happens.
        dialog.setOnDismissListener { 
            try {
                runCatching { mediaPlayer?.stop() }
                mediaPlayer?.release()
            } catch (e: Exception) {
                Log.e("VideoFormatConverterResult", "Error releasing MediaPlayer", e)
            }
            mediaPlayer = null
            stopProgressUpdate()
        }
        // Showing the dialog attaches the TextureView, which leads to onSurfaceTextureAvailable
        // and starts playback.
        dialog.show()
    }

    /**
     * Edits only the base name; the extension is shown but locked. On OK, the new base and
     * extension are joined into convertedFileName and the labels are updated.
     */
    private fun promptRename() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_name)
        val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
        val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
        
        // 初始化输入框内容
        val (nameNum, ext) = splitFileName(convertedFileName)
        etName.setText(nameNum)
        etExt.setText(ext)
        
        // 确保后缀栏不可编辑
        etExt.isEnabled = false
        // Disabling focus and clicks as well as the field keeps the extension out of reach of the
        // keyboard and of tap selection.
        etExt.isFocusable = false
        etExt.isClickable = false
        
        // The custom buttons in the inflated layout replace the builder's own buttons, so each
        // handler dismisses the dialog itself.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        // 设置取消按钮
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // 设置确定按钮
        btnOk.setOnClickListener {
            val newName = etName.text.toString().trim()
            val newExt = etExt.text.toString().trim()
            
            // A blank or whitespace-only name shows the inline error and leaves the dialog open.
            // Otherwise a dot is inserted only when the extension lacks one, so "clip" with ".mp4"
            // gives "clip.mp4" and "clip" with "mp4" gives "clip.mp4".
            if (newName.isEmpty()) {
                tvError.text = "文件名不能为空"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            
            // 构建新的文件名
            convertedFileName = if (newExt.isNotEmpty() && !newExt.startsWith(".")) {
                "$newName.$newExt"
            } else {
                "$newName$newExt"
            }
            
            // 更新显示
            tvFileNameNum.text = newName
            // The extension label always gets a leading dot, matching how splitFileName returns
            // it.
            tvFileNameExt.text = if (newExt.startsWith(".")) newExt else ".$newExt"
            
            dialog.dismiss()
        }
        
        dialog.show()
    }
}
