/*
 * Lets the user review a set of image URIs passed in the launching intent, choose a target
 * resolution and two slider values, then re-encodes every image on a background coroutine and
 * hands the resulting cache files to ClassicQualityCompressSaveActivity. URI strings from the
 * intent fill imageUris, which a three-column grid shows. The parameter dialog writes
 * selectedResolution, clarityValue and qualityValue, and compressSingleImage reads them for each
 * image. Start is refused until the dialog has been confirmed once, and isCompressing together
 * with the overlay blocks a second run and the back button until the job ends.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicQualityCompressActivity : AppCompatActivity() {
    private lateinit var rvSelected: RecyclerView
    private lateinit var btnAdjustParams: Button
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView
    /**
     * Set when a run starts and cleared only by the main-thread success or failure handler; the
     * start button and onBackPressed both check it.
     */
    @Volatile
    private var isCompressing = false
    /**
     * Filled once from the intent; its order is the processing order and so the order of the
     * indexed result extras.
     */
    private val imageUris = mutableListOf<Uri>()
    /**
     * Becomes true only through the dialog's Confirm button and is never reset, so one
     * confirmation unlocks every later run.
     */
    private var paramsAdjusted = false
    /**
     * Holds "original", "720", "1080" or "1440"; compressSingleImage keeps the source dimensions
     * for any value other than the three presets.
     */
    private var selectedResolution: String = "original"
    /**
     * Raw slider value that compressSingleImage maps to the highest encoder quality it will try.
     */
    private var clarityValue = 100
    /**
     * Raw slider value that compressSingleImage turns into a byte target as a percentage of the
     * image's re-encoded size.
     */
    private var qualityValue = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_quality_compress)
        // Views must be bound before setupUI touches the lateinit fields, and the intent is read
        // last because it may finish the activity.
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_images)
        btnAdjustParams = findViewById(R.id.btn_adjust_params)
        btnStart = findViewById(R.id.btn_start_compress)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        // 主题适配
        val isDarkMode = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) View.SYSTEM_UI_FLAG_VISIBLE else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 根布局背景适配
        findViewById<View>(R.id.root_layout).setBackgroundColor(if (isDarkMode) Color.parseColor("#181818") else Color.WHITE)

        // RecyclerView配置（3列网格）
        rvSelected.layoutManager = GridLayoutManager(this, 3)

        // 调整参数按钮
        btnAdjustParams.setOnClickListener { showParamsDialog() }

        // 开始压缩按钮
        btnStart.setOnClickListener {
            // Start is refused with a dialog until Confirm has been pressed in the parameter
            // dialog at least once.
            if (!paramsAdjusted) {
                AlertDialog.Builder(this)
                    .setMessage("请先调整参数")
                    .setPositiveButton("确定", null)
                    .show()
                return@setOnClickListener
            }
            // An empty list or a run already in progress makes the click do nothing.
            if (imageUris.isNotEmpty() && !isCompressing) {
                startCompressWithBatches()
            }
        }

        // 初始隐藏遮罩
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val uris = intent.getStringArrayExtra("image_uris")
        // A missing or empty array leaves nothing to compress, so the screen closes at once.
        if (uris.isNullOrEmpty()) {
            finish()
            return
        }

        imageUris.clear()
        // Uri.parse does not check the strings; one that cannot be opened later fails inside
        // compressSingleImage and that image is skipped.
        imageUris.addAll(uris.map { Uri.parse(it) })
        bindSelectedImages()
    }

    private fun bindSelectedImages() {
        rvSelected.adapter = ClassicSelectedImagesAdapter(imageUris)
    }

    private fun showParamsDialog() {
        // A fresh dialog view is inflated on each open, so the controls are seeded from the
        // current field values.
        val view = layoutInflater.inflate(R.layout.dialog_quality_compress_params, null)
        val btnOriginal = view.findViewById<Button>(R.id.btn_resolution_original)
        val btn720 = view.findViewById<Button>(R.id.btn_resolution_720)
        val btn1080 = view.findViewById<Button>(R.id.btn_resolution_1080)
        val btn1440 = view.findViewById<Button>(R.id.btn_resolution_1440)
        val seekbarClarity = view.findViewById<SeekBar>(R.id.seekbar_clarity)
        val seekbarQuality = view.findViewById<SeekBar>(R.id.seekbar_quality)
        val tvClarityValue = view.findViewById<TextView>(R.id.tv_clarity_value)
        val tvQualityValue = view.findViewById<TextView>(R.id.tv_quality_value)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val primaryTextColor = if (isDarkMode) Color.WHITE else Color.BLACK

        // 1. 设置默认值
        seekbarClarity.progress = clarityValue
        seekbarQuality.progress = qualityValue
        tvClarityValue.text = clarityValue.toString()
        tvQualityValue.text = qualityValue.toString()

        // 2. 分辨率按钮动态适配
        fun updateResolutionButtons() {
            // Built per call, each button gets a new drawable; the 12dp corner radius and 2dp
            // stroke are converted to pixels with the screen density.
            val density = resources.displayMetrics.density
            val btns = listOf(
                Pair(btnOriginal, "original"),
                Pair(btn720, "720"),
                Pair(btn1080, "1080"),
                Pair(btn1440, "1440")
            )
            btns.forEach { (btn, value) ->
                val isSelected = selectedResolution == value
                val bgDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12 * density
                    if (isSelected) {
                        if (isDarkMode) {
                            setColor(Color.WHITE)
                            setStroke((2 * density).toInt(), Color.WHITE)
                        } else {
                            setColor(Color.parseColor("#0A36FF"))
                            setStroke((2 * density).toInt(), Color.parseColor("#0A36FF"))
                        }
                    } else {
                        if (isDarkMode) {
                            setColor(Color.parseColor("#2A2A2A"))
                            setStroke((2 * density).toInt(), Color.WHITE)
                        } else {
                            setColor(Color.parseColor("#F0F0F0"))
                            setStroke((2 * density).toInt(), Color.parseColor("#0A36FF"))
                        }
                    }
                }
                // Safe calls let a layout without one of these ids skip that button instead of
                // throwing.
                btn?.background = bgDrawable
                btn?.setTextColor(if (isSelected) {
                    if (isDarkMode) Color.BLACK else Color.WHITE
                } else {
                    if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
                })
            }
        }
        updateResolutionButtons()

        // 3. 事件绑定
        btnOriginal?.setOnClickListener { selectedResolution = "original"; updateResolutionButtons() }
        btn720?.setOnClickListener { selectedResolution = "720"; updateResolutionButtons() }
        btn1080?.setOnClickListener { selectedResolution = "1080"; updateResolutionButtons() }
        btn1440?.setOnClickListener { selectedResolution = "1440"; updateResolutionButtons() }
        seekbarClarity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Slider moves are written to the fields live, so Cancel closes the dialog without
            // restoring the earlier values.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { clarityValue = progress; tvClarityValue.text = progress.toString() }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        seekbarQuality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { qualityValue = progress; tvQualityValue.text = progress.toString() }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 4. 动态适配弹窗主题色
        val dialogBgColor = if (isDarkMode) Color.parseColor("#2A2A2A") else Color.WHITE
        view.setBackgroundColor(dialogBgColor)

        // 批量更新所有TextView颜色
        val allTextViews = listOf(
            android.R.id.text1,
            R.id.tv_clarity_value,
            R.id.tv_quality_value
        ).map { view.findViewById<TextView>(it) }
        allTextViews.forEach { it?.setTextColor(primaryTextColor) }

        // 递归查找所有TextView（不含Button）
        fun findAllTextViews(view: View, allViews: MutableList<TextView>) {
            when (view) {
                is TextView -> if (view !is Button) allViews.add(view)
                is ViewGroup -> for (i in 0 until view.childCount) findAllTextViews(view.getChildAt(i), allViews)
            }
        }
        val allDialogTextViews = mutableListOf<TextView>()
        val resolutionButtonIds = listOf(
            R.id.btn_resolution_original,
            R.id.btn_resolution_720,
            R.id.btn_resolution_1080,
            R.id.btn_resolution_1440
        )
        findAllTextViews(view, allDialogTextViews)
        allDialogTextViews.forEach {
            // Every plain text in the dialog gets the theme text colour except the two slider
            // readouts.
            if (it.id != R.id.tv_clarity_value && it.id != R.id.tv_quality_value) {
                it.setTextColor(primaryTextColor)
            }
        }

        // 创建Dialog
        val paramsDialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()

        // 设置90%屏幕宽度
        paramsDialog.window?.let { window ->
            val displayMetrics = resources.displayMetrics
            // The dialog is given 90% of the screen width, for example 972px on a 1080px-wide
            // display, and wraps its height.
            val width = (displayMetrics.widthPixels * 0.9).toInt()
            val height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.setLayout(width, height)
        }

        // 取消按钮样式
        btnCancel.setTextColor(Color.parseColor("#0A36FF"))

        // 确认按钮样式
        btnConfirm.setTextColor(Color.WHITE)

        // 初始化按钮状态
        updateResolutionButtons()

        // 确认按钮：标记参数已调整
        btnCancel.setOnClickListener { paramsDialog.dismiss() }
        btnConfirm.setOnClickListener {
            // Confirm only sets the unlock flag, because the chosen values were already stored
            // while editing.
            paramsAdjusted = true
            paramsDialog.dismiss()
        }
        paramsDialog.show()
    }

    private fun startCompressWithBatches() {
        // The flag and overlay are set on the main thread before the coroutine starts, so a quick
        // second tap is already rejected.
        isCompressing = true
        showOverlay(true)

        val runtime = Runtime.getRuntime()
        // The heap limit in megabytes picks the size, for example 512 MB gives 20 and anything
        // under 256 MB gives 10.
        val maxMemory = runtime.maxMemory() / (1024 * 1024)
        val batchSize = when {
            maxMemory >= 1024 -> 25
            maxMemory >= 512 -> 20
            maxMemory >= 256 -> 15
            else -> 10
        }.coerceAtMost(25)

        // lifecycleScope ties the job to the activity, and Dispatchers.IO keeps decoding and file
        // writes off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val allCompressedResults = mutableListOf<Map<String, Any>>()
            try {
                // The size is cut to 80% with a floor of 5, so 20 becomes 16 and 10 becomes 8;
                // batches run one after another, one image at a time.
                val dynamicBatchSize = (batchSize * 0.8).toInt().coerceAtLeast(5)
                val batches = imageUris.chunked(dynamicBatchSize)
                for (batch in batches) {
                    batch.forEach { uri ->
                        val result = compressSingleImage(uri)
                        // Failed images return null and are dropped, so five inputs with one
                        // failure produce a count of 4.
                        if (result != null) {
                            allCompressedResults.add(result)
                        }
                    }
                }
                // Starting the next activity and updating views must happen on the main thread.
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicQualityCompressActivity, ClassicQualityCompressSaveActivity::class.java)
                    // Each result becomes three extras suffixed with its index from 0 to count
                    // minus 1, with the total stored under "count".
                    allCompressedResults.forEachIndexed { index, map ->
                        intent.putExtra("compressed_path_$index", map["compressed_path"] as String)
                        intent.putExtra("compressed_name_$index", map["compressed_name"] as String)
                        intent.putExtra("compressed_size_$index", map["compressed_size"] as Int)
                    }
                    intent.putExtra("count", allCompressedResults.size)
                    startActivity(intent)
                    showOverlay(false)
                    isCompressing = false
                }
            } catch (e: Exception) {
                // Any exception during the batch loop or while building the intent restores the UI
                // and shows a toast; nothing is passed on.
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isCompressing = false
                    ToastUtils.showTextOnlyToast(this@ClassicQualityCompressActivity, "压缩失败，请重试")
                }
            }
        }
    }

    /**
     * Decodes one image, optionally downscales it, encodes it at stepped qualities to get close to
     * a byte target, and writes the closest result to the cache directory.
     */
    private fun compressSingleImage(uri: Uri): Map<String, Any>? {
        try {
            val originalStream = contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options()
            // The bounds pass reads only the header to get outMimeType without allocating pixels;
            // it consumes the stream, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(originalStream, null, options)
            originalStream?.close()
            // A null or unlisted MIME type falls back to JPEG, which sets both the encoder format
            // and the file extension.
            val format = when (options.outMimeType) {
                "image/webp" -> "WEBP"
                "image/png" -> "PNG"
                else -> "JPG"
            }
            val bitmapStream = contentResolver.openInputStream(uri)
            val originalBitmap = BitmapFactory.decodeStream(bitmapStream)
            bitmapStream?.close()
            // A stream that cannot be decoded gives null, and the image is skipped.
            if (originalBitmap == null) return null
            val originalCompressBitmapFormat = when (format) {
                "PNG" -> Bitmap.CompressFormat.PNG
                "WEBP" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }
            val originBytesStream = ByteArrayOutputStream()
            originalBitmap.compress(originalCompressBitmapFormat, 100, originBytesStream)
            // The baseline is the size of a quality-100 re-encode in the detected format, not the
            // length of the source file.
            val originalSize = originBytesStream.toByteArray().size
            // Each preset bounds the long and short sides, keeping the aspect ratio and never
            // enlarging. "original" or any other value keeps the source dimensions.
            val (targetWidth, targetHeight) = when (selectedResolution) {
                "720" -> fitWithin(originalBitmap.width, originalBitmap.height, 1280, 720)
                "1080" -> fitWithin(originalBitmap.width, originalBitmap.height, 1920, 1080)
                "1440" -> fitWithin(originalBitmap.width, originalBitmap.height, 2560, 1440)
                else -> Pair(originalBitmap.width, originalBitmap.height)
            }
            // Reusing the original bitmap when the size is unchanged avoids a copy, and the
            // reference check at cleanup depends on this.
            val scaledBitmap = if (targetWidth == originalBitmap.width && targetHeight == originalBitmap.height) {
                originalBitmap
            } else {
                Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true)
            }
            // Clarity maps linearly onto 10 to 100, for example 50 gives 10 + 0.5 × 90 = 55 and 0
            // gives 10.
            val mappedQuality = if (clarityValue == 100) {
                100
            } else {
                val normalized = clarityValue / 100.0
                (10 + normalized * 90).toInt().coerceIn(10, 100)
            }
            // With a 400,000-byte baseline, a quality of 50 targets 200,000 bytes; a quality of 0
            // targets 20 KiB or the baseline if that is smaller, and other values never go below
            // 20 KiB.
            val targetSize = if (qualityValue == 100) {
                originalSize.toLong()
            } else if (qualityValue == 0) {
                (20 * 1024L).coerceAtMost(originalSize.toLong())
            } else {
                val ratio = qualityValue / 100.0
                val size = (originalSize * ratio).toLong()
                size.coerceAtLeast((20 * 1024).toLong())
            }
            // 从低质量逐步提高，选取最接近目标大小的结果
            var tempBytesStream: ByteArrayOutputStream?
            var bestStream: ByteArrayOutputStream? = null
            var bestQuality = mappedQuality
            var minSizeDiff = Long.MAX_VALUE
            val step = 5
            // Qualities rise by 5 from 10, so a ceiling of 55 tries 10, 15 … 55; because the
            // ceiling is at least 10, the loop always runs at least once.
            for (quality in 10..mappedQuality.coerceAtMost(100) step step) {
                tempBytesStream = ByteArrayOutputStream()
                scaledBitmap.compress(originalCompressBitmapFormat, quality, tempBytesStream)
                val currentSize = tempBytesStream.size().toLong()
                val sizeDiff = kotlin.math.abs(currentSize - targetSize)
                // The strict comparison keeps the lower quality when two encodes are equally
                // close.
                if (sizeDiff < minSizeDiff) {
                    minSizeDiff = sizeDiff
                    bestStream = tempBytesStream
                    bestQuality = quality
                }
                // The search stops once a result is at or under target and within 10% of it, for
                // example 185,000 bytes against a 200,000 target.
                if (currentSize <= targetSize && sizeDiff < targetSize * 0.1) {
                    break
                }
            }
            if (bestStream == null) {
                bestStream = ByteArrayOutputStream()
                scaledBitmap.compress(originalCompressBitmapFormat, mappedQuality, bestStream)
            }
            val compressBytes = bestStream.toByteArray()
            val fileExt = when (format) {
                "PNG" -> ".png"
                "WEBP" -> ".webp"
                else -> ".jpg"
            }
            // The millisecond timestamp plus a random number up to 9999 keeps names from clashing
            // when several files are written in quick succession.
            val fileName = "classic_quality_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}${fileExt}"
            val tempFile = File(cacheDir, fileName)
            FileOutputStream(tempFile).use { it.write(compressBytes) }
            // The scaled copy is recycled only if it is a separate bitmap, so the original is
            // never recycled twice.
            if (scaledBitmap != originalBitmap) scaledBitmap.recycle()
            originalBitmap.recycle()
            // These three keys are the ones the batch loop reads and casts when it builds the
            // intent.
            return mapOf(
                "compressed_path" to tempFile.absolutePath,
                "compressed_name" to fileName,
                "compressed_size" to compressBytes.size
            )
        } catch (e: Exception) {
            Log.e("ClassicQualityCompress", "压缩失败", e)
            return null
        } catch (e: OutOfMemoryError) {
            Log.e("ClassicQualityCompress", "压缩失败", e)
            return null
        }
    }

    private fun fitWithin(width: Int, height: Int, longSide: Int, shortSide: Int): Pair<Int, Int> {
        // The scale is the smallest of 1 and the two side ratios, for example 4000×3000 into
        // 1920/1080 gives min(1, 0.48, 0.36) = 0.36 and 1440×1080, while 800×600 stays unchanged.
        val scale = minOf(1.0, longSide.toDouble() / maxOf(width, height), shortSide.toDouble() / minOf(width, height))
        return Pair((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
    }

    fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        // The message is set only when showing; hiding just removes the overlay.
        if (show) overlayText.text = "压缩中，请勿退出\n压缩时间可能会较长，请耐心等待…"
    }

    override fun onBackPressed() {
        // During a run, back shows a notice instead of leaving, so the coroutine is not cancelled
        // by the activity being destroyed.
        if (isCompressing) {
            val compressDialog = AlertDialog.Builder(this)
                .setMessage("当前正在压缩中，为避免出错，请稍候压缩完成。")
                .setPositiveButton("知道了", null)
                .create()
            compressDialog.show()
        } else {
            super.onBackPressed()
        }
    }
}
