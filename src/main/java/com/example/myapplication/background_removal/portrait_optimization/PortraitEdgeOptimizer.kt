/*
 * Refines the soft edges of a person mask, a row-major float array with one value per pixel, where
 * values near 1 are foreground and values near 0 are background. optimizeEdges derives per-pixel
 * edge data once from the untouched input and stores it in EdgeInfo. It then threads a new array
 * through seven stages in a fixed order, each stage reading the previous stage's output together
 * with that shared EdgeInfo. Edge strength, direction, flag and type therefore stay tied to the
 * input mask even after later stages move values. The input array is never written, so it remains
 * a reference for the detail and drift checks, and only the last stage clamps results to [0, 1].
 */
package com.example.myapplication.background_removal.portrait_optimization

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * يحسن حواف قناع الشخص لإزالة المناطق الانتقالية غير الدقيقة
 * يستخدم تقنيات متقدمة لضمان حواف أكثر طبيعية ودقة
 */
class PortraitEdgeOptimizer {
    
    /**
     * يطبق تحسينات على الحواف
     * @param mask قناع الشخص الأولي
     * @param width عرض الصورة
     * @param height ارتفاع الصورة
     * @return قناع محسن مع حواف أفضل
     */
    fun optimizeEdges(mask: FloatArray, width: Int, height: Int): FloatArray {
        // تحليل الحواف لتحديد الأنماط المختلفة
        val edgeInfo = analyzeEdges(mask, width, height)
        
        // تطبيق تقنيات التحسين المتنوعة
        val smoothedMask = applyAdvancedSmoothing(mask, width, height, edgeInfo)
        // Repair and the later edge-aware stages all reuse the edgeInfo computed from the raw
        // mask. A pixel therefore counts as an edge by its input value and gradient, not by its
        // value after smoothing. Recomputing edgeInfo between stages would change which pixels
        // each stage touches.
        val repairedMask = repairEdges(smoothedMask, width, height, edgeInfo)
        val continuousMask = ensureEdgeContinuity(repairedMask, width, height, edgeInfo)
        val featheredMask = applyAdvancedFeathering(continuousMask, width, height, edgeInfo)
        // enhanceDetails and finalFineTuning receive the unmodified input as a second argument. No
        // stage writes to mask, so it still holds the caller's values here and serves as the
        // anchor that pulls results back where they drifted too far.
        val detailEnhancedMask = enhanceDetails(featheredMask, mask, width, height, edgeInfo)
        val consistentMask = ensureEdgeConsistency(detailEnhancedMask, width, height)
        // This is the only stage that clamps every value to [0, 1], so the returned mask stays in
        // range even if the input did not.
        val finalMask = finalFineTuning(consistentMask, mask, width, height)
        
        return finalMask
    }
    
    /**
     * يطبق تنعيم متدرج للحواف
     */
    private fun applyProgressiveSmoothing(mask: FloatArray, width: Int, height: Int): FloatArray {
        val result = mask.copyOf()
        
        // مرحلة 1: تنعيم خفيف للمناطق الأساسية
        val stage1 = applyGaussianBlur(result, width, height, radius = 1.0f)
        
        // مرحلة 2: تنعيم أقوى للمناطق الانتقالية
        val stage2 = applySelectiveBlur(stage1, width, height, radius = 2.0f)
        
        // مرحلة 3: تنعيم دقيق للحواف
        val stage3 = applyFineBlur(stage2, width, height, radius = 1.5f)
        
        return stage3
    }
    
    /**
     * يطبق تمويه غاوسي
     */
    private fun applyGaussianBlur(mask: FloatArray, width: Int, height: Int, radius: Float): FloatArray {
        // This is a separable blur: a horizontal pass writes into horizontalBlur, then a vertical
        // pass over that array writes into result. Both passes clamp coordinates, so border pixels
        // repeat past the image bounds.
        val result = FloatArray(mask.size)
        // Kernel length is floor(2 * radius + 1), bumped to the next odd number, and radius also
        // serves as sigma. For example, 0.5 gives 2 and then 3, 0.8 gives 2.6 truncated to 2 and
        // then 3, 1.0 gives 3, 2.0 gives 5 and 3.0 gives 7.
        var kernelSize = (2 * radius + 1).toInt()
        // ضمان أن حجم النواة فردي
        if (kernelSize % 2 == 0) {
            kernelSize++
        }
        val kernel = generateGaussianKernel(kernelSize, radius)
        val halfKernel = kernelSize / 2
        
        // تطبيق التمويه أفقياً
        val horizontalBlur = FloatArray(mask.size)
        // Indices are row-major, y * width + x, so mask must hold at least width * height values.
        for (y in 0 until height) {
            for (x in 0 until width) {
                var sum = 0f
                var weightSum = 0f
                
                for (kx in -halfKernel..halfKernel) {
                    val px = (x + kx).coerceIn(0, width - 1)
                    val kernelWeight = kernel[kx + halfKernel]
                    
                    sum += mask[y * width + px] * kernelWeight
                    weightSum += kernelWeight
                }
                
                // The kernel is already normalized, so weightSum is about 1 and the division
                // mostly corrects float rounding. The fallback applies only if the weights sum to
                // zero or less.
                horizontalBlur[y * width + x] = if (weightSum > 0) sum / weightSum else mask[y * width + x]
            }
        }
        
        // تطبيق التمويه عمودياً
        for (y in 0 until height) {
            for (x in 0 until width) {
                var sum = 0f
                var weightSum = 0f
                
                for (ky in -halfKernel..halfKernel) {
                    val py = (y + ky).coerceIn(0, height - 1)
                    val kernelWeight = kernel[ky + halfKernel]
                    
                    sum += horizontalBlur[py * width + x] * kernelWeight
                    weightSum += kernelWeight
                }
                
                // The vertical pass must read horizontalBlur rather than mask; reading mask would
                // blur along columns only.
                result[y * width + x] = if (weightSum > 0) sum / weightSum else horizontalBlur[y * width + x]
            }
        }
        
        return result
    }
    
