/*
 * Turns a row-major ARGB image into a cut-out whose alpha keeps the subject and clears the
 * background. removeBackground drives every step and reports each stage through the callback.
 * kMeans builds colour centres from lists of seed pixel indices, and classify scores each pixel
 * against both centre sets through minDistance and mixes in the spatial prior. boxBlur smooths
 * first the probabilities and later the final mask. The boolean mask is edited in place, first by
 * keepLargeRegions and then by fillHoles, and both rely on label for 4-connected regions. The
 * class keeps no state between calls.
 */
package com.example.myapplication.background_removal.complex_background

import kotlin.math.max
import kotlin.math.min

/**
 * 复杂背景去除
 * Colour models for background (the image's border band) and subject (the central ellipse) are
 * clustered with k-means; each pixel gets the subject probability dBg / (dBg + dFg), blended with
 * a centre prior. The models are refitted once from that first split, the map is smoothed,
 * thresholded, reduced to the large subject regions, holes are filled and the edge is feathered.
 * Output: row-major ARGB with the source RGB and the mask as alpha.
 */
class ComplexBackgroundRemover {

    /**
     * Called synchronously on the thread running removeBackground, with the percentages 0, 10, 40,
     * 60, 75, 85 and 100 and a stage message.
     */
    interface ProgressCallback {
        fun onProgress(progress: Int, message: String)
    }

    fun removeBackground(pixels: IntArray, width: Int, height: Int, callback: ProgressCallback): IntArray {
        val n = width * height
        if (n == 0) return pixels.copyOf()
        callback.onProgress(0, "开始分析")

        // 空间先验：中心椭圆内为前景种子，边缘带为背景种子
        val cx = (width - 1) / 2f
        val cy = (height - 1) / 2f
        // Background band thickness is a twentieth of the shorter side, at least 1: 640 x 480
        // gives 24 pixels.
        val band = max(1, min(width, height) / 20)
        val prior = FloatArray(n)
        val bgSeeds = ArrayList<Int>()
        val fgSeeds = ArrayList<Int>()
        for (y in 0 until height) for (x in 0 until width) {
            val i = y * width + x
            // dx and dy are scaled so that r = 1 traces an ellipse with half-axes of 0.3 x width
            // and 0.4 x height. For width 100 and x = 79, dx = (79 - 49.5) / 30 ≈ 0.98.
            val dx = (x - cx) / (width * 0.3f)
            val dy = (y - cy) / (height * 0.4f)
            val r = dx * dx + dy * dy
            // The prior is 1 at the centre, 0.5 on the ellipse (r = 1) and 0 from r = 2 outward.
            prior[i] = (1f - r / 2f).coerceIn(0f, 1f)
            // Band membership wins over the ellipse, and pixels in neither area seed no model.
            // Column 0 always lies in the band, so bgSeeds is never empty.
            if (x < band || y < band || x >= width - band || y >= height - band) bgSeeds.add(i)
            else if (r <= 1f) fgSeeds.add(i)
        }
        // On tiny images the band can cover every pixel (2 x 2 gives band 1), so the pixel at
        // (width / 2, height / 2) is forced in to give the foreground model at least one centre.
        if (fgSeeds.isEmpty()) fgSeeds.add((height / 2) * width + width / 2)
        callback.onProgress(10, "建立颜色模型")

        var bgModel = kMeans(pixels, bgSeeds)
        var fgModel = kMeans(pixels, fgSeeds)
        var prob = classify(pixels, bgModel, fgModel, prior)
        callback.onProgress(40, "初步分割")

        // 用初步结果重新拟合颜色模型
        val bgRefit = ArrayList<Int>()
        val fgRefit = ArrayList<Int>()
        for (i in 0 until n) {
            // Only confident pixels refit the models; pixels scoring from 0.4 to 0.6 join neither
            // set.
            if (prob[i] < 0.4f) bgRefit.add(i) else if (prob[i] > 0.6f) fgRefit.add(i)
        }
        // If one side gets no confident pixel, its seed model from the first pass stays in use.
        if (bgRefit.isNotEmpty()) bgModel = kMeans(pixels, bgRefit)
        if (fgRefit.isNotEmpty()) fgModel = kMeans(pixels, fgRefit)
        prob = classify(pixels, bgModel, fgModel, prior)
        callback.onProgress(60, "优化分割")

        // The smoothing radius is a hundredth of the shorter side, at least 1: 640 x 480 gives 4.
        prob = boxBlur(prob, width, height, max(1, min(width, height) / 100))
        val mask = BooleanArray(n) { prob[it] > 0.5f }
        // Small islands are dropped before holes are filled. An island cut off inside the subject
        // therefore becomes a hole and is filled back, while an island outside the subject stays
        // cleared.
        keepLargeRegions(mask, width, height)
        callback.onProgress(75, "清理区域")
        fillHoles(mask, width, height)
        callback.onProgress(85, "填充空洞")

        // 边缘羽化
        val alpha = boxBlur(FloatArray(n) { if (mask[it]) 1f else 0f }, width, height, 2)
        // The feather scales the source alpha instead of replacing it. A fully opaque pixel with
        // feather 0.5 gets (0.5 x 255).toInt() = 127, and transparent source pixels stay
        // transparent.
        val result = IntArray(n) { i ->
            val a = (alpha[i] * (pixels[i] ushr 24)).toInt().coerceIn(0, 255)
            (a shl 24) or (pixels[i] and 0x00FFFFFF)
        }
        callback.onProgress(100, "完成")
        return result
    }

