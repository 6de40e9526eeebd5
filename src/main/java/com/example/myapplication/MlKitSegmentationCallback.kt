/*
 * Turns a segmentation mask into a cut-out bitmap on an IO coroutine. It reads the mask's floats
 * and scales them to the bitmap's size with the activity's bilinear interpolation. It refines the
 * edges with PortraitEdgeOptimizer, then clamps and smooths each value through the activity and
 * writes it into the alpha channel of the original pixels, keeping their RGB. The finished bitmap,
 * or any exception, resumes the continuation passed in, so the suspended caller receives either
 * the image or the error.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.example.myapplication.background_removal.portrait_optimization.PortraitEdgeOptimizer
import com.google.mlkit.vision.segmentation.SegmentationMask
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class MlKitSegmentationCallback(
    private val bitmap: Bitmap,
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val continuation: CancellableContinuation<Bitmap>
) : (SegmentationMask) -> Unit {
    override fun invoke(mask: SegmentationMask) {
        // This scope has its own job, so cancelling the caller does not stop the work.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取缓冲区并获取浮点掩膜值
                val maskBuffer = mask.buffer
                val maskWidth = mask.width
                val maskHeight = mask.height

                // 获取浮点掩膜值
                maskBuffer.rewind()
                val maskValues = FloatArray(maskWidth * maskHeight)
                // Reading stops at whichever runs out first, the buffer or the array, so a short
                // buffer leaves trailing zeros, which count as background.
                var index = 0

                // 正确读取浮点掩膜值
                while (maskBuffer.hasRemaining() && index < maskValues.size) {
                    // Each read advances the buffer by four bytes in the buffer's byte order.
                    maskValues[index] = maskBuffer.float
                    index++
                }
                // Rewinding again returns the mask buffer to position zero once the values are
                // copied.
                maskBuffer.rewind()

                // 调整掩码大小以适应图像
                val originalWidth = bitmap.width
                val originalHeight = bitmap.height
                // 使用双线性插值进行掩码缩放
                val resizedMaskValues = activity.bilinearInterpolateMask(
                    maskValues, maskWidth, maskHeight, originalWidth, originalHeight
                )
                
                // 使用肖像边缘优化器进一步优化边缘
                val portraitOptimizer = PortraitEdgeOptimizer()
                val optimizedMaskValues = portraitOptimizer.optimizeEdges(
                    resizedMaskValues, originalWidth, originalHeight
                )

                // 创建结果图像
                val resultBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888)
                val pixels = IntArray(originalWidth * originalHeight)
                bitmap.getPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight)

                // 应用掩码
                for (y in 0 until originalHeight) {
                    for (x in 0 until originalWidth) {
                        // The index is row-major: with width 4, pixel x=1, y=2 is 2*4+1 = 9.
                        val pixelIndex = y * originalWidth + x
                        // 在人像分割中，掩膜值为 1 表示前景（人），为 0 表示背景
                        val maskValue = optimizedMaskValues[pixelIndex].coerceIn(0f, 1f)

                        val pixel = pixels[pixelIndex]
                        // 计算平滑的alpha值，避免锯齿
                        val alpha = activity.smoothTransition(maskValue)
                        
                        // 应用掩膜
                        val r = Color.red(pixel)
                        val g = Color.green(pixel)
                        val b = Color.blue(pixel)

                        // Only alpha changes, and the source pixel's own alpha is replaced rather
                        // than combined.
                        pixels[pixelIndex] = Color.argb(alpha, r, g, b)
                    }
                }

                resultBitmap.setPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight)
                // 重置缓冲区位置
                maskBuffer.rewind()

                // 恢复协程
                continuation.resume(resultBitmap)

            } catch (exception: Exception) {
                // Any failure in reading, scaling or compositing reaches the caller as this
                // exception.
                Log.e("ClassicRemoveBg", "处理 mask 失败", exception)
                continuation.resumeWithException(exception)
            }
        }
    }
}
