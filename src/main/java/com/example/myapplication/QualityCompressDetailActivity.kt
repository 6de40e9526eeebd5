/*
 * Lets the user tune compression settings for one or more images received as URI strings, then
 * compresses every image in the background and opens the result screen with the output paths and
 * byte sizes. Each image has a slot in several parallel lists indexed by position. The scalar
 * fields (selectedResolution, clarityValue, qualityValue, useWebpFormat) are the editable copy for
 * the image at `cur`. Navigating or pressing compress first saves that copy into slot `cur`, and
 * loadSettings copies the target slot back out. compressImageWithQuality turns the quality slider
 * and a base byte size into a target size, then searches encoder quality and scale to get close to
 * it.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every per-image list has one entry per URI, in intent order. Index i in any of them refers to
 * the same image as `uris[i]`.
 */
class QualityCompressDetailActivity : AppCompatActivity() {
    /**
     * Raw strings from the "image_uris" extra. The arrow listeners parse them again on every click
     * instead of keeping the parsed list.
     */
    private var imageUris: Array<String>? = null
    /**
     * Index of the image on screen, from 0 to n-1. It selects the slot that saveCurrentSettings
     * writes and that the display methods read.
     */
    private var cur = 0
    /**
     * Set once in onCreate. A value of 2 or more turns on batch mode: dots, arrows and a "next"
     * button.
     */
    private var n = 0
    
    // UI组件
    private lateinit var imageView: ImageView
    private lateinit var fileNameView: TextView
    private lateinit var fileSizeView: TextView
    private lateinit var seekBarClarity: SeekBar
    private lateinit var seekBarQuality: SeekBar
    private lateinit var resolutionOptionsLayout: LinearLayout
    private var btnCompress: Button? = null
    private var progressBar: ProgressBar? = null
    private lateinit var flFormatOriginal: FrameLayout
    private lateinit var flFormatWebp: FrameLayout
    private lateinit var tvFormatOriginalName: TextView
    private lateinit var tvFormatOriginalSize: TextView
    private lateinit var tvFormatWebpSize: TextView
    private lateinit var ivFormatOriginalCheck: ImageView
    private lateinit var ivFormatWebpCheck: ImageView
    
    // 格式选择状态：false=保持原格式，true=转成WEBP格式
    private var useWebpFormat = false
    
    // 分辨率选择
    private var selectedResolution = "original" // "original", "720", "1080", "1440"
    
    // 进度指示相关
    private var indicatorLayout: LinearLayout? = null
    /**
     * Holds one dot per image and is created only by setupBatchUI. With a single image it stays
     * null, so updateBatchUI reaches it with safe calls.
     */
    private var dotViews: Array<View>? = null
    /**
     * Both arrows exist only in batch mode. updateBatchUI hides the left one on the first image
     * and the right one on the last.
     */
    private var leftBtn: ImageView? = null
    private var rightBtn: ImageView? = null
    
    // 每张图片的参数
    private var clarityValue = 100
    /**
     * The seekbar listener writes this on every progress change. It reaches qualityValues only
     * through saveCurrentSettings.
     */
    private var qualityValue = 50
    /**
     * Each of these four lists is filled in onCreate with the same defaults as the scalar fields.
     * As a result, loading slot 0 at startup leaves the controls unchanged.
     */
    private val selectedResolutions = ArrayList<String>()
    private val clarityValues = ArrayList<Int>()
    private val qualityValues = ArrayList<Int>()
    private val useWebpFormats = ArrayList<Boolean>()
    
    // 图片文件信息（存储原始文件名称和大小）
    private val fileNames = ArrayList<String>()  // 原始文件名称
    /**
     * Size in bytes as found by initImageInfo. A value of 0 means every lookup failed. It is also
     * the compression base size unless a WEBP estimate is used.
     */
    private val fileSizes = ArrayList<Long>()
    /**
     * Each entry is "JPG", "PNG", "WEBP" or "UNKNOWN", taken from the decoder's MIME type.
     */
    private val originalFormats = ArrayList<String>()  // 原始格式
    /**
     * Entries are appended in URI order by the coroutine in calculateWebpSizes, so entry i may not
     * exist yet. Every reader checks the size and treats 0 as not available.
     */
    private val webpSizes = ArrayList<Long>()  // WEBP格式预计大小