    /**
     * يطبق تمويه انتقائي للمناطق الانتقالية
     */
    private fun applySelectiveBlur(mask: FloatArray, width: Int, height: Int, radius: Float): FloatArray {
        // Starting from a copy means pixels outside the band keep their values. Every neighborhood
        // is read from mask rather than result, so blurred pixels do not feed into each other
        // within one call.
        val result = mask.copyOf()
        var kernelSize = (2 * radius + 1).toInt()
        // ضمان أن حجم النواة فردي
        if (kernelSize % 2 == 0) {
            kernelSize++
        }
        val kernel = generateGaussianKernel(kernelSize, radius)
        val halfKernel = kernelSize / 2
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Only mid-range pixels in [0.2, 0.8] are replaced, using a full 2D window
                // weighted by the outer product of the 1D kernel; radius 1.5, for example, gives a
                // 5 by 5 window. Solid foreground and background pass through exactly.
                val value = mask[y * width + x]
                
                // تطبيق التمويه فقط على المناطق المتوسطة
                if (value in 0.2f..0.8f) {
                    var sum = 0f
                    var weightSum = 0f
                    
                    for (ky in -halfKernel..halfKernel) {
                        for (kx in -halfKernel..halfKernel) {
                            val px = (x + kx).coerceIn(0, width - 1)
                            val py = (y + ky).coerceIn(0, height - 1)
                            
                            val kernelWeight = kernel[kx + halfKernel] * kernel[ky + halfKernel]
                            
                            sum += mask[py * width + px] * kernelWeight
                            weightSum += kernelWeight
                        }
                    }
                    
                    result[y * width + x] = if (weightSum > 0) sum / weightSum else value
                }
            }
        }
        
        return result
    }
    
    /**
     * يطبق تمويه دقيق للحواف النهائية
     */
    private fun applyFineBlur(mask: FloatArray, width: Int, height: Int, radius: Float): FloatArray {
        val result = mask.copyOf()
        var kernelSize = (2 * radius + 1).toInt()
        // ضمان أن حجم النواة فردي
        if (kernelSize % 2 == 0) {
            kernelSize++
        }
        val kernel = generateGaussianKernel(kernelSize, radius)
        val halfKernel = kernelSize / 2
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val value = mask[y * width + x]
                
                // تطبيق تمويه دقيق على مناطق محددة فقط
                if (value in 0.3f..0.7f) {
                    var sum = 0f
                    var weightSum = 0f
                    
                    for (ky in -halfKernel..halfKernel) {
                        for (kx in -halfKernel..halfKernel) {
                            val px = (x + kx).coerceIn(0, width - 1)
                            val py = (y + ky).coerceIn(0, height - 1)
                            
                            val kernelWeight = kernel[kx + halfKernel] * kernel[ky + halfKernel]
                            
                            sum += mask[py * width + px] * kernelWeight
                            weightSum += kernelWeight
                        }
                    }
                    
                    val blurredValue = if (weightSum > 0) sum / weightSum else value
                    result[y * width + x] = value * 0.6f + blurredValue * 0.4f // دمج خفيف
                }
            }
        }
        
        return result
    }
    
    /**
     * يصقل الحواف لإزالة البكسلات المنفردة
     */
    private fun refineEdges(mask: FloatArray, width: Int, height: Int): FloatArray {
        val result = mask.copyOf()
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                val currentValue = mask[index]
                
                // فحص المناطق الانتقالية فقط
                if (currentValue in 0.1f..0.9f) {
                    // حساب عدد البكسلات المجاورة في خلفية/مقدمة
                    var backgroundNeighbors = 0
                    var foregroundNeighbors = 0
                    
                    for (ky in -1..1) {
                        for (kx in -1..1) {
                            if (kx == 0 && ky == 0) continue
                            
                            val neighborIndex = (y + ky) * width + (x + kx)
                            val neighborValue = mask[neighborIndex]
                            
                            if (neighborValue > 0.5f) {
                                foregroundNeighbors++
                            } else {
                                backgroundNeighbors++
                            }
                        }
                    }
                    
                    // إزالة البكسلات المنفردة
                    if (backgroundNeighbors >= 6) {
                        result[index] = 0f
                    } else if (foregroundNeighbors >= 6) {
                        result[index] = 1f
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * يحسن التدرج في المناطق المختلطة
     */
    private fun enhanceFeathering(mask: FloatArray, width: Int, height: Int): FloatArray {
        val result = mask.copyOf()
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val currentValue = mask[index]
                
                // تحسين المناطق التي تحتاج تدرج لطيف
                if (currentValue in 0.1f..0.9f) {
                    // حساب التدرج المحلي
                    var localSum = 0f
                    var neighborCount = 0
                    
                    for (ky in -2..2) {
                        for (kx in -2..2) {
                            val nx = (x + kx).coerceIn(0, width - 1)
                            val ny = (y + ky).coerceIn(0, height - 1)
                            
                            localSum += mask[ny * width + nx]
                            neighborCount++
                        }
                    }
                    
                    val localMean = localSum / neighborCount
                    
                    // دمج التدرج المحلي للحصول على تدرج أكثر طبيعية
                    val gradientStrength = (1f - abs(currentValue - 0.5f) * 2f).coerceIn(0f, 1f)
                    val enhancedValue = currentValue * (1f - gradientStrength * 0.3f) + 
                                       localMean * (gradientStrength * 0.3f)
                    
                    result[index] = enhancedValue
                }
            }
        }
        
        return result
    }
    
    /**
     * يحمي التفاصيل المهمة أثناء التنظيف
     */
    private fun protectDetails(
        optimizedMask: FloatArray,
        originalMask: FloatArray,
        width: Int,
        height: Int
    ): FloatArray {
        val result = optimizedMask.copyOf()
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = y * width + x
                val optimizedValue = optimizedMask[i]
                val originalValue = originalMask[i]
                
                // حماية التفاصيل المهمة (الأطراف الحادة)
                if (originalValue > 0.8f && optimizedValue < originalValue * 0.9f) {
                    // حافظ على بعض التفاصيل الأصلية
                    result[i] = originalValue * 0.7f + optimizedValue * 0.3f
                } else if (originalValue < 0.2f && optimizedValue > originalValue * 1.5f) {
                    // منع إضافة تفاصيل وهمية
                    result[i] = originalValue * 0.8f + optimizedValue * 0.2f
                }
            }
        }
        
        return result
    }
    
    /**
     * يولد نواة غاوسي
     */
    private fun generateGaussianKernel(size: Int, sigma: Float): FloatArray {
        // Builds a 1D kernel of the given length centred on size / 2, with weights exp(-x^2 / (2
        // sigma^2)), then divides each weight by their sum so they add up to 1. For size 3 and
        // sigma 0.5, the raw weights of about 0.135, 1 and 0.135 normalize to about 0.106, 0.787
        // and 0.106.
        val kernel = FloatArray(size)
        val center = size / 2
        var sum = 0f
        
        for (i in 0 until size) {
            val x = i - center
            kernel[i] = kotlin.math.exp(-(x * x) / (2 * sigma * sigma)).toFloat()
            sum += kernel[i]
        }
        
        // تطبيع النواة
        for (i in 0 until size) {
            kernel[i] /= sum
        }
        
        return kernel
    }
    
    /**
     * يحلل الحواف لتحديد الأنماط المختلفة
     */
    private fun analyzeEdges(mask: FloatArray, width: Int, height: Int): EdgeInfo {
        // Fills magnitude, angle, edge flag and edge type for interior pixels only. The one-pixel
        // border keeps magnitude 0, direction 0 and type 0 and is never flagged, so every stage
        // that tests isEdgePixel skips border pixels.
        val edgeMap = FloatArray(mask.size)
        val edgeDirection = FloatArray(mask.size)
        val edgeType = IntArray(mask.size) // 0: عادي, 1: حاد, 2: ناعم, 3: مكسور
        val isEdgePixel = BooleanArray(mask.size)
        
        // حساب مشتقات الدرجة الأولى
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                val value = mask[index]
                
                // حساب التدرج بمرشح شبيه بـ Sobel
                val gx = (mask[(y - 1) * width + x + 1] - mask[(y - 1) * width + x - 1]) * 2f +
                        (mask[index + 1] - mask[index - 1]) +
                        (mask[(y + 1) * width + x + 1] - mask[(y + 1) * width + x - 1]) * 2f
                
                val gy = (mask[(y + 1) * width + x - 1] - mask[(y - 1) * width + x - 1]) * 2f +
                        (mask[(y + 1) * width + x] - mask[(y - 1) * width + x]) +
                        (mask[(y + 1) * width + x + 1] - mask[(y - 1) * width + x + 1]) * 2f
                
                // Magnitude is the Euclidean length of (gx, gy). A hard step from 0 on the left
                // column to 1 on the right column gives gx = 2 + 1 + 2 = 5 and gy = 0, which is
                // far above the thresholds below.
                val magnitude = sqrt(gx * gx + gy * gy)
                edgeMap[index] = magnitude
                
                // atan2 returns radians in (-pi, pi], and the angle points from lower toward
                // higher mask values, that is, toward the foreground.
                if (magnitude > 0.01f) {
                    edgeDirection[index] = atan2(gy, gx)
                }
                
                // الحافة: منطقة انتقالية ذات تدرج كافٍ
                isEdgePixel[index] = value in 0.1f..0.9f && magnitude > 0.05f
                
                // تصنيف نوع الحافة
                if (isEdgePixel[index]) {
                    // A pixel is an edge only if its own value lies in the transition band [0.1,
                    // 0.9] and its magnitude exceeds 0.05. Only flagged pixels get a type; all
                    // others stay 0.
                    edgeType[index] = analyzeEdgeType(mask, width, height, x, y, magnitude)
                }
            }
        }
        
        // EdgeInfo is a data class holding arrays, so its generated equals and hashCode compare
        // those arrays by reference. It serves only as a holder passed to later stages.
        return EdgeInfo(edgeMap, edgeDirection, edgeType, isEdgePixel)
    }
    
    /**
     * يحلل نوع الحافة المحلية
     */
    private fun analyzeEdgeType(mask: FloatArray, width: Int, height: Int, x: Int, y: Int, magnitude: Float): Int {
        val index = y * width + x
        
        // حساب التباين المحلي
        var strongTransitions = 0
        // Each of the 8 neighbors counts as strong if it differs from the center by more than 0.3,
        // or as medium if it differs by more than 0.1. Separately, the loop records whether any
        // neighbor lies in the transition band.
        var mediumTransitions = 0
        var hasIntermediateValues = false
        
        for (ky in -1..1) {
            for (kx in -1..1) {
                if (kx == 0 && ky == 0) continue
                
                val nx = (x + kx).coerceIn(0, width - 1)
                val ny = (y + ky).coerceIn(0, height - 1)
                val neighborValue = mask[ny * width + nx]
                val diff = abs(mask[index] - neighborValue)
                
                if (diff > 0.3f) strongTransitions++
                else if (diff > 0.1f) mediumTransitions++
                
                if (neighborValue in 0.1f..0.9f) {
                    hasIntermediateValues = true
                }
            }
        }
        
        // تصنيف نوع الحافة
        return when {
            // The checks run in this order, so a pixel with no neighbor in [0.1, 0.9] is type 2
            // whatever its counts. With a mid-range neighbor present, 4 strong differences give
            // type 1, 1 strong and 3 medium give type 0, and 2 strong and 2 medium give type 3.
            !hasIntermediateValues -> 2 // حافة ناعمة
            strongTransitions >= 4 -> 1 // حافة حادة
            mediumTransitions >= 3 -> 0 // حافة عادية
            else -> 3 // حافة مكسورة
        }
    }
    
    /**
     * يطبق تنعيم متقدم بناءً على نوع الحافة
     */
    private fun applyAdvancedSmoothing(
        mask: FloatArray,
        width: Int,
        height: Int,
        edgeInfo: EdgeInfo
    ): FloatArray {
        // A global blur with radius 0.8 (a 3-tap kernel) runs first, and edge pixels are then
        // re-smoothed according to their type. A selective blur with radius 1.5 finishes the
        // stage. Types 1, 2, 3 and 0 map to local radii 2.5, 1.5, 1.0 and 0.8.
        val result = mask.copyOf()
        
        // تطبيق تنعيم مختلف لكل نوع حافة
        val smoothedMask = applyGaussianBlur(result, width, height, radius = 0.8f)
        
        // تحسين إضافي للمناطق المختلفة
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                
                // smoothedMask is updated in place while applyLocalSmoothing reads it. Because the
                // scan is row-major, each edge pixel sees already re-smoothed values from edge
                // pixels above it and to its left.
                if (edgeInfo.isEdgePixel[index]) {
                    val edgeType = edgeInfo.edgeType[index]
                    val edgeStrength = edgeInfo.edgeMap[index]
                    
                    when (edgeType) {
                        1 -> { // حافة حادة - تنعيم قوي لإزالة الأقواس
                            smoothedMask[index] = applyLocalSmoothing(smoothedMask, width, height, x, y, 2.5f)
                        }
                        2 -> { // حافة ناعمة - تنعيم متوسط للحفاظ على التدرج
                            smoothedMask[index] = applyLocalSmoothing(smoothedMask, width, height, x, y, 1.5f)
                        }
                        3 -> { // حافة مكسورة - تنعيم أقوى لإصلاح الفجوات
                            smoothedMask[index] = applyLocalSmoothing(smoothedMask, width, height, x, y, 1.0f)
                        }
                        else -> { // حافة عادية - تنعيم خفيف
                            smoothedMask[index] = applyLocalSmoothing(smoothedMask, width, height, x, y, 0.8f)
                        }
                    }
                }
            }
        }
        
        // مرحلة إضافية لإزالة النتوءات الحادة
        val finalSmoothed = applySelectiveBlur(smoothedMask, width, height, radius = 1.5f)
        
        return finalSmoothed
    }
    
    /**
     * يطبق تنعيم محلي لنقطة معينة
     */
    private fun applyLocalSmoothing(
        mask: FloatArray,
        width: Int,
        height: Int,
        centerX: Int,
        centerY: Int,
        radius: Float
    ): Float {
        // The window is capped at 5 by 5, but sigma stays the requested radius. 2.5 gives 6,
        // capped to 5; 1.5 gives 4, bumped to 5; 1.0 and 0.8 both give 3. Types 1 and 2 therefore
        // share a window size and differ only in how flat the weights are.
        var kernelSize = (2 * radius + 1).toInt().coerceAtMost(5)
        // ضمان أن حجم النواة فردي
        if (kernelSize % 2 == 0) {
            kernelSize++
        }
        val halfKernel = kernelSize / 2
        val kernel = generateGaussianKernel(kernelSize, radius)
        
        var sum = 0f
        var weightSum = 0f
        
        for (ky in -halfKernel..halfKernel) {
            for (kx in -halfKernel..halfKernel) {
                val px = (centerX + kx).coerceIn(0, width - 1)
                val py = (centerY + ky).coerceIn(0, height - 1)
                
                val kernelWeight = kernel[kx + halfKernel] * kernel[ky + halfKernel]
                
                sum += mask[py * width + px] * kernelWeight
                weightSum += kernelWeight
            }
        }
        
        // Returns the weighted window average for one pixel and leaves mask untouched; the caller
        // writes the value back.
        return if (weightSum > 0) sum / weightSum else mask[centerY * width + centerX]
    }
    
    /**
     * يصحح الحواف المكسورة
     */
    private fun repairEdges(
        mask: FloatArray,
        width: Int,
        height: Int,
        edgeInfo: EdgeInfo
    ): FloatArray {
        // Every neighborhood is read from mask and written into result, so repairs within one call
        // never feed each other. Only interior edge pixels change: type 3 is interpolated along
        // the edge, type 1 is median filtered, type 2 is set by a neighbor vote, and type 0 is
        // copied through.
        val result = mask.copyOf()
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                if (edgeInfo.isEdgePixel[index]) {
                    val edgeType = edgeInfo.edgeType[index]
                    
                    when (edgeType) {
                        3 -> { // حافة مكسورة - إصلاحها
                            result[index] = interpolateEdge(mask, width, height, x, y, edgeInfo)
                        }
                        1 -> { // حافة حادة - ناعمة ولكن حافظ على الخطوط الرئيسية
                            result[index] = applyMedianFilter(mask, width, height, x, y)
                        }
                        2 -> { // حافة ناعمة - دعم الانتقال السلس
                            result[index] = applyNeighborhoodVoting(mask, width, height, x, y)
                        }
                        else -> {
                            // حافة عادية - للحفاظ عليها كما هي
                        }
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * يطبق مرشح الوسيط لإزالة الضوضاء
     */
    private fun applyMedianFilter(mask: FloatArray, width: Int, height: Int, x: Int, y: Int): Float {
        // Collects all nine values of the 3 by 3 window, including the center, with clamped
        // borders. After sorting, index 9 / 2 = 4 holds the exact median; for example, five values
        // of 1 and four of 0 give 1.
        val neighbors = mutableListOf<Float>()
        
        for (ky in -1..1) {
            for (kx in -1..1) {
                val nx = (x + kx).coerceIn(0, width - 1)
                val ny = (y + ky).coerceIn(0, height - 1)
                neighbors.add(mask[ny * width + nx])
            }
        }
        
        neighbors.sort()
        return neighbors[neighbors.size / 2]
    }
    
    /**
     * يطبق تصويت الجوار للحواف الناعمة
     */
    private fun applyNeighborhoodVoting(mask: FloatArray, width: Int, height: Int, x: Int, y: Int): Float {
        // Splits the eight neighbors at 0.5, counting exactly 0.5 as background, and returns the
        // mean of the larger group. For example, five neighbors above 0.5 summing to 4.5 give 0.9.
        // A 4 to 4 tie keeps the center value, and because there are always eight neighbors, the
        // winning group is never empty.
        var backgroundVotes = 0
        var foregroundVotes = 0
        var backgroundSum = 0f
        var foregroundSum = 0f
        
        for (ky in -1..1) {
            for (kx in -1..1) {
                if (kx == 0 && ky == 0) continue
                
                val nx = (x + kx).coerceIn(0, width - 1)
                val ny = (y + ky).coerceIn(0, height - 1)
                val value = mask[ny * width + nx]
                
                if (value > 0.5f) {
                    foregroundVotes++
                    foregroundSum += value
                } else {
                    backgroundVotes++
                    backgroundSum += value
                }
            }
        }
        
        return when {
            foregroundVotes > backgroundVotes -> foregroundSum / foregroundVotes
            backgroundVotes > foregroundVotes -> backgroundSum / backgroundVotes
            else -> mask[y * width + x]
        }
    }
    
    /**
     * يستكمل الحواف المكسورة
     */
    private fun interpolateEdge(
        mask: FloatArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        edgeInfo: EdgeInfo
    ): Float {
        // This is the gradient angle from analyzeEdges; samples run perpendicular to it, along the
        // edge. It stays 0, so samples point along +y, where the magnitude was at most 0.01.
        val direction = edgeInfo.edgeDirection[y * width + x]
        val dx = -sin(direction)
        val dy = cos(direction)
        
        var sum = 0f
        var weightSum = 0f
        
        // استكمال في اتجاه الحافة
        for (t in -2..2) {
            if (t == 0) continue
            
            // Coordinates here are effectively non-negative, so toInt acts as floor before
            // clamping. With x = 5 and dx = 0.7, t = 1 and 2 land on columns 5 and 6, while t = -1
            // and -2 land on columns 4 and 3. A positive step can therefore land on the center
            // pixel itself.
            val px = (x + t * dx).toInt().coerceIn(0, width - 1)
            val py = (y + t * dy).toInt().coerceIn(0, height - 1)
            val index = py * width + px
            
            if (edgeInfo.isEdgePixel[index]) {
                // Only samples flagged as edge pixels in EdgeInfo count, weighted 1/2 at distance
                // one and 1/3 at distance two. The result is a 50/50 blend of the center value and
                // that weighted mean; with no edge samples, the center value is kept.
                val weight = 1f / (abs(t) + 1)
                sum += mask[index] * weight
                weightSum += weight
            }
        }
        
        return if (weightSum > 0) {
            mask[y * width + x] * 0.5f + sum / weightSum * 0.5f
        } else {
            mask[y * width + x]
        }
    }
    
    /**
     * يضمن استمرارية الحواف
     */
    private fun ensureEdgeContinuity(
        mask: FloatArray,
        width: Int,
        height: Int,
        edgeInfo: EdgeInfo
    ): FloatArray {
        // A flagged interior pixel with fewer than two flagged neighbors among its eight is
        // treated as isolated. It is replaced by a distance-weighted average of its 5 by 5
        // surroundings.
        val result = mask.copyOf()
        
        // تتبع الحواف وتوصيل القطع المقطوعة
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                if (edgeInfo.isEdgePixel[index]) {
                    // فحص الاستمرارية مع الجوار
                    var neighborEdgeCount = 0
                    
                    for (ky in -1..1) {
                        for (kx in -1..1) {
                            if (kx == 0 && ky == 0) continue
                            
                            val nx = (x + kx).coerceIn(0, width - 1)
                            val ny = (y + ky).coerceIn(0, height - 1)
                            val neighborIndex = ny * width + nx
                            
                            if (edgeInfo.isEdgePixel[neighborIndex]) {
                                neighborEdgeCount++
                            }
                        }
                    }
                    
                    // إذا كانت الحافة منفردة، حاول ربطها
                    if (neighborEdgeCount < 2) {
                        // result is both read and written here, so an isolated pixel replaced
                        // earlier in the scan feeds into the averages of later ones within two
                        // pixels.
                        result[index] = interpolateFromNeighbors(result, width, height, x, y)
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * يستكمل القيمة من الجوار
     */
    private fun interpolateFromNeighbors(
        mask: FloatArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int
    ): Float {
        var sum = 0f
        var weightSum = 0f
        
        for (ky in -2..2) {
            for (kx in -2..2) {
                if (kx == 0 && ky == 0) continue
                
                val nx = (x + kx).coerceIn(0, width - 1)
                val ny = (y + ky).coerceIn(0, height - 1)
                
                val distance = sqrt((kx * kx + ky * ky).toFloat())
                // Each of the 24 non-center cells in the 5 by 5 window gets weight 1 / (distance +
                // 1). Direct neighbors get 0.5, diagonals about 0.414, cells at distance 2 get
                // 1/3, cells at sqrt 5 about 0.309, and corners about 0.261.
                val weight = 1f / (distance + 1f)
                
                sum += mask[ny * width + nx] * weight
                weightSum += weight
            }
        }
        
        // The center cell is excluded from the window, so the returned value ignores the pixel's
        // own value.
        return if (weightSum > 0) sum / weightSum else mask[y * width + x]
    }
    
    /**
     * يطبق تدرج متقدم على الحواف
     */
    private fun applyAdvancedFeathering(
        mask: FloatArray,
        width: Int,
        height: Int,
        edgeInfo: EdgeInfo
    ): FloatArray {
        val result = mask.copyOf()
        
        // تطبيق تدرج متعدد المراحل على بكسلات الحواف
        for (radius in 1..3) {
            // Pass i (1 to 3) pairs a feather mask with search radius 2i and a Gaussian blur with
            // radius i, using kernels of 3, 5 and 7 taps. Both are computed from the incoming mask
            // rather than from result, so only the blending accumulates across passes.
            val featherMask = generateFeatherMask(mask, width, height, radius.toFloat() * 2f)
            val blurredMask = applyGaussianBlur(mask, width, height, radius.toFloat())
            
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val index = y * width + x
                    
                    if (edgeInfo.isEdgePixel[index]) {
                        // دمج تدريجي للتدرج
                        val blendFactor = featherMask[index] * 0.3f
                        // blendFactor is at most 0.3 per pass; a feather value of 0.5, for
                        // example, gives 0.15, so 15 percent of the blurred value replaces the
                        // current one. Wherever the feather mask is 0, that pass leaves the pixel
                        // unchanged.
                        result[index] = result[index] * (1f - blendFactor) + 
                                       blurredMask[index] * blendFactor
                    }
                }
            }
        }
        
        // تطبيق تدرج إضافي للمناطق الانتقالية
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val value = result[index]
                
                if (value in 0.1f..0.9f) {
                    // تطبيق تدرج sigmoid للحصول على انتقال أكثر نعومة
                    val normalized = (value - 0.5f)
                    val smoothFactor = 1f - abs(normalized) * 2f
                    val sigmoidValue = 1f / (1f + kotlin.math.exp(-normalized * 10f))
                    
                    // Values in [0.1, 0.9] after the passes are nudged toward a logistic curve of
                    // slope 10 centred on 0.5, with a weight of up to 20 percent that grows as
                    // values near 0.5. For example, 0.6 gives smoothFactor 0.8 and a sigmoid of
                    // about 0.731, for a result of about 0.621. Exactly 0.5 stays 0.5.
                    result[index] = value * (1f - smoothFactor * 0.2f) + 
                                   sigmoidValue * (smoothFactor * 0.2f)
                }
            }
        }
        
        return result
    }
    
    /**
     * يولد قناع للتدرج
     */
    private fun generateFeatherMask(mask: FloatArray, width: Int, height: Int, radius: Float): FloatArray {
        // Pixels outside [0.1, 0.9] get 0. A transition pixel below 0.5 searches a square of
        // half-width radius for neighbors above 0.9, while one above 0.5 searches for neighbors
        // below 0.1. The nearest match's distance divided by radius, clamped to [0, 1], becomes
        // the pixel's value.
        val result = FloatArray(mask.size)
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val value = mask[index]
                
                if (value in 0.1f..0.9f) {
                    // حساب المسافة إلى أقرب حافة
                    var minDistance = Float.MAX_VALUE
                    // 0.5 is kept when no match is in range, and also for a pixel of exactly 0.5,
                    // which matches neither search. With radius 4, a match at distance 2 also
                    // gives 0.5, while a match at distance 1 gives 0.25.
                    var featherValue = 0.5f
                    
                    for (ky in -radius.toInt()..radius.toInt()) {
                        for (kx in -radius.toInt()..radius.toInt()) {
                            val nx = (x + kx).coerceIn(0, width - 1)
                            val ny = (y + ky).coerceIn(0, height - 1)
                            val neighborValue = mask[ny * width + nx]
                            
                            if (neighborValue > 0.9f && value < 0.5f) {
                                val distance = sqrt((kx * kx + ky * ky).toFloat())
                                minDistance = minOf(minDistance, distance)
                            } else if (neighborValue < 0.1f && value > 0.5f) {
                                val distance = sqrt((kx * kx + ky * ky).toFloat())
                                minDistance = minOf(minDistance, distance)
                            }
                        }
                    }
                    
                    // حساب قيمة التدرج بناءً على المسافة
                    if (minDistance < Float.MAX_VALUE) {
                        featherValue = (minDistance / radius).coerceIn(0f, 1f)
                    }
                    
                    result[index] = featherValue
                }
            }
        }
        
        return result
    }
    
    /**
     * يحسن التفاصيل الدقيقة
     */
    private fun enhanceDetails(
        optimizedMask: FloatArray,
        originalMask: FloatArray,
        width: Int,
        height: Int,
        edgeInfo: EdgeInfo
    ): FloatArray {
        // The three rules below run in sequence on result, so when more than one applies, the
        // later rule overwrites the earlier one. Each blend uses optimizedValue, not the value
        // just written.
        val result = optimizedMask.copyOf()
        
        // تحديد مناطق التفاصيل
        val detailMap = detectDetailRegions(originalMask, width, height)
        
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val optimizedValue = optimizedMask[index]
                val originalValue = originalMask[index]
                
                // حماية التفاصيل المهمة
                if (detailMap[index] > 0.5f) {
                    // مناطق التفاصيل - حافظ على بعض التفاصيل الأصلية
                    if (originalValue > 0.3f) {
                        // Only detail pixels whose original value is above 0.3 get this 60/40
                        // blend.
                        result[index] = optimizedValue * 0.6f + originalValue * 0.4f
                    }
                }
                
                // منع فقدان التفاصيل الشديدة
                if (originalValue > 0.8f && optimizedValue < originalValue * 0.85f) {
                    // For example, an original of 1 and an optimized value of 0.5 give 0.7 + 0.15
                    // = 0.85.
                    result[index] = originalValue * 0.7f + optimizedValue * 0.3f
                }
                
                // منع إضافة تفاصيل وهمية
                if (originalValue < 0.2f && optimizedValue > originalValue * 1.3f) {
                    // With an original of 0, any positive optimized value qualifies and the result
                    // is 20 percent of it; for example, 0.4 becomes 0.08.
                    result[index] = originalValue * 0.8f + optimizedValue * 0.2f
                }
            }
        }
        
        return result
    }
    
    /**
     * يكتشف مناطق التفاصيل المهمة
     */
    private fun detectDetailRegions(mask: FloatArray, width: Int, height: Int): FloatArray {
        val detailMap = FloatArray(mask.size)
        
        for (y in 1 until height - 1) {
            // Border pixels keep a score of 0 and are never treated as detail.
            for (x in 1 until width - 1) {
                val index = y * width + x
                
                // حساب التباين المحلي
                var localVariance = 0f
                var neighborCount = 0
                val centerValue = mask[index]
                
                for (ky in -1..1) {
                    for (kx in -1..1) {
                        val neighborValue = mask[(y + ky) * width + (x + kx)]
                        localVariance += abs(centerValue - neighborValue)
                        neighborCount++
                    }
                }
                
                // The sum covers all nine cells, including the center, which contributes 0, and is
                // divided by 9. After scaling by 5, a mean difference of 0.2 already saturates at
                // 1. For example, three neighbors differing by 1 give 3 / 9 * 5 = 1.67, clamped to
                // 1. enhanceDetails needs a score above 0.5, meaning summed differences above 0.9.
                val averageVariance = localVariance / neighborCount
                
                // مناطق التفاصيل لها تباين عالي
                detailMap[index] = (averageVariance * 5f).coerceIn(0f, 1f)
            }
        }
        
        return detailMap
    }
    
    /**
     * يضمن اتساق الحواف
     */
    private fun ensureEdgeConsistency(mask: FloatArray, width: Int, height: Int): FloatArray {
        val result = mask.copyOf()
        
        // تطبيق معالجة سريعة لضمان الاتساق
        for (iteration in 0..1) {
            // Runs two full passes and updates result in place, so values changed earlier in a
            // pass, or in the first pass, affect later checks.
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val index = y * width + x
                    val currentValue = result[index]
                    
                    if (currentValue in 0.1f..0.9f) {
                        // فحص الاتساق مع الجوار
                        var neighborCount = 0
                        var neighborSum = 0f
                        var hasExtremeDifference = false
                        
                        for (ky in -1..1) {
                            for (kx in -1..1) {
                                if (kx == 0 && ky == 0) continue
                                
                                val neighborValue = result[(y + ky) * width + (x + kx)]
                                neighborSum += neighborValue
                                neighborCount++
                                
                                if (abs(currentValue - neighborValue) > 0.4f) {
                                    hasExtremeDifference = true
                                }
                            }
                        }
                        
                        // إذا كانت هناك تناقضات شديدة، اعدل القيمة
                        if (hasExtremeDifference && neighborCount > 0) {
                            val neighborAverage = neighborSum / neighborCount
                            // A transition pixel with any neighbor more than 0.4 away moves
                            // halfway toward the mean of its eight neighbors; for example, 0.5
                            // with neighbors averaging 0.9 becomes 0.7.
                            result[index] = currentValue * 0.5f + neighborAverage * 0.5f
                        }
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * التنظيف النهائي والتحسين الدقيق
     */
    private fun finalFineTuning(
        optimizedMask: FloatArray,
        originalMask: FloatArray,
        width: Int,
        height: Int
    ): FloatArray {
        val result = optimizedMask.copyOf()
        
        // مرحلة أخيرة من التنعيم الدقيق جداً
        val finalSmoothed = applyGaussianBlur(result, width, height, radius = 0.5f)
        
        // The radius 0.5 blur uses a 3-tap kernel of about 0.106, 0.787 and 0.106 per axis, so in
        // 2D the center keeps roughly 62 percent of the weight.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val smoothedValue = finalSmoothed[index]
                val originalValue = originalMask[index]
                
                // إذا ابتعدت القيمة كثيراً عن الأصلي، أعد جزءاً منه
                if (abs(smoothedValue - originalValue) > 0.3f) {
                    // Where the blurred value strays more than 0.3 from the input, 30 percent of
                    // the input is mixed back in; for example, an original of 1 and a smoothed
                    // value of 0.6 give 0.3 + 0.42 = 0.72.
                    finalSmoothed[index] = originalValue * 0.3f + smoothedValue * 0.7f
                }
                
                // تطبيع النتيجة
                finalSmoothed[index] = finalSmoothed[index].coerceIn(0f, 1f)
            }
        }
        
        // finalSmoothed is a new array from applyGaussianBlur, modified in place and returned;
        // result serves only as the blur source.
        return finalSmoothed
    }
    
    /**
     * معلومات الحواف المحللة
     */
    private data class EdgeInfo(
        val edgeMap: FloatArray,
        val edgeDirection: FloatArray,
        val edgeType: IntArray,
        val isEdgePixel: BooleanArray
    )
}
