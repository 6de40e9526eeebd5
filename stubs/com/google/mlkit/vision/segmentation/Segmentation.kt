// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie, not served):
// Segmentation.getClient, Segmenter.process/close and SegmentationMask, the members the
// background-removal screen and MlKitSegmentationCallback use. There is no model: a pixel's
// foreground confidence is how far its colour lies from the colours found on the image's border.
// The Task comes from play-services-tasks, run on the segmenter's own thread.
package com.google.mlkit.vision.segmentation

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}

/** Confidences 0..1 as native-order floats, row-major width * height. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor(private val options: SelfieSegmenterOptions) {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<SegmentationMask> = Tasks.call(executor) { segment(image.bitmap) }

    fun close() {
        executor.shutdown()
    }

    private fun segment(bitmap: Bitmap): SegmentationMask {
        val scale = if (options.rawSizeMask) min(1f, 256f / max(bitmap.width, bitmap.height)) else 1f
        val w = max(1, (bitmap.width * scale).roundToInt())
        val h = max(1, (bitmap.height * scale).roundToInt())
        val scaled = if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)

        // Border colours, grouped by their top four bits per channel; groups holding at least 2 %
        // of the border make the background palette (mean colour of each group).
        val groups = HashMap<Int, IntArray>()
        var borderCount = 0
        fun add(p: Int) {
            val key = ((p shr 20) and 0xF shl 8) or ((p shr 12) and 0xF shl 4) or ((p shr 4) and 0xF)
            val g = groups.getOrPut(key) { IntArray(4) }
            g[0] += (p shr 16) and 0xFF; g[1] += (p shr 8) and 0xFF; g[2] += p and 0xFF; g[3]++
            borderCount++
        }
        for (x in 0 until w) { add(pixels[x]); add(pixels[(h - 1) * w + x]) }
        for (y in 0 until h) { add(pixels[y * w]); add(pixels[y * w + w - 1]) }
        val palette = groups.values.filter { it[3] * 50 >= borderCount }
            .map { floatArrayOf(it[0] / it[3].toFloat(), it[1] / it[3].toFloat(), it[2] / it[3].toFloat()) }

        // Confidence rises from 0 at distance 24 to 1 at distance 72 from the nearest palette colour.
        val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            var d = Float.MAX_VALUE
            for (c in palette) {
                val dr = ((p shr 16) and 0xFF) - c[0]
                val dg = ((p shr 8) and 0xFF) - c[1]
                val db = (p and 0xFF) - c[2]
                d = min(d, sqrt(dr * dr + dg * dg + db * db))
            }
            buffer.putFloat(((d - 24f) / 48f).coerceIn(0f, 1f))
        }
        buffer.rewind()
        return SegmentationMask(buffer, w, h)
    }
}
