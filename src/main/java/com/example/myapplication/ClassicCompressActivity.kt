/*
 * Lets the user shrink a batch of picked images to a chosen percentage of their JPEG size, and
 * tracks the job in a history record so that it can resume. Images arrive either as URI strings in
 * the intent or from a stored record named by a history id. Either way they fill imageUris and
 * historyRecord before the start button can run. Compression runs on an IO coroutine in batches,
 * writing progress to the history after each image and a final COMPLETED or INTERRUPTED status.
 * Each successful result is a JPEG file in the cache dir, and its path, name and size are passed
 * as indexed extras to ClassicSaveActivity.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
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

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicCompressActivity : AppCompatActivity() {

    private lateinit var rvSelected: RecyclerView
    private lateinit var seekBar: SeekBar
    private lateinit var tvTarget: TextView
    private lateinit var btnStart: Button

    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    /**
     * The current history entry. It is replaced on every progress write, so its completedCount is
     * where a later run resumes.
     */
    private var historyRecord: ClassicHistoryRecord? = null
    private val imageUris = mutableListOf<Uri>()
    /**
     * True from the start of a run until its success or failure branch resets it on the main
     * thread. It gates the start button, back press and record deletion in onDestroy.
     */
    @Volatile private var isCompressing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_compress)

        // Views must be bound before setupUI touches them. setupUI must set the slider before
        // initDataFromIntent reads it for the new record's target.
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_images)
        seekBar = findViewById(R.id.seekbar_compress)
        tvTarget = findViewById(R.id.tv_target_label)
        btnStart = findViewById(R.id.btn_start_compress)

        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDark)
            Color.parseColor("#181818")
        else
            Color.WHITE
        window.decorView.systemUiVisibility =
            if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val rootView = findViewById<View>(R.id.root_layout)
        rootView.setBackgroundColor(
            if (isDark) Color.parseColor("#181818") else Color.WHITE
        )
        rvSelected.layoutManager = GridLayoutManager(this, 3)

        // SeekBar 档位 1~10 => 10%~100%
        seekBar.max = 9
        // Starts at the top notch, so a freshly created record gets a target of 100.
        seekBar.progress = 9
        updateTargetLabel()

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                updateTargetLabel()
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })

        btnStart.setOnClickListener {
            if (imageUris.isNotEmpty() && !isCompressing) {
                startCompressWithBatches()
            }
        }

        showOverlay(false)
    }

    private fun updateTargetLabel() {
        // Progress 0..9 maps to 10..100, e.g. progress 4 shows 50%.
        val percent = (seekBar.progress + 1) * 10
        tvTarget.text = "压缩比例：${percent}%"
    }

    private fun initDataFromIntent() {
        val historyId = intent.getStringExtra("history_id")
        if (!historyId.isNullOrEmpty()) {
            restoreFromHistory(historyId)  // 👈 有历史记录 id，直接恢复
        } else {
            val uriArr = intent.getStringArrayExtra("image_uris")
            // With neither a history id nor any URIs there is nothing to compress, so the screen
            // closes.
            if (uriArr == null || uriArr.isEmpty()) {
                finish()
                return
            }

            imageUris.clear()
            imageUris.addAll(uriArr.map { Uri.parse(it) })

            // 👇 直接用 seekBar 的进度
            val targetKb = getTargetKb()

            // targetKb holds the slider percentage here, not a size in kilobytes.
            val record = ClassicHistoryRecord(
                type = ClassicHistoryRecord.Type.COMPRESS,
                imageUris = imageUris.map { it.toString() },
                coverImageUri = imageUris.first().toString(),
                timestamp = System.currentTimeMillis(),
                status = ClassicHistoryRecord.Status.IN_PROGRESS,
                completedCount = 0,
                totalCount = imageUris.size,
                targetKb = targetKb,
            )
            historyRecord = record
            ClassicHistoryManager.addRecord(this, record)

            bindSelectedImages()
        }
    }

    private fun restoreFromHistory(historyId: String) {
        val list = ClassicHistoryManager.getHistory(this)
        val record = list.firstOrNull { it.id == historyId }
            ?: run {
                finish()
                return
            }

        historyRecord = record

        imageUris.clear()
        imageUris.addAll(record.imageUris.map { Uri.parse(it) })

        // 恢复目标压缩档位（粗略）
        val red = record.targetKb
        // Inverse of getTargetKb: a stored 50 gives 50 / 10 = 5, minus 1 = progress 4.
        // Out-of-range values clamp to 10% or 100%. Setting progress fires the listener, which
        // refreshes the label.
        val idx = (red / 10).coerceIn(1, 10) - 1
        seekBar.progress = idx

        bindSelectedImages()

        // 如果这条记录是"已完成"，弹出提示
        if (record.status == ClassicHistoryRecord.Status.COMPLETED) {
            // Completed jobs show their images, but this dialog cannot be cancelled and its button
            // closes the screen.
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该任务已完成，如需重新压缩，请选择新图片。")
                .setPositiveButton("确定") { _, _ ->
                    finish()   // 已完成的任务，不允许再进入压缩
                }
                .setCancelable(false)
                .show()
        }
    }

    private fun bindSelectedImages() {
        val adapter = ClassicSelectedImagesAdapter(imageUris)
        rvSelected.adapter = adapter
    }

    private fun getTargetKb(): Int {
        // 只根据滑块来算
        return (seekBar.progress + 1) * 10
    }


    private fun startCompressWithBatches() {
        // Snapshot, so the background loop works on a fixed copy of the list.
        val list = imageUris.toList()
        val total = list.size

        // 📌 1. 读取已完成数量，用于续压
        val startIndex = historyRecord?.completedCount ?: 0
        // Resuming starts at the stored completedCount. If that already covers every image, the
        // run is refused.
        if (startIndex >= total) {
            ToastUtils.showTextOnlyToast(this, "所有图片已处理完成，无需再次压缩")
            return
        }

        isCompressing = true
        showOverlay(true)

        val targetKb = getTargetKb()

        // 📌 2. 内存自适应批次大小（安全阈值）
        val memMb = Runtime.getRuntime().maxMemory() /  (1024 * 1024)
        // Batch size follows the heap limit, e.g. a 512 MB heap gives 20 and a 300 MB heap gives
        // 15.
        val safeBatch = when {
            memMb >= 1024 -> 25
            memMb >=  512 -> 20
            memMb >=  256 -> 15
            else          -> 10
        }.coerceAtMost(25)

        lifecycleScope.launch(Dispatchers.IO) {

            val finalPathList = mutableListOf<Map<String, Any>>()
            // Counts from startIndex, so the values written to history stay absolute across
            // resumed runs.
            var completedCount = startIndex   // 📌 3. 断点续压：从上次位置继续

            try {

                var index = startIndex
                while (index < total) {

                    // 📌 4. 每批 = 安全批次的 80%（至少 5 张）
                    val stepSize = (safeBatch * 0.8)
                        .toInt()
                        .coerceAtLeast(5)
                        .coerceAtMost(total - index)

                    val subList = list.subList(index, index + stepSize)

                    for (uri in subList) {
                        val res = compressSingleImage(uri, targetKb)
                        if (res != null) finalPathList.add(res)

                        // Counted whether or not the image succeeded, so failed images are passed
                        // over on resume and not retried.
                        completedCount++    // 📌 5. 每处理一张就记录进度

                        // 📌 6. 实时写入历史，用于续压和提示
                        updateHistoryProgress(completedCount, total, ClassicHistoryRecord.Status.IN_PROGRESS)
                    }

                    index += stepSize
                }

                // 📌 7. 全部完成，标记为已完成
                updateHistoryProgress(total, total, ClassicHistoryRecord.Status.COMPLETED)

                // Building the intent and resetting the overlay must happen on the main thread.
                withContext(Dispatchers.Main) {
                    // 跳到保存页
                    val intent = Intent(this@ClassicCompressActivity, ClassicSaveActivity::class.java)

                    // Only successful images are listed, so count can be lower than total. Extras
                    // are keyed by position i in that list.
                    for (i in finalPathList.indices) {
                        val item = finalPathList[i]
                        intent.putExtra("only_path_$i", item["only_path"] as String)
                        intent.putExtra("only_name_$i", item["only_name"] as String)
                        intent.putExtra("only_size_$i", item["only_size"] as Int)
                    }

                    intent.putExtra("count", finalPathList.size)


                    startActivity(intent)
                    showOverlay(false)
                    isCompressing = false
                }

            } catch (e: Exception) {
                // 保存当前进度→用于断点续压
                updateHistoryProgress(completedCount, total, ClassicHistoryRecord.Status.INTERRUPTED)

                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isCompressing = false
                    ToastUtils.showTextOnlyToast(this@ClassicCompressActivity, "压缩失败，请重试")
                }
            }
        }
    }


    /**
     * Returns null when the image can't be decoded or any step throws, including running out of
     * memory. The caller then skips it.
     */
    private fun compressSingleImage(uri: Uri, targetPercent: Int): Map<String, Any>? {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val original = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            if (original == null) return null

            // 原始质量字节数，用来估一个目标 byte（至少 20KB）
            val baos = ByteArrayOutputStream()
            // The quality-100 JPEG size is the baseline the percentage applies to, e.g. 800 KB at
            // 30% gives a 240 KB target. Anything under 20 KB is raised to 20 KB.
            original.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val origBytes = baos.toByteArray()
            val originalSizeBytes = origBytes.size

            val targetRatio = targetPercent / 100.0
            val targetBytes = (originalSizeBytes * targetRatio).toLong().coerceAtLeast(20 * 1024L)

            var bitmap = original
            var scale = 1.0
            var bestResult: ByteArray? = null

            // Each pass tries every quality at the current scale. If even the closest result is
            // still over target, the size is cut by 15% and the loop tries again.
            while (true) {
                var currentBest: ByteArray? = null
                var smallestDiff = Long.MAX_VALUE

                // Keeps whichever quality lands nearest the target, over or under. It stops early
                // once a result is at or under the target and within 5% of it.
                for (q in 100 downTo 10 step 10) {
                    val out = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, q, out)
                    val bytes = out.toByteArray()
                    val diff = abs(bytes.size - targetBytes)
                    if (diff < smallestDiff) {
                        smallestDiff = diff.toLong()
                        currentBest = bytes
                    }
                    if (bytes.size <= targetBytes && diff < targetBytes * 0.05) {
                        // 已经接近目标，不再继续降低质量
                        break
                    }
                }

                // Each pass overwrites the previous best, so the result comes from the last scale
                // tried.
                bestResult = currentBest

                // 如果已经比目标小（或尺寸已缩到一半），就不需要再缩尺寸
                if (currentBest != null && (currentBest.size <= targetBytes || scale <= 0.5)) break

                // 还是太大 → 缩尺寸继续压
                scale *= 0.85
                val newW = (original.width * scale).toInt()
                val newH = (original.height * scale).toInt()
                // Stops before either side drops below 64 pixels, keeping the previous pass's
                // result.
                if (newW < 64 || newH < 64) break

                // Scaling from the original each time means every pass resamples once instead of
                // shrinking an already shrunken bitmap.
                bitmap = Bitmap.createScaledBitmap(original, newW, newH, true)
            }

            val finalBytes = bestResult ?: origBytes
            val fileName = "classic_compress_${System.currentTimeMillis()}.jpg"

            val outFile = File(cacheDir, fileName)
            FileOutputStream(outFile).use { fos -> fos.write(finalBytes) }

            // The main-thread loop reads these keys to build the save screen's extras, and
            // only_size must stay an Int for its cast there.
            return mapOf(
                "only_path" to outFile.absolutePath,
                "only_name" to fileName,
                "only_size" to finalBytes.size,
            )

        } catch (e: Exception) {
            // 单张失败直接跳过
            return null
        } catch (e: OutOfMemoryError) {
            return null
        }
    }


    /**
     * Called from the IO coroutine. It re-reads the slider, so the saved target follows the slider
     * position at each write. Does nothing when there is no record.
     */
    private fun updateHistoryProgress(
        completedCount: Int,
        totalCount: Int,
        status: ClassicHistoryRecord.Status
    ) {
        val record = historyRecord ?: return
        val newRecord = record.copy(
            status = status,
            completedCount = completedCount,
            totalCount = totalCount,
            targetKb = getTargetKb(), // 用滑块当前的值
        )
        historyRecord = newRecord
        ClassicHistoryManager.updateRecord(this, newRecord)
    }

    private fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            overlayText.text = "压缩中，请勿退出\n压缩时间可能会较长，请耐心等待…"
        }
    }

    override fun onBackPressed() {
        // Leaving mid-run is blocked with a dialog instead of going back.
        if (isCompressing) {
            AlertDialog.Builder(this)
                .setMessage("当前正在压缩中，为避免出错，请稍候压缩完成。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        val record = historyRecord ?: return
        // A record that never made progress and isn't running is deleted, so opening the screen
        // and leaving without starting doesn't keep an empty entry.
        if (!isCompressing && record.completedCount == 0 &&
            record.status == ClassicHistoryRecord.Status.IN_PROGRESS) {
            // 没有任何进度 → 直接删除记录
            ClassicHistoryManager.deleteRecord(this, record.id)
        }
    }
}
