/*
 * Makes the background of a flat-colour image transparent and returns a new array, leaving the
 * input untouched. removeBackground takes the caller's reference colour or, if none is given, the
 * one from borderMedianColor. It then grows a breadth-first fill from all four edges through
 * pixels that colorDistance puts within the tolerance. Finally it clears the filled pixels and
 * fades the kept pixels beside them.
 */
package com.example.myapplication.background_removal.pure_background

import kotlin.math.abs
import kotlin.math.max

/**
 * 纯色背景去除
 * The background colour is the per-channel median of the image's border (unless one is given).
 * Pixels within the tolerance of it that are connected to the border become transparent, so a
 * subject's own pixels of the same colour are kept. Kept pixels touching the cleared area get a
 * soft edge when they lie within twice the tolerance.
 */
class PureBackgroundRemover {

    fun removeBackground(pixels: IntArray, width: Int, height: Int, backgroundColor: Int?, tolerance: Int): IntArray {
        val n = width * height
        val result = pixels.copyOf()
        if (n == 0) return result
        val bg = backgroundColor ?: borderMedianColor(pixels, width, height)

        // 从边缘开始的洪水填充
        val removed = BooleanArray(n)
        val queue = IntArray(n)
        var head = 0
        var tail = 0
        fun visit(i: Int) {
            // Marking a pixel when it is queued keeps each pixel in the queue at most once, so a
            // queue of n entries is enough.
            if (!removed[i] && colorDistance(pixels[i], bg) <= tolerance) {
                removed[i] = true
                queue[tail++] = i
            }
        }
        for (x in 0 until width) { visit(x); visit((height - 1) * width + x) }
        for (y in 0 until height) { visit(y * width); visit(y * width + width - 1) }
        while (head < tail) {
            val i = queue[head++]
            val x = i % width
            val y = i / width
            if (x > 0) visit(i - 1)
            if (x < width - 1) visit(i + 1)
            if (y > 0) visit(i - width)
            if (y < height - 1) visit(i + width)
        }

        for (i in 0 until n) {
            if (removed[i]) {
                result[i] = pixels[i] and 0x00FFFFFF
                continue
            }
            val x = i % width
            val y = i / width
            val touchesBackground = (x > 0 && removed[i - 1]) || (x < width - 1 && removed[i + 1]) ||
                (y > 0 && removed[i - width]) || (y < height - 1 && removed[i + width])
            val d = colorDistance(pixels[i], bg)
            // A kept pixel next to the fill always has d > tolerance, because otherwise the fill
            // would have taken it. Its alpha therefore ranges from just above 0 to below the
            // source alpha: tolerance 20, d 30 and alpha 255 give 255 x 10 / 20 = 127.
            if (touchesBackground && tolerance > 0 && d < tolerance * 2) {
                // 边缘柔化：越接近背景色越透明
                val alpha = (pixels[i] ushr 24) * (d - tolerance) / tolerance
                result[i] = (alpha shl 24) or (pixels[i] and 0x00FFFFFF)
            }
        }
        return result
    }

    /**
     * Corners are added twice, once for each edge they lie on, so count is 2 x (width + height).
     */
    private fun borderMedianColor(pixels: IntArray, width: Int, height: Int): Int {
        val hist = Array(3) { IntArray(256) }
        var count = 0
        fun add(p: Int) {
            hist[0][(p shr 16) and 0xFF]++
            hist[1][(p shr 8) and 0xFF]++
            hist[2][p and 0xFF]++
            count++
        }
        for (x in 0 until width) { add(pixels[x]); add(pixels[(height - 1) * width + x]) }
        for (y in 0 until height) { add(pixels[y * width]); add(pixels[y * width + width - 1]) }
        val median = IntArray(3) { c ->
            var sum = 0
            var v = 0
            // The loop stops at the first value whose bin would lift the running count past half.
            // With 3 border pixels at 0 and 7 at 10 (count 10), the result is 10.
            while (v < 255 && sum + hist[c][v] <= count / 2) { sum += hist[c][v]; v++ }
            v
        }
        return (0xFF shl 24) or (median[0] shl 16) or (median[1] shl 8) or median[2]
    }

    /**
     * Uses the largest per-channel RGB difference and ignores alpha: (10, 200, 30) against (0,
     * 190, 60) gives 30.
     */
    private fun colorDistance(a: Int, b: Int): Int = max(
        abs(((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)),
        max(abs(((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)), abs((a and 0xFF) - (b and 0xFF)))
    )
}