    /** k-means on up to 4000 evenly sampled pixels; returns the centres as [r, g, b] triples. */
    private fun kMeans(pixels: IntArray, indices: List<Int>, k: Int = 5, iterations: Int = 6): FloatArray {
        // Sampling stride: 3999 indices give stride 1 and all 3999 samples, while 12000 give
        // stride 3 and 4000 samples.
        val step = max(1, indices.size / 4000)
        val samples = IntArray((indices.size + step - 1) / step) { pixels[indices[it * step]] }
        val kk = min(k, samples.size)
        val centers = FloatArray(kk * 3)
        for (c in 0 until kk) {
            // Starting centres are spread evenly through the samples, so results are repeatable.
            // For 4000 samples and k = 5 they are samples 0, 800, 1600, 2400 and 3200.
            val p = samples[c * samples.size / kk]
            centers[c * 3] = ((p shr 16) and 0xFF).toFloat()
            centers[c * 3 + 1] = ((p shr 8) and 0xFF).toFloat()
            centers[c * 3 + 2] = (p and 0xFF).toFloat()
        }
        repeat(iterations) {
            val sums = FloatArray(kk * 3)
            val counts = IntArray(kk)
            for (p in samples) {
                val c = nearest(p, centers)
                sums[c * 3] += ((p shr 16) and 0xFF).toFloat()
                sums[c * 3 + 1] += ((p shr 8) and 0xFF).toFloat()
                sums[c * 3 + 2] += (p and 0xFF).toFloat()
                counts[c]++
            }
            // A centre that attracted no sample keeps its previous position.
            for (c in 0 until kk) if (counts[c] > 0) {
                for (j in 0 until 3) centers[c * 3 + j] = sums[c * 3 + j] / counts[c]
            }
        }
        return centers
    }

    /** Squared RGB distance from pixel p to centre c. */
    private fun distance(p: Int, centers: FloatArray, c: Int): Float {
        val dr = ((p shr 16) and 0xFF) - centers[c * 3]
        val dg = ((p shr 8) and 0xFF) - centers[c * 3 + 1]
        val db = (p and 0xFF) - centers[c * 3 + 2]
        return dr * dr + dg * dg + db * db
    }

    /**
     * minByOrNull returns the first minimum, so ties go to the lower centre index. The fallback 0
     * is used only for an empty centre array.
     */
    private fun nearest(p: Int, centers: FloatArray): Int =
        (0 until centers.size / 3).minByOrNull { distance(p, centers, it) } ?: 0

    private fun minDistance(p: Int, centers: FloatArray): Float {
        var best = Float.MAX_VALUE
        for (c in 0 until centers.size / 3) best = min(best, distance(p, centers, c))
        return best
    }

