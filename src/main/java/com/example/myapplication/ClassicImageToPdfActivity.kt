/*
 * Shows a set of images in a three-column grid and turns each image into its own A4 PDF in the
 * cache directory, then opens ClassicPdfSaveActivity with the results. The images come either from
 * a saved history record (when a history id is passed) or from a URI array, in which case a new
 * IN_PROGRESS record is created at once. Conversion runs on an IO coroutine, and after every image
 * the record's completedCount is saved, so a later run from history resumes where the previous one
 * stopped. isConverting blocks a second start and the back button, and onDestroy removes records
 * that were never started.
 */
package com.example.myapplication

import android.content.Intent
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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicImageToPdfActivity : AppCompatActivity() {

    private lateinit var rvSelected: RecyclerView
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    private val imageUris = mutableListOf<Uri>()
    /**
     * Only reset on the main thread, so a tap during a run cannot launch a second coroutine.
     */
    @Volatile private var isConverting = false
    /**
     * Replaced by a new copy on each progress update, never mutated in place.
     */
    private var historyRecord: ClassicHistoryRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_image_to_pdf)
        bindViews()
        setupUI()
        // Must run after bindViews, because both data paths end in bindSelectedImages, which needs
        // rvSelected.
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
        window.statusBarColor = if (isDarkMode) {
            Color.parseColor("#181818")
        } else {
            Color.WHITE
        }
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )

        rvSelected.layoutManager = GridLayoutManager(this, 3)
        btnStart.setOnClickListener {
            if (imageUris.isNotEmpty() && !isConverting) {
                startConvertWithBatches()
            }
        }
        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val historyId = intent.getStringExtra("history_id")
        // A history id takes precedence; any image_uris extra is then ignored.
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
            type = ClassicHistoryRecord.Type.IMAGE_TO_PDF,
            imageUris = imageUris.map { it.toString() },
            coverImageUri = imageUris.first().toString(),
            status = ClassicHistoryRecord.Status.IN_PROGRESS,
            completedCount = 0,
            totalCount = imageUris.size
        )
        // Saved before any conversion starts, with completedCount 0, which is what lets onDestroy
        // recognise and drop an untouched record.
        ClassicHistoryManager.addRecord(this, historyRecord!!)
        bindSelectedImages()
    }

    private fun restoreFromHistory(historyId: String) {
        val record = ClassicHistoryManager.getHistory(this).firstOrNull { it.id == historyId } ?: run {
            finish()
            return
        }
        historyRecord = record
        imageUris.clear()
        imageUris.addAll(record.imageUris.map { Uri.parse(it) })
        bindSelectedImages()

        // Only a COMPLETED record is closed this way; IN_PROGRESS or INTERRUPTED records stay open
        // and resume from their completedCount.
        if (record.status == ClassicHistoryRecord.Status.COMPLETED) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该任务已完成，如需重新转换，请选择新图片。")
                .setPositiveButton("确定") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    private fun bindSelectedImages() {
        rvSelected.adapter = ClassicSelectedImagesAdapter(imageUris)
    }

    private fun startConvertWithBatches() {
        val images = imageUris.toList()
        val total = images.size
        // 已完成则不再转换
        val startIndex = historyRecord?.completedCount ?: 0
        if (startIndex >= total) {
            ToastUtils.showTextOnlyToast(this, "所有图片已处理完成，无需再次转换")
            return
        }

        isConverting = true
        showOverlay(true)

        // Heap limit in megabytes; for example 512 gives a base batch size of 20 and 200 gives 10.
        val availableMem = Runtime.getRuntime().maxMemory() / 1024 / 1024
        val baseBatchSize = when {
            availableMem >= 1024 -> 25
            availableMem >= 512 -> 20
            availableMem >= 256 -> 15
            else -> 10
        }
        val batchSize = baseBatchSize.coerceAtMost(25)

        lifecycleScope.launch(Dispatchers.IO) {
            var currentProcessedCount = startIndex
            try {
                val pdfList = mutableListOf<Map<String, Any>>()
                var i = startIndex
                while (i < total) {
                    // Each step is 80% of the batch size, truncated and at least 5: 20 gives 16,
                    // so 40 images from index 0 run as 0–16, 16–32 and 32–40. Images inside a
                    // batch are still converted one at a time.
                    val toIndex = (i + (batchSize * 0.8).toInt().coerceAtLeast(5)).coerceAtMost(total)
                    val batch = images.subList(i, toIndex)
                    for (uri in batch) {
                        val result = convertSingleImageToPdf(uri)
                        // A failed image is left out of the result list but still counted, so the
                        // count sent on can be lower than total.
                        if (result != null) {
                            pdfList.add(result)
                        }
                        currentProcessedCount++
                        // 更新进度
                        updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.IN_PROGRESS)
                    }
                    i = toIndex
                }
                // 全部完成
                updateHistoryProgress(total, total, ClassicHistoryRecord.Status.COMPLETED)
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicImageToPdfActivity, ClassicPdfSaveActivity::class.java)
                    pdfList.forEachIndexed { index, map ->
                        intent.putExtra("pdf_path_$index", map["pdf_path"] as String)
                        intent.putExtra("pdf_name_$index", map["pdf_name"] as String)
                        intent.putExtra("pdf_size_$index", map["pdf_size"] as Long)
                    }
                    intent.putExtra("count", pdfList.size)
                    startActivity(intent)
                    showOverlay(false)
                    isConverting = false
                }
            } catch (e: Exception) {
                // 转换失败或任务被取消
                updateHistoryProgress(currentProcessedCount, total, ClassicHistoryRecord.Status.INTERRUPTED)
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isConverting = false
                    ToastUtils.showTextOnlyToast(this@ClassicImageToPdfActivity, "转换失败，请重试")
                }
            }
        }
    }

    private fun convertSingleImageToPdf(uri: Uri): Map<String, Any>? {
        return try {
            // Millisecond time plus a random number below 10000 keeps names apart when several
            // images finish within the same millisecond.
            val pdfName = "classic_pdf_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}.pdf"
            val pdfFile = File(cacheDir, pdfName)
            val success = ImageToPdfConverter.convertImageToPdf(this, uri, pdfFile, ImageToPdfConverter.PageSize.A4, true)
            // Needs both the converter's success flag and an existing file; otherwise the image is
            // reported as null.
            if (success && pdfFile.exists()) {
                mapOf(
                    "pdf_path" to pdfFile.absolutePath,
                    "pdf_name" to pdfName,
                    "pdf_size" to pdfFile.length()
                )
            } else null
        } catch (e: Exception) {
            // Errors are logged and turned into null, so one bad image does not stop the batch
            // loop.
            Log.e("ClassicImageToPdf", "转换失败", e)
            null
        }
    }

    /**
     * 更新历史任务的进度与状态
     */
    private fun updateHistoryProgress(completedCount: Int, totalCount: Int, status: ClassicHistoryRecord.Status) {
        // Without a record there is nothing to track, so progress is not stored.
        val record = historyRecord ?: return
        val updated = record.copy(
            completedCount = completedCount,
            totalCount = totalCount,
            status = status
        )
        historyRecord = updated
        ClassicHistoryManager.updateRecord(this, updated)
    }

    private fun showOverlay(show: Boolean) {
        // The message is set only when showing; hiding just changes visibility.
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "转换中，请勿退出\n转换时间可能会较长，请耐心等待…"
        }
    }

    override fun onBackPressed() {
        // While converting, back only shows a dialog and the activity stays open.
        if (isConverting) {
            AlertDialog.Builder(this)
                .setMessage("当前正在转换中，为避免出错，请稍候转换完成。")
                .setPositiveButton("知道了", null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 如果从未开始转换，删除进行中的记录
        historyRecord?.let { record ->
            if (!isConverting && record.completedCount == 0 && record.status == ClassicHistoryRecord.Status.IN_PROGRESS) {
                ClassicHistoryManager.deleteRecord(this, record.id)
            }
        }
    }
}
