/*
 * Removes the background from each selected image and writes each result as a PNG file to the
 * cache. The flow matches the flip screen: a history record is created or restored in onCreate,
 * startRemoveBackground runs the batch on the IO dispatcher, and updateHistoryProgress stores
 * completedCount after every image so a later start resumes there. For each image,
 * removeBackgroundSingle decodes a downscaled bitmap, picks a removal path and saves the result,
 * reporting stages through the Batch progress objects built with this activity. The selfie
 * segmenter is created lazily on first use and closed in onDestroy only if it was created.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 经典模式 - 图片去背景
 * Same screen as ClassicImageToPdfActivity (its layout too). Each image is decoded with its long
 * side at most 1024 px, cleared of its background and written as PNG to the cache; the results go
 * to ClassicImageRemoveBackgroundSaveActivity through showRemoveBackgroundResults.
 *
 * Progress levels: level1 = whole batch (0..100), level2 = stage of the current image
 * (10 decode, 30 analyse, 50 complex removal, 90 save), level3 = complex remover's own progress.
 */
class ClassicImageRemoveBackgroundActivity : AppCompatActivity() {

    private lateinit var rvSelected: RecyclerView
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    private val imageUris = mutableListOf<Uri>()
    /**
     * Set true when a batch starts; it blocks the start button, back navigation and the onDestroy
     * record cleanup.
     */
    @Volatile var isProcessing = false
    /**
     * Replaced by a copied record on every progress write.
     */
    var historyRecord: ClassicHistoryRecord? = null