    private fun classify(pixels: IntArray, bgModel: FloatArray, fgModel: FloatArray, prior: FloatArray): FloatArray =
        FloatArray(pixels.size) { i ->
            val dBg = minDistance(pixels[i], bgModel)
            val dFg = minDistance(pixels[i], fgModel)
            // A pixel closer to the foreground scores higher: dBg = 300 and dFg = 100 give 0.75,
            // and dFg = 0 gives 1. A pixel lying exactly on a centre of both models makes the sum
            // 0 and scores a neutral 0.5.
            val colour = if (dBg + dFg > 0f) dBg / (dBg + dFg) else 0.5f
            0.75f * colour + 0.25f * prior[i]
        }

    /** Two separable box-blur passes of the given radius. */
    private fun boxBlur(src: FloatArray, width: Int, height: Int, radius: Int): FloatArray {
        var cur = src
        repeat(2) {
            val tmp = FloatArray(cur.size)
            for (y in 0 until height) for (x in 0 until width) {
                var sum = 0f
                var cnt = 0
                // The window is clipped at the image edge and the sum is divided by the clipped
                // count, so border values are not pulled toward 0.
                for (xx in max(0, x - radius)..min(width - 1, x + radius)) { sum += cur[y * width + xx]; cnt++ }
                tmp[y * width + x] = sum / cnt
            }
            val out = FloatArray(cur.size)
            for (y in 0 until height) for (x in 0 until width) {
                var sum = 0f
                var cnt = 0
                for (yy in max(0, y - radius)..min(height - 1, y + radius)) { sum += tmp[yy * width + x]; cnt++ }
                out[y * width + x] = sum / cnt
            }
            cur = out
        }
        return cur
    }

    /** Labels 4-connected regions where mask[i] == value; returns labels (-1 elsewhere) and region sizes. */
    private fun label(mask: BooleanArray, width: Int, height: Int, value: Boolean): Pair<IntArray, List<Int>> {
        val labels = IntArray(mask.size) { -1 }
        val sizes = ArrayList<Int>()
        // One queue of mask.size entries serves every region, because each pixel is enqueued at
        // most once and head and tail restart for each region.
        val queue = IntArray(mask.size)
        for (start in mask.indices) {
            if (mask[start] != value || labels[start] >= 0) continue
            val id = sizes.size
            var head = 0
            var tail = 0
            labels[start] = id
            queue[tail++] = start
            fun push(j: Int) {
                // A pixel is labelled when it is enqueued rather than when it is dequeued, so it
                // cannot be queued twice.
                if (mask[j] == value && labels[j] < 0) { labels[j] = id; queue[tail++] = j }
            }
            while (head < tail) {
                val i = queue[head++]
                val x = i % width
                val y = i / width
                if (x > 0) push(i - 1)
                if (x < width - 1) push(i + 1)
                if (y > 0) push(i - width)
                if (y < height - 1) push(i + width)
            }
            sizes.add(tail)
        }
        return labels to sizes
    }

    /** Keeps subject regions at least a fifth the size of the largest one. */
    private fun keepLargeRegions(mask: BooleanArray, width: Int, height: Int) {
        val (labels, sizes) = label(mask, width, height, true)
        val largest = sizes.maxOrNull() ?: return
        // Subject pixels always carry a label here. A region survives when size x 5 >= largest:
        // with largest 1000, a region of 200 stays and one of 199 goes.
        for (i in mask.indices) if (mask[i] && sizes[labels[i]] * 5 < largest) mask[i] = false
    }

    /** Background regions that do not reach the image border are holes in the subject. */
    private fun fillHoles(mask: BooleanArray, width: Int, height: Int) {
        val (labels, sizes) = label(mask, width, height, false)
        val touchesBorder = BooleanArray(sizes.size)
        for (x in 0 until width) {
            labels[x].let { if (it >= 0) touchesBorder[it] = true }
            labels[(height - 1) * width + x].let { if (it >= 0) touchesBorder[it] = true }
        }
        for (y in 0 until height) {
            labels[y * width].let { if (it >= 0) touchesBorder[it] = true }
            labels[y * width + width - 1].let { if (it >= 0) touchesBorder[it] = true }
        }
        // Every background pixel has a label, so labels[i] is a valid index. Background regions
        // that touch no edge become subject.
        for (i in mask.indices) if (!mask[i] && !touchesBorder[labels[i]]) mask[i] = true
    }
}