    /**
     * The order of the calls matters. Views must be bound before use, and the batch views must
     * exist before updateUI resizes dots. initImageInfo must fill fileNames before
     * calculateWebpSizes and updateUI read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quality_compress_detail)

        // 设置状态栏颜色
        val isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        // Night mode is checked against AppCompatDelegate's default mode only.
        // MODE_NIGHT_FOLLOW_SYSTEM and any other value take the light branch.
        window.statusBarColor = if (isNightMode) {
            android.graphics.Color.parseColor("#181818") // 深色模式状态栏深色
        } else {
            android.graphics.Color.WHITE // 浅色模式状态栏白色
        }
        // In dark mode every system UI flag is cleared. In light mode the light-status-bar flag is
        // added so the icons draw dark on the white bar.
        window.decorView.systemUiVisibility = if (isNightMode) {
            0
        } else {
            window.decorView.systemUiVisibility or
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // A missing or empty extra ends the activity right away. The return stops onCreate before
        // any list or view is set up.
        imageUris = intent.getStringArrayExtra("image_uris")
        if (imageUris == null || imageUris!!.isEmpty()) {
            Toast.makeText(this, "未选择图片", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // Parsed once here and passed to every setup method. Index i of this list matches index i
        // of all the per-image lists.
        val uris = imageUris!!.map { Uri.parse(it) }
        n = uris.size
        
        // 初始化每张图片的参数
        for (i in 0 until n) {
            // One default slot per image: original resolution, clarity 100, quality 50, keep the
            // original format.
            selectedResolutions.add("original")
            clarityValues.add(100)
            qualityValues.add(50)
            useWebpFormats.add(false)
        }
        
        // Binds the lateinit views. Any setup call before this would throw
        // UninitializedPropertyAccessException.
        initViews()
        
        // 批量模式UI（超过1张时显示）
        if (n >= 2) {
            // Runs only in batch mode and before the first updateUI, which resizes the dots and
            // sets arrow visibility.
            setupBatchUI()
        }
        
        // Runs synchronously on the main thread. It can read whole streams when the size is
        // unknown.
        initImageInfo(uris)
        initFormatSelection()
        setupFormatSelection(uris)
        // Launches on lifecycleScope, so it runs at once up to its first withContext and then lets
        // onCreate continue. The estimates arrive later and refresh the display.
        calculateWebpSizes(uris)
        setupResolutionOptions()
        setupSeekBars()
        setupCompressButton(uris)
        
        // 更新UI显示第一张图片
        updateUI(0, uris)
        updateFormatDisplay()
    }

    /**
     * Looks up all fixed views by ID and gives the preview a rounded clip.
     */
    private fun initViews() {
        imageView = findViewById(R.id.iv_image)
        // 设置圆角12dp
        val radius = 12 * resources.displayMetrics.density
        // The outline is computed from the view's current width and height each time it is
        // requested, so the corners stay rounded after a resize. clipToOutline below is what
        // applies the clip.
        imageView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                view?.let {
                    outline?.setRoundRect(0, 0, it.width, it.height, radius)
                }
            }
        }
        imageView.clipToOutline = true
        
        fileNameView = findViewById(R.id.tv_file_name)
        fileSizeView = findViewById(R.id.tv_file_size)
        seekBarClarity = findViewById(R.id.seekbar_clarity)
        seekBarQuality = findViewById(R.id.seekbar_quality)
        resolutionOptionsLayout = findViewById(R.id.ll_resolution_options)
        btnCompress = findViewById(R.id.btn_compress)
        progressBar = findViewById(R.id.progress_compress)
        flFormatOriginal = findViewById(R.id.fl_format_original)
        flFormatWebp = findViewById(R.id.fl_format_webp)
        tvFormatOriginalName = findViewById(R.id.tv_format_original_name)
        tvFormatOriginalSize = findViewById(R.id.tv_format_original_size)
        tvFormatWebpSize = findViewById(R.id.tv_format_webp_size)
        ivFormatOriginalCheck = findViewById(R.id.iv_format_original_check)
        ivFormatWebpCheck = findViewById(R.id.iv_format_webp_check)
    }

    /**
     * For each URI, finds the format with a bounds-only decode and the name and size from the
     * provider. Two fallbacks follow for the size. Exactly one entry is appended to each of the
     * three lists per URI, even when every lookup fails, so indices stay aligned.
     */
    private fun initImageInfo(uris: List<Uri>) {
        for (uri in uris) {
            // 读取原始文件格式
            val format = try {
                val inputStream = contentResolver.openInputStream(uri)
                val options = BitmapFactory.Options()
                // Only the header is parsed, so outMimeType is filled without allocating pixel
                // memory.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()
                
                // Any other MIME type, or a failed decode, gives "UNKNOWN".
                // compressImageWithQuality then writes such images as PNG.
                when {
                    options.outMimeType == "image/jpeg" -> "JPG"
                    options.outMimeType == "image/png" -> "PNG"
                    options.outMimeType == "image/webp" -> "WEBP"
                    else -> "UNKNOWN"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                "UNKNOWN"
            }
            
            // 获取图片信息
            val cursor = contentResolver.query(uri, null, null, null, null)
            // A size of 0 stands for "not found yet" and triggers the fallbacks. A real 0-byte
            // file cannot be told apart from this.
            var size: Long = 0
            var originalName = ""
            // `use` closes the cursor. getColumnIndex returns -1 for a column the provider lacks,
            // which leaves the empty name or 0 size.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    originalName = if (nameIndex >= 0) it.getString(nameIndex) else ""
                    size = if (sizeIndex >= 0) it.getLong(sizeIndex) else 0
                }
            }
            
            // 如果无法获取大小，尝试从文件路径获取
            if (size == 0L) {
                // This only helps when uri.path names an existing file on disk, as with file:
                // URIs. Otherwise the size stays 0.
                try {
                    val file = uri.path?.let { java.io.File(it) }
                    if (file != null && file.exists() && file.isFile) {
                        size = file.length()
                        if (originalName.isEmpty()) {
                            originalName = file.name
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            // 如果还是无法获取大小，尝试从InputStream获取
            if (size == 0L) {
                // Last resort: reads the whole stream and counts the bytes.
                try {
                    val inputStream = contentResolver.openInputStream(uri)
                    inputStream?.use { stream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytes = 0L
                        // The assignment inside `also` stores each chunk count before the -1 test.
                        // For a 20,000-byte stream the reads return 8192, 8192 and 3616, then -1,
                        // for a total of 20,000.
                        while (stream.read(buffer).also { bytesRead = it } != -1) {
                            totalBytes += bytesRead
                        }
                        size = totalBytes
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            // 保存原始文件名称
            fileNames.add(originalName)
            // Sizes are stored even when still 0, and formatFileSize then shows "0B".
            fileSizes.add(size)
            originalFormats.add(format)
            
            android.util.Log.d("QualityCompress", "文件信息: 名称=$originalName, 大小=${size}bytes (${size/1024.0}KB), 格式=$format")
        }
    }
    
    /**
     * Both frames get the same GradientDrawable instance: a 12dp corner, a 2dp stroke in the
     * mode's color, and a transparent fill.
     */
    private fun initFormatSelection() {
        // 设置格式选择框的样式（未选中状态）
        val textColor = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.parseColor("#0A36FF")
        }
        
        // 创建未选中的背景（透明背景，彩色边框）
        val unselectedBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 12 * resources.displayMetrics.density
            setStroke((2 * resources.displayMetrics.density).toInt(), textColor)
            setColor(android.graphics.Color.TRANSPARENT)
        }
        
        flFormatOriginal.background = unselectedBg
        flFormatWebp.background = unselectedBg
    }
    
    /**
     * Decodes each image in full on IO and encodes it to WEBP at quality 80 on Default, keeping
     * only the byte count. Work between suspensions runs on the main thread, so list appends and
     * view updates happen there.
     */
    private fun calculateWebpSizes(uris: List<Uri>) {
        // 异步计算WEBP格式预计大小
        lifecycleScope.launch {
            try {
                for (i in uris.indices) {
                    val uri = uris[i]
                    
                    // 读取图片
                    val bitmap = withContext(Dispatchers.IO) {
                        val inputStream = contentResolver.openInputStream(uri)
                        val decoded = BitmapFactory.decodeStream(inputStream)
                        inputStream?.close()
                        decoded
                    }
                    
                    if (bitmap != null) {
                        // 压缩到WEBP格式，使用中等质量（80）来估算大小
                        val webpOutput = ByteArrayOutputStream()
                        // This estimate is the base size that compressImageWithQuality uses when
                        // the user picks WEBP.
                        withContext(Dispatchers.Default) { bitmap.compress(Bitmap.CompressFormat.WEBP, 80, webpOutput) }
                        val webpSize = webpOutput.size().toLong()
                        webpOutput.close()
                        
                        // Each loop pass appends exactly one entry, here or in the else branch. So
                        // entry i belongs to image i as long as no exception interrupts the loop.
                        webpSizes.add(webpSize)
                        
                        // 构造WEBP格式的文件名（将扩展名改为.webp）
                        val webpFileName = if (i < fileNames.size) {
                            val originalName = fileNames[i]
                            val nameWithoutExt = originalName.substringBeforeLast(".")
                            "${nameWithoutExt}.webp"
                        } else {
                            "converted.webp"
                        }
                        
                        // 如果是当前显示的图片，更新显示
                        if (i == cur) {
                            // If the user is already looking at this image, the "calculating"
                            // placeholder and the top size are refreshed now.
                            updateFormatDisplay()
                            updateTopDisplay(cur)
                        }
                        
                        android.util.Log.d("QualityCompress", "WEBP预计大小: ${webpSize}bytes (${webpSize/1024.0}KB), 文件名=${webpFileName}")
                    } else {
                        // A failed decode stores 0, which keeps later entries aligned. Readers
                        // treat it the same as not yet computed.
                        webpSizes.add(0L)
                    }
                }
            } catch (e: Exception) {
                // Pads the list to one entry per URI. For example, if image 2 of 5 throws after 2
                // entries were added, three zeros are appended.
                e.printStackTrace()
                // 如果计算失败，为每张图片设置默认值0
                for (i in uris.indices) {
                    if (i >= webpSizes.size) {
                        webpSizes.add(0L)
                    }
                }
            }
        }
    }
    
    /**
     * Changes only the working flag and the visible state. The choice reaches useWebpFormats when
     * the user navigates or presses compress.
     */
    private fun setupFormatSelection(uris: List<Uri>) {
        // 默认选中保持原格式
        useWebpFormat = false
        updateFormatSelectionUI()
        
        // 点击保持原格式
        flFormatOriginal.setOnClickListener {
            useWebpFormat = false
            updateFormatSelectionUI()
            updateTopDisplay(cur)
        }
        
        // 点击转成WEBP格式
        flFormatWebp.setOnClickListener {
            useWebpFormat = true
            updateFormatSelectionUI()
            updateTopDisplay(cur)
        }
    }

    /**
     * Exactly one of the two check icons is visible at a time, using the dark or light drawable to
     * match the night mode.
     */
    private fun updateFormatSelectionUI() {
        // 更新选中状态的UI
        val checkDrawable = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            resources.getDrawable(R.drawable.ic_check_circle_dark, theme)
        } else {
            resources.getDrawable(R.drawable.ic_check_circle, theme)
        }
        
        if (useWebpFormat) {
            // 选中WEBP格式
            ivFormatOriginalCheck.visibility = View.GONE
            ivFormatWebpCheck.visibility = View.VISIBLE
            ivFormatWebpCheck.setImageDrawable(checkDrawable)
        } else {
            // 选中保持原格式
            ivFormatOriginalCheck.visibility = View.VISIBLE
            ivFormatWebpCheck.visibility = View.GONE
            ivFormatOriginalCheck.setImageDrawable(checkDrawable)
        }
    }
    
    /**
     * Shows the original format and size for `cur`. The WEBP size stays a placeholder until its
     * entry exists and is greater than 0, so an image that failed to decode keeps the placeholder.
     */
    private fun updateFormatDisplay() {
        // 显示原格式信息
        if (cur < originalFormats.size) {
            tvFormatOriginalName.text = originalFormats[cur]
            tvFormatOriginalSize.text = formatFileSize(fileSizes[cur])
            
            // 显示WEBP预计大小（如果已计算）
            if (cur < webpSizes.size && webpSizes[cur] > 0) {
                tvFormatWebpSize.text = formatFileSize(webpSizes[cur])
            } else {
                tvFormatWebpSize.text = "计算中..."
            }
        }
    }
    
    /**
     * Uses binary units with one decimal: 500 gives "500B", 1536 gives "1.5KB", 3,145,728 gives
     * "3.0MB". String.format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> {
                val kb = size / 1024.0
                String.format("%.1f", kb) + "KB"
            }
            else -> {
                val mb = size / (1024.0 * 1024.0)
                String.format("%.1f", mb) + "MB"
            }
        }
    }
    
    /**
     * Shows the file name and size for the chosen output format. With WEBP, "IMG_001.jpg" becomes
     * "IMG_001.webp". A name without a dot keeps its whole text, so "photo" becomes "photo.webp".
     */
    private fun updateTopDisplay(idx: Int) {
        // 顶部显示当前选中格式的估算大小
        if (idx < fileNames.size) {
            // 根据选择的格式显示不同的文件名
            var fileName = fileNames[idx]
            if (useWebpFormat) {
                // 显示WEBP格式：将原文件名的扩展名改为.webp
                fileName = fileName.substringBeforeLast(".") + ".webp"
            }
            
            // 文件名最多12个字符，超出部分缩略显示：前5+...+后5
            var displayFileName = fileName
            // Names longer than 12 characters keep their first 5 and last 5 characters. For
            // example, "holiday_picture_final.png" becomes "holid...l.png".
            if (fileName.length > 12) {
                val prefix = fileName.substring(0, 5)
                val suffix = fileName.substring(fileName.length - 5)
                displayFileName = "$prefix...$suffix"
            }
            
            fileNameView.text = displayFileName
            
            // 显示大小：如果选择WEBP格式且已计算预计大小，显示预计大小；否则显示原大小
            if (useWebpFormat && idx < webpSizes.size && webpSizes[idx] > 0) {
                fileSizeView.text = formatFileSize(webpSizes[idx])
            } else {
                fileSizeView.text = formatFileSize(fileSizes[idx])
            }
        }
    }

    /**
     * Builds the four resolution buttons at runtime. The value keys must match the strings tested
     * in compressImageWithQuality and the list order in updateResolutionButtons.
     */
    private fun setupResolutionOptions() {
        val options = listOf(
            "original" to getString(R.string.resolution_keep_original),
            "720" to getString(R.string.resolution_720),
            "1080" to getString(R.string.resolution_1080),
            "1440" to getString(R.string.resolution_1440)
        )
        
        // 清空现有选项
        resolutionOptionsLayout.removeAllViews()
        
        options.forEachIndexed { index, (value, label) ->
            val button = Button(this).apply {
                text = label
                textSize = 14f
                // A width of 0 with weight 1 gives the four buttons equal shares of the row. The
                // 8-unit margins are raw pixels.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    setMargins(8, 0, 8, 0)
                }
                isSelected = (index == 0) // 默认选中"保持原图质"
                updateButtonStyle(this, index == 0)
            }
            
            // Sets only the working resolution, saved into the slot later. Only the buttons whose
            // selected state actually changes are restyled.
            button.setOnClickListener {
                selectedResolution = value
                // 更新所有按钮的选中状态
                for (i in 0 until resolutionOptionsLayout.childCount) {
                    val btn = resolutionOptionsLayout.getChildAt(i) as? Button
                    val wasSelected = btn?.isSelected ?: false
                    btn?.isSelected = (i == index)
                    if (wasSelected != (i == index)) {
                        updateButtonStyle(btn, i == index)
                    }
                }
            }
            
            resolutionOptionsLayout.addView(button)
        }
    }

    /**
     * Accepts null so callers can pass the result of an `as?` cast. Chooses one of four
     * backgrounds and a matching text color from the selection and night mode.
     */
    private fun updateButtonStyle(button: Button?, selected: Boolean) {
        button?.apply {
            val isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            if (selected) {
                if (isNightMode) {
                    // 深色模式：选中时文字为黑色
                    background = resources.getDrawable(R.drawable.bg_resolution_button_selected_dark, theme)
                    setTextColor(android.graphics.Color.BLACK)
                } else {
                    // 浅色模式：选中时文字为白色
                    background = resources.getDrawable(R.drawable.bg_resolution_button_selected, theme)
                    setTextColor(android.graphics.Color.WHITE)
                }
            } else {
                if (isNightMode) {
                    // 深色模式：未选中时文字为白色
                    background = resources.getDrawable(R.drawable.bg_resolution_button_unselected_dark, theme)
                    setTextColor(android.graphics.Color.WHITE)
                } else {
                    // 浅色模式：未选中时文字为黑色
                    background = resources.getDrawable(R.drawable.bg_resolution_button_unselected_light, theme)
                    setTextColor(android.graphics.Color.BLACK)
                }
            }
        }
    }

    /**
     * The listeners also fire for programmatic changes, such as those from loadSettings. This
     * keeps the working fields equal to what the bars show.
     */
    private fun setupSeekBars() {
        seekBarClarity.progress = clarityValue
        seekBarClarity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                clarityValue = progress
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        seekBarQuality.progress = qualityValue
        seekBarQuality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                qualityValue = progress
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * In batch mode the button first steps through the images. Only on the last one, or with a
     * single image, does it use up one chance per image and start compression.
     */
    private fun setupCompressButton(uris: List<Uri>) {
        btnCompress?.setOnClickListener {
            // Saves first so the slot being left, or the last image's slot, holds the current
            // controls. compressImageWithQuality reads only the slots.
            saveCurrentSettings()
            
            // 如果不是最后一张，跳到下一张
            if (n >= 2 && cur < n - 1) {
                // With 3 images, the first two clicks move to indices 1 and 2, and the third click
                // compresses.
                updateUI(cur + 1, uris)
                return@setOnClickListener
            }
            
            // 开始压缩
            val requiredCount = uris.size
            
            // 直接消耗次数，不显示广告弹窗
            if (!ChanceManager.consumeChance(this, "quality_compress", requiredCount)) {
                // If consumeChance returns false, the dialog is shown and nothing is compressed.
                showNoChanceDialog(this)
                return@setOnClickListener
            }
            Toast.makeText(this, getString(R.string.used_chance_count, requiredCount), Toast.LENGTH_SHORT).show()
            startCompression(uris)
        }
    }
    
    // ========== 批量模式UI设置 ==========
    
    private fun setupBatchUI() {
        // Adds the dot indicator and the arrow buttons in code. Both attach to the image border
        // frame from the layout.
        val root = findViewById<ConstraintLayout>(R.id.root_layout)
        val borderLayout = findViewById<FrameLayout>(R.id.fl_image_border)
        
        // 创建指示点
        indicatorLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }
        
        // Dot 0 starts large, 24px, and the others are 12px. These are raw pixels. updateBatchUI
        // applies the same sizes as `cur` changes.
        dotViews = Array(n) { index ->
            View(this).apply {
                val size = if (index == 0) 24 else 12
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(8, 0, 8, 0)
                }
                setBackgroundResource(if (index == 0) R.drawable.dot_indicator_bg_big else R.drawable.dot_indicator_bg)
                indicatorLayout!!.addView(this)
            }
        }
        
        // 添加指示器到图片边框上方
        indicatorLayout!!.id = View.generateViewId()
        // Constrained above the border frame and centred on it. This depends on the frame having
        // an ID in the layout.
        val indicatorParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomToTop = borderLayout.id
            startToStart = borderLayout.id
            endToEnd = borderLayout.id
            bottomMargin = 16
        }
        root.addView(indicatorLayout, indicatorParams)
        
        // 创建左右箭头
        leftBtn = ImageView(this).apply {
            // Both arrows are 48px squares pinned to the left and right edges of the frame,
            // centred vertically.
            setImageResource(R.drawable.ic_triangle_left)
            layoutParams = FrameLayout.LayoutParams(48, 48).apply {
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
            }
            // Hidden at first because the first image has nothing to its left.
            visibility = View.INVISIBLE
        }
        borderLayout.addView(leftBtn)
        
        rightBtn = ImageView(this).apply {
            setImageResource(R.drawable.ic_triangle_right)
            layoutParams = FrameLayout.LayoutParams(48, 48).apply {
                gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            }
            // Always visible here, since this method runs only when n is 2 or more.
            visibility = if (n > 1) View.VISIBLE else View.INVISIBLE
        }
        borderLayout.addView(rightBtn)
        
        // 箭头点击事件（导航到指定图片）
        leftBtn!!.setOnClickListener {
            // The guard makes a click at the first image do nothing. The current slot is saved
            // before updateUI switches images.
            if (cur > 0) {
                saveCurrentSettings()
                updateUI(cur - 1, imageUris!!.map { Uri.parse(it) })
            }
        }
        rightBtn!!.setOnClickListener {
            if (cur < n - 1) {
                saveCurrentSettings()
                updateUI(cur + 1, imageUris!!.map { Uri.parse(it) })
            }
        }
    }
    
    /**
     * Maps selectedResolution back to a button index, so the list order must match
     * setupResolutionOptions. An unrecognised value gives -1 and leaves every button unselected.
     */
    private fun updateResolutionButtons() {
        val options = listOf("original", "720", "1080", "1440")
        val selectedIndex = options.indexOf(selectedResolution)
        for (i in 0 until resolutionOptionsLayout.childCount) {
            val btn = resolutionOptionsLayout.getChildAt(i) as? Button
            val isSelected = (i == selectedIndex)
            btn?.isSelected = isSelected
            updateButtonStyle(btn, isSelected)
        }
    }
    
    /**
     * Copies the working fields into slot `cur`. This must run before `cur` changes, or the edits
     * are lost.
     */
    private fun saveCurrentSettings() {
        if (cur < n) {
            selectedResolutions[cur] = selectedResolution
            clarityValues[cur] = clarityValue
            qualityValues[cur] = qualityValue
            useWebpFormats[cur] = useWebpFormat
        }
    }
    
    /**
     * The reverse of saveCurrentSettings. Setting the bars' progress fires their listeners, which
     * write back the same values.
     */
    private fun loadSettings(idx: Int) {
        if (idx < n) {
            selectedResolution = selectedResolutions[idx]
            clarityValue = clarityValues[idx]
            qualityValue = qualityValues[idx]
            useWebpFormat = useWebpFormats[idx]
            
            // 更新UI
            seekBarClarity.progress = clarityValue
            seekBarQuality.progress = qualityValue
            updateFormatSelectionUI()
            updateResolutionButtons()
        }
    }

    /**
     * Switches the screen to image idx: saves the old slot if the index changes, loads the new
     * one, and refreshes the preview, dots, name, sizes and button text. At startup both cur and
     * idx are 0, so nothing is saved and the defaults are loaded.
     */
    private fun updateUI(idx: Int, uris: List<Uri>) {
        // 保存当前图片的参数
        if (cur < n && cur != idx) {
            saveCurrentSettings()
        }
        
        // Must be set before loadSettings and updateBatchUI, which both read `cur`.
        cur = idx
        loadSettings(idx)
        
        // 批量模式下更新指示器
        if (n >= 2) {
            updateBatchUI()
        }
        
        // 更新图片边框背景颜色（左右底部四角）
        val isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        // The same color is applied to the border frame and the image background, so unfilled
        // letterbox areas match.
        val borderColor = if (isNightMode) {
            android.graphics.Color.parseColor("#181818") // 深色模式区块黑色
        } else {
            android.graphics.Color.parseColor("#F5F5F5") // 浅色模式区块为 F5F5F5
        }
        // The safe call allows for the border frame being absent from the layout.
        findViewById<FrameLayout>(R.id.fl_image_border)?.setBackgroundColor(borderColor)
        imageView.setBackgroundColor(borderColor)
        
        // 加载图片
        Glide.with(imageView)
            .load(uris[cur])
            .into(imageView)
        
        // 更新文件名
        // 文件名最多12个字符，超出部分缩略显示：前5+...+后5
        var displayName = fileNames[cur]
        // Uses the same 5 + "..." + 5 shortening as updateTopDisplay, which runs below and sets
        // this view again with the WEBP extension applied.
        if (displayName.length > 12) {
            val prefix = displayName.substring(0, 5)
            val suffix = displayName.substring(displayName.length - 5)
            displayName = "$prefix...$suffix"
        }
        fileNameView.text = displayName
        
        // 更新格式显示
        updateFormatDisplay()
        updateTopDisplay(cur)
        
        // 更新按钮文字（批量模式：非最后一张显示"下一步"，最后一张显示"开始压缩"）
        btnCompress?.text = if (n >= 2 && cur < n - 1) {
            // In batch mode every image but the last shows "next step". The last one, or a single
            // image, shows "start compress".
            getString(R.string.next_step)
        } else {
            getString(R.string.start_compress)
        }
    }
    
    // ========== 批量模式UI更新 ==========
    
    private fun updateBatchUI() {
        // With a single image there are no dots or arrows to update.
        if (n < 2) return
        
        // 更新指示器
        dotViews?.forEachIndexed { index, view ->
            val params = view.layoutParams as LinearLayout.LayoutParams
            // Resizes the dots so only the current one is large. Assigning layoutParams again
            // triggers a new layout with the new size.
            if (index == cur) {
                params.width = 24
                params.height = 24
                view.setBackgroundResource(R.drawable.dot_indicator_bg_big)
            } else {
                params.width = 12
                params.height = 12
                view.setBackgroundResource(R.drawable.dot_indicator_bg)
            }
            view.layoutParams = params
        }
        
        // 更新箭头可见性（在指定位置隐藏）
        leftBtn?.visibility = if (cur == 0) View.INVISIBLE else View.VISIBLE
        // Hides the arrow at each end of the list, so the first image has no left arrow and the
        // last has no right arrow.
        rightBtn?.visibility = if (cur == n - 1) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Builds a two-button dialog that calls onOk only when the positive button is pressed. Cancel
     * simply dismisses it.
     */
    private fun showAdConfirmDialog(onOk: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.watch_ad))
            .setMessage(getString(R.string.watch_ad_message))
            .setPositiveButton(getString(R.string.ok)) { _, _ -> onOk() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Compresses the images one after another. An image that returns null is dropped, so the three
     * arrays sent to the result screen stay parallel but can be shorter than the URI list. If any
     * image succeeds, the activity opens the result screen and finishes. If none succeed, or an
     * exception occurs, the compress button is shown again.
     */
    private fun startCompression(uris: List<Uri>) {
        btnCompress?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            try {
                val results = ArrayList<Map<String, Any>>()
                
                for (i in uris.indices) {
                    // Each call runs on Default and is awaited before the next starts, so
                    // per-image results keep their order.
                    val result = withContext(Dispatchers.Default) { compressImageWithQuality(uris[i], i) }
                    if (result != null) {
                        results.add(result)
                        // Called on the main thread right after each successful image, with the
                        // cache path of its output.
                        addCompressionRecord(this@QualityCompressDetailActivity, uris[i], result["path"] as String)
                    }
                }
                
                progressBar?.visibility = View.GONE
                
                if (results.isNotEmpty()) {
                    val paths = results.map { it["path"] as String }.toTypedArray()
                    val intent = Intent(this@QualityCompressDetailActivity, QualityCompressResultActivity::class.java)
                    intent.putExtra("compressed_paths", paths)
                    // The "original" size is the base size: the WEBP estimate when WEBP was chosen
                    // and available, otherwise the stored file size.
                    intent.putExtra("original_sizes", results.map { it["original_size"] as Long }.toLongArray())
                    intent.putExtra("compressed_sizes", results.map { it["compressed_size"] as Long }.toLongArray())
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@QualityCompressDetailActivity, "压缩失败", Toast.LENGTH_SHORT).show()
                    btnCompress?.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressBar?.visibility = View.GONE
                Toast.makeText(this@QualityCompressDetailActivity, "压缩失败: ${e.message}", Toast.LENGTH_SHORT).show()
                btnCompress?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Decodes the image, optionally downsizes it, then turns the quality setting into a target
     * byte count and searches encoder quality, and sometimes scale, to get near it. Returns a map
     * with path, name, original_size and compressed_size, or null when decoding fails or anything
     * throws.
     */
    private fun compressImageWithQuality(uri: Uri, imageIndex: Int): Map<String, Any>? {
        return try {
            // 获取当前图片的参数
            val resolution = if (imageIndex < selectedResolutions.size) selectedResolutions[imageIndex] else "original"
            val clarity = if (imageIndex < clarityValues.size) clarityValues[imageIndex] else 100
            val quality = if (imageIndex < qualityValues.size) qualityValues[imageIndex] else 50
            val useWebp = if (imageIndex < useWebpFormats.size) useWebpFormats[imageIndex] else false
            
            // 读取原始文件格式和大小
            val inputStream = contentResolver.openInputStream(uri)
            // The format is detected again with a bounds-only decode, the same way as in
            // initImageInfo.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()
            
            val originalFormat = when {
                options.outMimeType == "image/jpeg" -> "JPG"
                options.outMimeType == "image/png" -> "PNG"
                options.outMimeType == "image/webp" -> "WEBP"
                else -> "UNKNOWN"
            }
            
            // 读取图片
            val inputStream2 = contentResolver.openInputStream(uri)
            // A second stream is opened because the first was consumed by the bounds pass. A null
            // decode ends the method with null.
            var bitmap = BitmapFactory.decodeStream(inputStream2)
            inputStream2?.close()
            
            if (bitmap == null) return null
            
            // 获取压缩基础大小
            // 如果选择WEBP格式且已计算预计大小，使用预计大小作为基准；否则使用原始大小
            val baseSize = if (useWebp && imageIndex < webpSizes.size && webpSizes[imageIndex] > 0) {
                // For example, with WEBP chosen, a 2,000,000-byte JPG and a 600,000-byte estimate,
                // the base is 600,000. Without a usable estimate it is fileSizes[imageIndex],
                // which can be 0.
                webpSizes[imageIndex]
            } else {
                fileSizes[imageIndex]
            }
            
            android.util.Log.d("QualityCompress", "压缩开始[图片$imageIndex]: 基准大小=${baseSize}bytes (${baseSize/1024.0}KB), 格式=$originalFormat, 使用WEBP=$useWebp, 分辨率=$resolution, 清晰度=$clarity, 质量=$quality")
            
            // 1. 根据分辨率调整尺寸（如果不是"保持原图质"）
            val originalBitmap: Bitmap = bitmap
            if (resolution != "original") {
                // Targets bound the long and short sides; the image is scaled down to fit within
                // them, keeping aspect ratio, and never enlarged. A 3000x4000 photo at "1080"
                // becomes 1080x1440.
                val (longSide, shortSide) = when (resolution) {
                    "720" -> 1280 to 720
                    "1080" -> 1920 to 1080
                    "1440" -> 2560 to 1440
                    else -> maxOf(bitmap.width, bitmap.height) to minOf(bitmap.width, bitmap.height)
                }
                // For example, 1000x800 at "720": 1280/1000 = 1.28 and 720/800 = 0.9, so fit is
                // 0.9 and the output is 900x720. The 1.0 term stops any upscaling.
                val fit = minOf(1.0, longSide.toDouble() / maxOf(bitmap.width, bitmap.height), shortSide.toDouble() / minOf(bitmap.width, bitmap.height))
                // coerceAtLeast(1) keeps a very thin image from scaling to a zero-pixel side,
                // which createScaledBitmap would reject.
                val width = (bitmap.width * fit).toInt().coerceAtLeast(1)
                val height = (bitmap.height * fit).toInt().coerceAtLeast(1)
                
                // 缩放到目标分辨率（原图在最后统一回收）
                if (width != bitmap.width || height != bitmap.height) {
                    // The scaled copy becomes the working bitmap. The decoded full-size image
                    // stays reachable through originalBitmap so it can be released at the end.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                    if (bitmap != originalBitmap) bitmap.recycle()
                    bitmap = scaledBitmap
                }
            }
            
            // 2. 根据清晰度调整（清晰度决定可用的最高质量）
            val targetQuality = if (clarity < 100) {
                // 清晰度值映射到目标质量
                val clarityQuality = (clarity / 100.0 * 90 + 10).toInt().coerceIn(10, 100)
                // Clarity maps linearly onto quality 10 to 100: 0 gives 10, 50 gives 55, 99 gives
                // 99, and 100 skips the mapping. This is the ceiling for every quality search
                // below.
                clarityQuality
            } else {
                100
            }
            
            // 3. 根据质量参数调整压缩（质量值越小，压缩越激烈）
            // 大小参考基准大小的50%，通过质量参数进行进一步调整
            val referenceSize = baseSize / 2  // 基准大小的50%
            // This is a piecewise-linear target. With a base of 1,000,000 the reference is
            // 500,000. Quality 75 gives 750,000. Quality 25 gives 15,360 + 484,640 × 0.5 =
            // 257,680. Quality 0 gives 15,360. When the reference is below 15KB, the lower segment
            // runs downward.
            val adjustedTargetSize = when {
                quality == 100 -> baseSize  // 最好质量：保持基准大小
                quality == 0 -> 15 * 1024L  // 最低质量：15KB
                quality == 50 -> referenceSize  // 默认质量：基准的50%
                quality > 50 -> {
                    // 质量50-100：从基准的50%到基准大小
                    val factor = (quality - 50) / 50.0
                    referenceSize + (referenceSize * factor).toLong()
                }
                else -> {
                    // 质量0-50：从15KB到基准的50%
                    val minSize = 15 * 1024L
                    val factor = quality / 50.0
                    minSize + ((referenceSize - minSize) * factor).toLong()
                }
            }
            
            // Choosing WEBP overrides the source format. Otherwise the source format is kept, and
            // UNKNOWN becomes PNG.
            val compressFormat = when {
                useWebp -> Bitmap.CompressFormat.WEBP  // 如果用户选择转成WEBP格式
                originalFormat == "JPG" -> Bitmap.CompressFormat.JPEG
                originalFormat == "PNG" -> Bitmap.CompressFormat.PNG
                originalFormat == "WEBP" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.PNG
            }
            
            // The file extension follows the encoder actually used.
            val formatName = when (compressFormat) {
                Bitmap.CompressFormat.JPEG -> "jpg"
                Bitmap.CompressFormat.PNG -> "png"
                Bitmap.CompressFormat.WEBP -> "webp"
                else -> "png"
            }
            
            // Filled in by whichever branch below runs. The final write dereferences it.
            var compressedBytes: ByteArray? = null
            // Declared here so the full-range sweep inside the retry loop can compare against it.
            var closestDiff = Long.MAX_VALUE
            // Starts as the possibly resized bitmap. The PNG loop can replace it with a smaller
            // scaled copy, and the lossy search then scales from it.
            var bestBitmap: Bitmap = bitmap
            
            // 对于 PNG 格式，通过缩放分辨率接近目标大小
            if (compressFormat == Bitmap.CompressFormat.PNG && adjustedTargetSize < baseSize) {
                // Android's PNG encoder ignores the quality argument, so size is reduced only by
                // shrinking. Each pass scales the working bitmap by another 0.9 and stops once the
                // output is within 110% of the target. Encodes run from scale 1.0 down to 0.9^11 ≈
                // 0.31, at most 12 of them.
                var currentBitmap = bitmap
                var bestBytes: ByteArray? = null
                var bestDiff = Long.MAX_VALUE
                var scale = 1.0
                
                while (scale >= 0.3) {
                    val outputStream = ByteArrayOutputStream()
                    currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    val bytes = outputStream.toByteArray()
                    val diff = kotlin.math.abs(bytes.size - adjustedTargetSize)
                    
                    if (diff < bestDiff) {
                        bestDiff = diff
                        bestBytes = bytes
                        bestBitmap = currentBitmap
                    }
                    
                    if (bytes.size <= adjustedTargetSize * 1.1) {
                        break
                    }
                    
                    // 渐进式缩小
                    scale *= 0.9
                    // Each size is a fraction of `bitmap` itself, not of the last scaled copy, so
                    // every step reflects the true cumulative scale.
                    val newWidth = (bitmap.width * scale).toInt().coerceAtLeast(32)
                    val newHeight = (bitmap.height * scale).toInt().coerceAtLeast(32)
                    
                    if (newWidth < 32 || newHeight < 32) break
                    
                    if (currentBitmap != bitmap) currentBitmap.recycle()
                    currentBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                }
                
                // The closest PNG found is written directly and returned, skipping the generic
                // lossy search and the final write below.
                if (bestBytes != null) {
                    android.util.Log.d("QualityCompress", "PNG格式通过缩放分辨率: 大小=${bestBytes.size}bytes (${String.format("%.1f", bestBytes.size/1024.0)}KB), 目标=${adjustedTargetSize}bytes (${String.format("%.1f", adjustedTargetSize/1024.0)}KB), 差异=${bestDiff}bytes")
                    if (currentBitmap != bitmap && currentBitmap != bestBitmap) currentBitmap.recycle()
                    if (bitmap != originalBitmap) bitmap.recycle()
                    originalBitmap.recycle()
                    
                    // Files go to cacheDir, named with the current time in milliseconds and the
                    // chosen extension.
                    val file = File(cacheDir, "quality_compress_${System.currentTimeMillis()}.$formatName")
                    FileOutputStream(file).use { it.write(bestBytes) }
                    
                    return mapOf(
                        "path" to file.absolutePath,
                        "name" to file.name,
                        "original_size" to baseSize,
                        "compressed_size" to file.length()
                    )
                }
            }
            
            if (adjustedTargetSize < baseSize) {
                // 目标大小小于基准，通过调整质量和缩放来达到目标大小
                val isUserZero = quality == 0
                // Runs up to 10 rounds. Each round does a coarse search of quality in steps of 5
                // and a fine ±10 search. It stops when close enough. Otherwise it either sweeps
                // every quality and stops, or shrinks the bitmap by 0.9 and tries again.
                var scaleFactor = 1.0
                var currentBitmap = bestBitmap
                // Caps the shrink-and-retry cycle. The smallest scale searched is 0.9^9 ≈ 0.39 of
                // bestBitmap.
                var attempts = 10
                
                while (attempts > 0) {
                    attempts--
                    
                    // 第一步：以步长5尝试不同的质量参数（范围10到清晰度上限）
                    val maxQuality = targetQuality.coerceAtLeast(10)
                    var bestQuality = 10
                    var bestDiff = Long.MAX_VALUE
                    for (q in 10..maxQuality step 5) {
                        val baos = ByteArrayOutputStream()
                        currentBitmap.compress(compressFormat, q, baos)
                        val diff = Math.abs(baos.toByteArray().size - adjustedTargetSize)
                        
                        if (diff < bestDiff) {
                            bestDiff = diff
                            bestQuality = q
                        }
                    }
                    
                    // 在最佳质量附近精细搜索
                    val minQualityRange = (bestQuality - 10).coerceAtLeast(10)
                    val maxQualityRange = (bestQuality + 10).coerceAtMost(maxQuality)
                    var fineQuality = 10
                    var fineDiff = Long.MAX_VALUE
                    compressedBytes = null
                    
                    for (q in minQualityRange..maxQualityRange) {
                        val baos = ByteArrayOutputStream()
                        currentBitmap.compress(compressFormat, q, baos)
                        val bytes = baos.toByteArray()
                        val diff = Math.abs(bytes.size - adjustedTargetSize)
                        
                        if (diff < fineDiff) {
                            fineDiff = diff
                            fineQuality = q
                            compressedBytes = bytes
                        }
                    }
                    
                    if (compressedBytes == null) {
                        val baos = ByteArrayOutputStream()
                        currentBitmap.compress(compressFormat, bestQuality, baos)
                        compressedBytes = baos.toByteArray()
                    } else {
                        bestQuality = fineQuality
                        bestDiff = fineDiff
                    }
                    
                    val compressedSize = compressedBytes?.size ?: 0
                    val compressedSizeKB = if (compressedBytes != null) String.format("%.1f", compressedBytes.size / 1024.0) else "0"
                    val targetSizeDouble = adjustedTargetSize.toDouble()
                    android.util.Log.d("QualityCompress", "找到合适质量: quality=$bestQuality, 大小=${compressedSize}bytes (${compressedSizeKB}KB), 目标=${adjustedTargetSize}bytes (${String.format("%.1f", targetSizeDouble / 1024.0)}KB), 差异=${bestDiff}bytes, 清晰度上限=$maxQuality")
                    
                    // 已经接近目标，结束
                    if (compressedBytes != null && (bestDiff <= (targetSizeDouble * 0.1).toLong() || compressedBytes.size.toLong() <= (targetSizeDouble * 1.1).toLong())) {
                        // For a target of 100,000, the search stops when the difference is at most
                        // 10,000 or the output is at most 110,000 bytes. That includes any result
                        // smaller than the target.
                        break
                    }
                    
                    // 结果仍明显大于目标时需要缩放
                    val tooLarge = (compressedBytes?.size?.toLong() ?: Long.MAX_VALUE) > (1.2 * targetSizeDouble).toLong() &&
                            (bestQuality == 10 || bestDiff > (targetSizeDouble * 0.2).toLong())
                    
                    // For a target of 100,000, an output of 115,000 is not too large, so a full
                    // sweep picks the closest quality and the loop stops. An output of 130,000
                    // moves on to shrinking. When the user chose quality 0, shrinking is always
                    // tried.
                    if (!isUserZero && !tooLarge) {
                        // 无法达到目标大小，逐一尝试质量，使用最接近目标的结果
                        val maxQualityLimit = targetQuality.coerceAtLeast(10)
                        var closestQuality = 10
                        compressedBytes = null
                        // Tries every integer quality up to the ceiling. closestDiff persists
                        // across rounds, so it keeps the best result ever seen.
                        for (q in 10..maxQualityLimit) {
                            val baos = ByteArrayOutputStream()
                            currentBitmap.compress(compressFormat, q, baos)
                            val bytes = baos.toByteArray()
                            val diff = Math.abs(bytes.size - adjustedTargetSize)
                            if (diff < closestDiff) {
                                closestQuality = q
                                compressedBytes = bytes
                                closestDiff = diff
                            }
                        }
                        android.util.Log.d("QualityCompress", "无法达到目标大小，使用最接近质量: quality=$closestQuality, 大小=${compressedBytes?.size}bytes, 目标=${adjustedTargetSize}bytes, 清晰度上限=$maxQualityLimit")
                        if (currentBitmap != bestBitmap && currentBitmap != originalBitmap) currentBitmap.recycle()
                        break
                    }
                    
                    // 第二步：逐步缩小图片以降低大小
                    scaleFactor *= 0.9
                    // The factor compounds (0.9, 0.81, …) and always applies to bestBitmap, so
                    // each new copy comes from the same source instead of from an already shrunk
                    // copy.
                    val newWidth = (bestBitmap.width * scaleFactor).toInt()
                    val newHeight = (bestBitmap.height * scaleFactor).toInt()
                    
                    // If another shrink would take either side below 100 pixels, the current size
                    // is encoded at quality 10 instead, and the loop stops.
                    if (newWidth >= 100 && newHeight >= 100) {
                        if (currentBitmap != bestBitmap && currentBitmap != originalBitmap) currentBitmap.recycle()
                        currentBitmap = Bitmap.createScaledBitmap(bestBitmap, newWidth, newHeight, true)
                        continue
                    }
                    
                    // 尺寸过小，使用最低质量
                    val baos = ByteArrayOutputStream()
                    currentBitmap.compress(compressFormat, 10, baos)
                    compressedBytes = baos.toByteArray()
                    if (currentBitmap != bestBitmap && currentBitmap != originalBitmap) currentBitmap.recycle()
                    break
                }
                
                // Releases the last scaled copy unless it is one of the bitmaps released at the
                // end of the method.
                if (currentBitmap != bestBitmap && currentBitmap != originalBitmap) {
                    currentBitmap.recycle()
                }
            } else {
                // 目标大小大于等于基准：原格式直接使用原始文件
                if (!useWebp && originalFormat != "UNKNOWN") {
                    // This runs when the target is at least the base size, for example at quality
                    // 100. A known source format without WEBP is copied byte for byte instead of
                    // being re-encoded.
                    val inputStream3 = contentResolver.openInputStream(uri)
                    val originalBytes = inputStream3?.readBytes()
                    inputStream3?.close()
                    if (originalBytes != null) {
                        if (bestBitmap != originalBitmap && bestBitmap != bitmap) bestBitmap.recycle()
                        if (bitmap != originalBitmap && bitmap != bestBitmap) bitmap.recycle()
                        originalBitmap.recycle()
                        
                        val file = File(cacheDir, "quality_compress_${System.currentTimeMillis()}.$formatName")
                        FileOutputStream(file).use { it.write(originalBytes) }
                        
                        return mapOf(
                            "path" to file.absolutePath,
                            "name" to file.name,
                            "original_size" to baseSize,
                            "compressed_size" to file.length()
                        )
                    }
                }
                
                // 先尝试质量100，看大小是否接近基准大小
                val qualityBaos = ByteArrayOutputStream()
                // Reached for WEBP output, or for an UNKNOWN source being written as PNG. Quality
                // 100 is tried first, and kept if it reaches 80% of the base size.
                bestBitmap.compress(compressFormat, 100, qualityBaos)
                var searchBytes = qualityBaos.toByteArray()
                android.util.Log.d("QualityCompress", "质量100: 基准大小=${baseSize}bytes, 压缩后大小=${searchBytes.size}bytes, 格式=$compressFormat")
                
                if (searchBytes.size >= 0.8 * baseSize.toDouble()) {
                    // 质量100的大小已经是基准大小的80%以上，直接使用
                    android.util.Log.d("QualityCompress", "使用质量100，大小=${searchBytes.size}bytes")
                } else {
                    // A binary search on quality for the output size closest to the base, assuming
                    // size grows with quality. For example, with a base of 200,000 and quality 100
                    // giving 150,000 (under the 160,000 needed), the search starts at 55.
                    var bestDiff = Math.abs(searchBytes.size - baseSize)
                    var bestQuality = 100
                    
                    // 在包含基准大小的范围内搜索（从10到100）
                    var minQ = 10
                    var maxQ = 100
                    
                    // 二分查找到基准大小附近的质量范围
                    while (minQ <= maxQ) {
                        // The first probe is quality 55. Later probes halve the remaining range,
                        // reaching 78 or 32 next.
                        val midQ = (minQ + maxQ) / 2
                        val testBaos = ByteArrayOutputStream()
                        bestBitmap.compress(compressFormat, midQ, testBaos)
                        val testBytes = testBaos.toByteArray()
                        
                        val diff = Math.abs(testBytes.size - baseSize)
                        if (diff < bestDiff) {
                            bestDiff = diff
                            bestQuality = midQ
                            searchBytes = testBytes
                        }
                        
                        // An output smaller than the base moves the search to higher qualities;
                        // otherwise it moves lower.
                        if (testBytes.size < baseSize) {
                            minQ = midQ + 1
                        } else {
                            maxQ = midQ - 1
                        }
                    }
                    
                    // 精细搜索最接近基准大小的质量值
                    val searchStart = (bestQuality - 5).coerceAtLeast(10)
                    // Checks the ±5 neighbours that the binary search may have skipped. A best of
                    // 78 tries 73..83, except 78 itself.
                    val searchEnd = (bestQuality + 5).coerceAtMost(100)
                    var finalQuality = bestQuality
                    
                    for (q in searchStart..searchEnd) {
                        if (q != bestQuality) {
                            val testBaos = ByteArrayOutputStream()
                            bestBitmap.compress(compressFormat, q, testBaos)
                            val testBytes = testBaos.toByteArray()
                            
                            val diff = Math.abs(testBytes.size - baseSize)
                            if (diff < bestDiff) {
                                bestDiff = diff
                                searchBytes = testBytes
                                finalQuality = q
                            }
                        }
                    }
                    
                    android.util.Log.d("QualityCompress", "使用质量$finalQuality，大小=${searchBytes.size}bytes，最接近基准${baseSize}bytes")
                }
                // Holds the quality-100 output, or the closest match found by the two searches.
                compressedBytes = searchBytes
            }
            
            // 保存到文件
            val file = File(cacheDir, "quality_compress_${System.currentTimeMillis()}.$formatName")
            // Written to cacheDir under a timestamped name. The returned compressed_size is read
            // back from the file length.
            FileOutputStream(file).use { it.write(compressedBytes!!) }
            
            // The intermediate bitmaps are released unless they point to the same object as
            // another. originalBitmap, the full decode, is always released last.
            if (bestBitmap != originalBitmap && bestBitmap != bitmap) bestBitmap.recycle()
            if (bitmap != originalBitmap && bitmap != bestBitmap) bitmap.recycle()
            originalBitmap.recycle()
            
            // startCompression reads "path", "original_size" and "compressed_size" from this map
            // by key and casts each value.
            mapOf(
                "path" to file.absolutePath,
                "name" to file.name,
                "original_size" to baseSize,
                "compressed_size" to file.length()
            )
        } catch (e: Exception) {
            // Any failure, including I/O, decoding or out-of-memory reported as an exception,
            // gives null, and startCompression then skips the image.
            e.printStackTrace()
            null
        }
    }
}
