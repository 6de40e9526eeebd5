/*
 * Mirrors each selected image left to right into the app cache and hands the written files to the
 * save screen. onCreate binds the shared image-to-PDF layout, then either starts a new history
 * record from the "image_uris" extra or reloads one by "history_id". Pressing start runs
 * startFlipWithBatches on the IO dispatcher. It calls flipSingleImage for each image and writes
 * progress through updateHistoryProgress after each one, so the record's completedCount is the
 * index a later run resumes from. isFlipping is set before the work begins and cleared on the main
 * thread when it ends; it gates the start button, back navigation and the record cleanup in
 * onDestroy.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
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
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 经典模式 - 图片水平翻转
 * Same screen as ClassicImageToPdfActivity (its layout too); each image is mirrored into the
 * cache and the results go to ClassicImageFlipSaveActivity.
 */
class ClassicImageFlipActivity : AppCompatActivity() {

    private lateinit var rvSelected: RecyclerView
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    /**
     * Filled from either the intent or a history record; the adapter is given this same list.
     */
    private val imageUris = mutableListOf<Uri>()
    /**
     * True from the moment a batch is launched until its success or failure handler runs on the
     * main thread.
     */
    @Volatile private var isFlipping = false
    /**
     * Replaced with a copy on every progress write, so it holds the latest counts passed to
     * ClassicHistoryManager.
     */
    private var historyRecord: ClassicHistoryRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_image_to_pdf)
        // bindViews must run before setupUI and initDataFromIntent, which both use the lateinit
        // views.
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
        btnStart.text = "开始翻转"
        btnStart.setOnClickListener {
            // Taps are ignored while a batch runs or when there is nothing to process.
            if (imageUris.isNotEmpty() && !isFlipping) {
                startFlipWithBatches()
            }
        }
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val historyId = intent.getStringExtra("history_id")
        // A history id takes precedence over any image list in the same intent.
        if (!historyId.isNullOrEmpty()) {
            restoreFromHistory(historyId)
            return
        }

        val imagePaths = intent.getStringArrayExtra("image_uris")
        // Without images there is nothing to show, so the screen closes.
        if (imagePaths == null || imagePaths.isEmpty()) {
            finish()
            return
        }

        imageUris.clear()
        imageUris.addAll(imagePaths.map { Uri.parse(it) })

        // 创建历史记录
        historyRecord = ClassicHistoryRecord(
            type = ClassicHistoryRecord.Type.IMAGE_FLIP,
            imageUris = imageUris.map { it.toString() },
            coverImageUri = imageUris.first().toString(),
            status = ClassicHistoryRecord.Status.IN_PROGRESS,
            completedCount = 0,
            totalCount = imageUris.size
        )
        // The record is stored before any work starts, with completedCount 0. onDestroy removes it
        // again if the user leaves without pressing start.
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

        // A finished task can only be dismissed, because the non-cancelable dialog closes the
        // screen from its button. Other statuses leave the list shown, so start resumes from
        // completedCount.
        if (record.status == ClassicHistoryRecord.Status.COMPLETED) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该任务已完成，如需重新翻转，请选择新图片。")
                .setPositiveButton("确定") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    private fun bindSelectedImages() {
        rvSelected.adapter = ClassicSelectedImagesAdapter(imageUris)
    }

    private fun startFlipWithBatches() {
        // A snapshot, so the background loop works on a fixed list.
        val images = imageUris.toList()
        val total = images.size
        // 从上次中断处继续
        val startIndex = historyRecord?.completedCount ?: 0
        // With 10 images and completedCount 4, the loop handles images 4 to 9. A completedCount of
        // 10 or more only shows a toast.
        if (startIndex >= total) {
            ToastUtils.showTextOnlyToast(this, "所有图片已处理完成，无需再次翻转")
            return
        }

        isFlipping = true
        showOverlay(true)

        lifecycleScope.launch(Dispatchers.IO) {
            var currentProcessedCount = startIndex
            try {
                val resultList = mutableListOf<Map<String, Any>>()
                // Only images from startIndex onward are flipped, so resultList holds this run's
                // outputs and none from an earlier interrupted run.
                for (uri in images.subList(startIndex, total)) {
                    // A failed image still counts as processed, as in the PDF screen.
                    flipSingleImage(uri)?.let { resultList.add(it) }
                    currentProcessedCount++
                    updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.IN_PROGRESS)
                }
                // Every image is counted by now, and the record is marked COMPLETED before the
                // save screen opens.
                updateHistoryProgress(total, total, ClassicHistoryRecord.Status.COMPLETED)
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicImageFlipActivity, ClassicImageFlipSaveActivity::class.java)
                    // Results travel as indexed extras plus "count". The index follows resultList,
                    // so skipped images leave no gaps: with 5 images and the second failing,
                    // extras 0 to 3 are written and count is 4.
                    resultList.forEachIndexed { index, map ->
                        intent.putExtra("result_path_$index", map["path"] as String)
                        intent.putExtra("result_name_$index", map["name"] as String)
                        intent.putExtra("result_size_$index", map["size"] as Int)
                    }
                    intent.putExtra("count", resultList.size)
                    startActivity(intent)
                    showOverlay(false)
                    isFlipping = false
                }
            } catch (e: Exception) {
                // The count written is the number finished before the exception, so the next start
                // resumes at the first unfinished image.
                updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.INTERRUPTED)
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isFlipping = false
                    ToastUtils.showTextOnlyToast(this@ClassicImageFlipActivity, "翻转失败，请重试")
                }
            }
        }
    }

    /** Mirrors one image and writes it in its own format (PNG, WEBP, otherwise JPEG). */
    private fun flipSingleImage(uri: Uri): Map<String, Any>? {
        return try {
            // Returns null, which skips the image, when the stream cannot be opened or the data
            // does not decode.
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
            // Scaling x by -1 about the centre mirrors the image left to right in place. For
            // example, with width 200, pixel x 10 maps to 190.
            val matrix = Matrix().apply { postScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f) }
            val flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The MIME type decides the format. If the resolver gives none, the URI text is
            // checked instead, lowercased so ".PNG" matches. "image/png" ends in png, while
            // "image/jpeg" or anything unmatched is written as JPEG.
            val type = (contentResolver.getType(uri) ?: uri.toString()).lowercase()
            val (ext, format) = when {
                type.endsWith("png") -> "png" to Bitmap.CompressFormat.PNG
                type.endsWith("webp") -> "webp" to Bitmap.CompressFormat.WEBP
                else -> "jpg" to Bitmap.CompressFormat.JPEG
            }
            // A timestamp plus a random number from 0 to 9999 makes name clashes unlikely when
            // images finish within the same millisecond.
            val name = "classic_flip_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}.$ext"
            val file = File(cacheDir, name)
            // Quality 90 affects JPEG and WEBP; PNG output is lossless and ignores it.
            FileOutputStream(file).use { flipped.compress(format, 90, it) }
            // Size is the file length cut to Int, read after use has closed the stream, so every
            // written byte is counted.
            mapOf("path" to file.absolutePath, "name" to name, "size" to file.length().toInt())
        } catch (e: Exception) {
            Log.e("ClassicImageFlip", "翻转失败", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.e("ClassicImageFlip", "翻转失败", e)
            null
        }
    }

    private fun updateHistoryProgress(completedCount: Int, totalCount: Int, status: ClassicHistoryRecord.Status) {
        // Does nothing when there is no record.
        val record = historyRecord ?: return
        val updated = record.copy(completedCount = completedCount, totalCount = totalCount, status = status)
        historyRecord = updated
        ClassicHistoryManager.updateRecord(this, updated)
    }

    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // The text is set only when showing; hiding changes visibility alone.
            overlayText.text = "翻转中，请勿退出\n翻转时间可能会较长，请耐心等待…"
        }
    }

    override fun onBackPressed() {
        // While a batch runs, back shows a notice instead of leaving, since destroying the
        // activity would cancel the lifecycleScope job midway.
        if (isFlipping) {
            AlertDialog.Builder(this)
                .setMessage("当前正在翻转中，为避免出错，请稍候翻转完成。")
                .setPositiveButton("知道了", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 如果从未开始翻转，删除进行中的记录
        historyRecord?.let { record ->
            if (!isFlipping && record.completedCount == 0 && record.status == ClassicHistoryRecord.Status.IN_PROGRESS) {
                /**
                 * Only a record created here and never started is deleted; restored records and
                 * records with progress remain.
                 */
                ClassicHistoryManager.deleteRecord(this, record.id)
            }
        }
    }
}