    // Made on first use, closed in onDestroy.
    private val segmenterLazy = lazy {
        // SINGLE_IMAGE_MODE treats each image on its own. enableRawSizeMask asks for the mask at
        // the model's output size, so the mask can differ in size from the bitmap;
        // bilinearInterpolateMask resizes a mask of that kind.
        Segmentation.getClient(
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .enableRawSizeMask()
                .build()
        )
    }
    /**
     * Delegated through segmenterLazy so onDestroy can check isInitialized and avoid creating a
     * client just to close it.
     */
    private val segmenter by segmenterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_image_to_pdf)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_images)
        btnStart = findViewById(R.id.btn_start_convert)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )

        rvSelected.layoutManager = GridLayoutManager(this, 3)
        btnStart.text = "开始去背景"
        btnStart.setOnClickListener {
            // Taps are ignored while a batch runs or when there is nothing to process.
            if (imageUris.isNotEmpty() && !isProcessing) {
                startRemoveBackground()
            }
        }
        hideOverlay()
    }

    private fun initDataFromIntent() {
        val historyId = intent.getStringExtra("history_id")
        // A history id takes precedence over any image list in the same intent.
        if (!historyId.isNullOrEmpty()) {
            restoreFromHistory(historyId)
            return
        }

        val imagePaths = intent.getStringArrayExtra("image_uris")
        if (imagePaths == null || imagePaths.isEmpty()) {
            finish()
            return
        }

        imageUris.clear()
        imageUris.addAll(imagePaths.map { Uri.parse(it) })

        // 创建历史记录
        historyRecord = ClassicHistoryRecord(
            type = ClassicHistoryRecord.Type.IMAGE_REMOVE_BG,
            imageUris = imageUris.map { it.toString() },
            coverImageUri = imageUris.first().toString(),
            status = ClassicHistoryRecord.Status.IN_PROGRESS,
            completedCount = 0,
            totalCount = imageUris.size
        )
        // Stored before work starts with completedCount 0; onDestroy deletes it if start is never
        // pressed.
        ClassicHistoryManager.addRecord(this, historyRecord!!)
        bindSelectedImages()
    }

    private fun restoreFromHistory(historyId: String) {
        // An id with no stored record closes the screen.
        val record = ClassicHistoryManager.getHistory(this).firstOrNull { it.id == historyId } ?: run {
            finish()
            return
        }
        historyRecord = record
        imageUris.clear()
        imageUris.addAll(record.imageUris.map { Uri.parse(it) })
        bindSelectedImages()

        // A finished task can only be dismissed; other statuses let start resume from
        // completedCount.
        if (record.status == ClassicHistoryRecord.Status.COMPLETED) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该任务已完成，如需重新去背景，请选择新图片。")
                .setPositiveButton("确定") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    private fun bindSelectedImages() {
        rvSelected.adapter = ClassicSelectedImagesAdapter(imageUris)
    }

    private fun startRemoveBackground() {
        val images = imageUris.toList()
        val total = images.size
        // 从上次中断处继续
        val startIndex = historyRecord?.completedCount ?: 0
        // A record already at the total only shows a toast.
        if (startIndex >= total) {
            ToastUtils.showTextOnlyToast(this, "所有图片已处理完成，无需再次去背景")
            return
        }

        isProcessing = true
        overlay.visibility = View.VISIBLE
        // Overall progress starts where the last run stopped: with 3 of 8 images done, 3 * 100 / 8
        // = 37 %.
        updateProgress(startIndex * 100 / total, 0, 0)

        lifecycleScope.launch(Dispatchers.IO) {
            var currentProcessedCount = startIndex
            try {
                val results = mutableListOf<Map<String, Any>>()
                for (i in startIndex until total) {
                    // Integer percent of images finished before this one. For 8 images, i = 3
                    // gives 37 and the last image gives 87, so 100 is reported only after the
                    // loop.
                    val level1 = i * 100 / total
                    BatchLevel1ProgressUpdate(this@ClassicImageRemoveBackgroundActivity, level1).process()
                    // A failed image still counts as processed, as in the PDF screen.
                    removeBackgroundSingle(images[i], level1)?.let { results.add(it) }
                    currentProcessedCount++
                    updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.IN_PROGRESS)
                }
                BatchFinalLevel1ProgressUpdate(this@ClassicImageRemoveBackgroundActivity, 100).process()
                // The save screen closes at once on an empty list, so say so here instead.
                if (results.isEmpty()) {
                    // Resetting the count before the throw makes the catch record INTERRUPTED at
                    // startIndex, so a retry processes the same images again instead of treating
                    // them as done.
                    currentProcessedCount = startIndex
                    throw IllegalStateException("没有图片处理成功")
                }
                // showRemoveBackgroundResults marks the record COMPLETED.
                withContext(Dispatchers.Main) { showRemoveBackgroundResults(results) }
            } catch (e: Exception) {
                // Every failure marks the record INTERRUPTED, including the cancellation that
                // comes when the activity is destroyed.
                updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.INTERRUPTED)
                // Rethrowing keeps the coroutine cancelled and skips the error UI on a destroyed
                // activity.
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { showRemoveBackgroundError(e) }
            }
        }
    }

    /**
     * Removal choice, per image: a border that is one colour (90 % of its pixels within 30 of its
     * median colour) takes PureBackgroundRemoval; otherwise the selfie segmenter runs and its result
     * is kept when it marks a person (5 %..90 % of the pixels opaque); otherwise, or when the
     * segmenter fails, ComplexBackgroundRemoval.
     */
    private suspend fun removeBackgroundSingle(uri: Uri, level1: Int): Map<String, Any>? {
        return try {
            BatchLevel2ProgressUpdate(this, level1, 10).process()
            // An image that does not decode is skipped.
            val bitmap = decodeBitmap(uri) ?: return null
            BatchLevel2ProgressUpdate(this, level1, 30).process()
            // The border test runs first and needs no model, so images with plain backgrounds
            // never reach the segmenter.
            val result = if (hasPlainBackground(bitmap)) {
                PureBackgroundRemoval(bitmap).process()
            } else {
                // A failed segmentation gives null, and a mask outside the 5 %–90 % opaque range
                // is rejected; both fall through to the complex path, which is reported at stage
                // 50 and receives level1 and 50.
                segmentPortrait(bitmap)?.takeIf { opaqueShare(it) in 0.05f..0.9f } ?: run {
                    BatchLevel2ProgressUpdate(this, level1, 50).process()
                    ComplexBackgroundRemoval(bitmap, this, level1, 50).process()
                }
            }
            BatchLevel2ProgressUpdate(this, level1, 90).process()
            // Always PNG, so the transparency of the result is kept; quality 100 is ignored for
            // PNG.
            val name = "classic_remove_bg_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}.png"
            val file = File(cacheDir, name)
            FileOutputStream(file).use { result.compress(Bitmap.CompressFormat.PNG, 100, it) }
            mapOf("path" to file.absolutePath, "name" to name, "size" to file.length().toInt())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error skips the image, and the caller still counts it as processed.
            Log.e("ClassicRemoveBg", "去背景失败", e)
            null
        }
    }

    private fun decodeBitmap(uri: Uri): Bitmap? {
        // The first pass reads only the dimensions, so the sample size is known before any pixels
        // are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample until the long side fits 1024: for 4000 × 3000 the long side goes
        // 4000, 2000, 1000, so sample is 4 and the decode is about 1000 × 750. An image already
        // within 1024 keeps sample 1.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The stream is opened again because the bounds pass read the first one.
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun hasPlainBackground(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        // The top row, bottom row, left column and right column go into one array, so each corner
        // appears twice; a 4 × 3 bitmap gives 2*4 + 2*3 = 14 entries.
        val border = IntArray(2 * w + 2 * h)
        bitmap.getPixels(border, 0, w, 0, 0, w, 1)
        bitmap.getPixels(border, w, w, 0, h - 1, w, 1)
        // Width 1 with stride 1 packs each column contiguously after the two rows.
        bitmap.getPixels(border, 2 * w, 1, 0, 0, 1, h)
        bitmap.getPixels(border, 2 * w + h, 1, w - 1, 0, 1, h)
        // Channel c = 0, 1, 2 shifts by 16, 8 and 0, picking red, green and blue. Each channel's
        // median is the middle of its own sorted border values, so the median colour may match no
        // single pixel.
        val median = IntArray(3) { c ->
            border.map { (it shr (16 - 8 * c)) and 0xFF }.sorted()[border.size / 2]
        }
        // A pixel counts only when all three channels lie within 30 of the medians.
        val close = border.count { p ->
            (0 until 3).all { c -> abs(((p shr (16 - 8 * c)) and 0xFF) - median[c]) <= 30 }
        }
        // With 14 border entries the threshold is 12.6, so 13 matching entries are needed.
        return close >= border.size * 0.9
    }

    private fun opaqueShare(bitmap: Bitmap): Float {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The unsigned shift takes the alpha byte, and 128 or more counts as opaque. For example,
        // 30 000 opaque pixels out of 100 000 give 0.3, inside the accepted range.
        return pixels.count { (it ushr 24) >= 128 } / pixels.size.toFloat()
    }

    /** The portrait path: selfie segmentation, then MlKitSegmentationCallback; null when it fails. */
    private suspend fun segmentPortrait(bitmap: Bitmap): Bitmap? = try {
        // Suspends until MlKitSegmentationCallback or MlKitFailureListener, both holding cont,
        // resumes it. An exception resumed into it lands in the catch below, and cancellation is
        // rethrown.
        suspendCancellableCoroutine { cont ->
            val callback = MlKitSegmentationCallback(bitmap, this, cont)
            // Rotation 0 passes the bitmap as decoded, with no orientation change.
            segmenter.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(OnSuccessListenerAdapter { callback(it as SegmentationMask) })
                .addOnFailureListener(MlKitFailureListener(cont))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any segmentation error gives null, which sends the image to the complex path.
        null
    }

    /** Bilinear resize of a row-major srcW*srcH mask to dstW*dstH (pixel centres aligned). */
    fun bilinearInterpolateMask(mask: FloatArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int): FloatArray {
        val out = FloatArray(dstW * dstH)
        val sx = srcW.toFloat() / dstW
        val sy = srcH.toFloat() / dstH
        for (y in 0 until dstH) {
            // Pixel-centre mapping: for a 256-row mask scaled to 1024 rows, sy = 0.25, and y = 5
            // gives fy = 5.5 * 0.25 - 0.5 = 0.875, so y0 = 0, y1 = 1 and wy = 0.875; y = 0 gives
            // -0.375, clamped to 0.
            val fy = ((y + 0.5f) * sy - 0.5f).coerceIn(0f, (srcH - 1).toFloat())
            val y0 = fy.toInt()
            // On the last source row y1 equals y0, so edge samples repeat instead of reading past
            // the array; the same holds for x1.
            val y1 = min(y0 + 1, srcH - 1)
            val wy = fy - y0
            for (x in 0 until dstW) {
                val fx = ((x + 0.5f) * sx - 0.5f).coerceIn(0f, (srcW - 1).toFloat())
                val x0 = fx.toInt()
                val x1 = min(x0 + 1, srcW - 1)
                val wx = fx - x0
                // Two horizontal blends on rows y0 and y1, then one vertical blend between them.
                val top = mask[y0 * srcW + x0] * (1 - wx) + mask[y0 * srcW + x1] * wx
                val bottom = mask[y1 * srcW + x0] * (1 - wx) + mask[y1 * srcW + x1] * wx
                out[y * dstW + x] = top * (1 - wy) + bottom * wy
            }
        }
        return out
    }

    /** Confidence 0..1 to alpha 0..255 along a smoothstep from 0.2 to 0.8 (避免锯齿). */
    fun smoothTransition(value: Float): Int {
        // For example, 0.5 gives t = 0.5 and 0.5 * 255 = 127.5, which rounds to 128; values of 0.2
        // or less give 0, and 0.8 or more give 255.
        val t = ((value - 0.2f) / 0.6f).coerceIn(0f, 1f)
        return (t * t * (3 - 2 * t) * 255).roundToInt()
    }

    /** Safe from any thread: the text is set on the main thread. */
    fun updateProgress(level1Progress: Int, level2Progress: Int, level3Progress: Int) {
        runOnUiThread {
            // Zero level2 or level3 values hide those parts, so the 0, 0 call from
            // startRemoveBackground shows only the overall figure.
            overlayText.text = buildString {
                append("去背景中，请勿退出\n总进度 $level1Progress%")
                if (level2Progress > 0) append("  当前图片 $level2Progress%")
                if (level3Progress > 0) append("  细节 $level3Progress%")
            }
        }
    }

    fun hideOverlay() {
        // Only hides the overlay; the text stays as it was.
        overlay.visibility = View.GONE
    }

    private fun updateHistoryProgress(completedCount: Int, totalCount: Int, status: ClassicHistoryRecord.Status) {
        // Does nothing when there is no record.
        val record = historyRecord ?: return
        val updated = record.copy(completedCount = completedCount, totalCount = totalCount, status = status)
        historyRecord = updated
        ClassicHistoryManager.updateRecord(this, updated)
    }

    override fun onBackPressed() {
        // While a batch runs, back shows a notice instead of leaving, since destroying the
        // activity cancels the lifecycleScope job.
        if (isProcessing) {
            AlertDialog.Builder(this)
                .setMessage("当前正在去背景中，为避免出错，请稍候处理完成。")
                .setPositiveButton("知道了", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a client that was created is closed, so teardown never creates one.
        if (segmenterLazy.isInitialized()) segmenter.close()
        // 如果从未开始处理，删除进行中的记录
        historyRecord?.let { record ->
            if (!isProcessing && record.completedCount == 0 && record.status == ClassicHistoryRecord.Status.IN_PROGRESS) {
                /**
                 * Only a record created here and never started is deleted.
                 */
                ClassicHistoryManager.deleteRecord(this, record.id)
            }
        }
    }
}
