/*
 * Runs the complex-background remover on a bitmap's packed ARGB pixels and builds a same-sized
 * ARGB_8888 bitmap from the returned pixels. Progress reaches the activity's third level through
 * ComplexBackgroundProgressCallback.
 */
package com.example.myapplication

import android.graphics.Bitmap
import com.example.myapplication.background_removal.complex_background.ComplexBackgroundRemover

class ComplexBackgroundRemoval(
    private val bitmap: Bitmap,
    private val activity: ClassicImageRemoveBackgroundActivity,
    private val level1Progress: Int,
    private val level2Progress: Int
) {
    suspend fun process(): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride equals the width, so rows are packed back to back with no padding.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        val remover = ComplexBackgroundRemover()
        val progressCallback = ComplexBackgroundProgressCallback(activity, level1Progress, level2Progress)
        
        val resultPixels = remover.removeBackground(
            pixels, bitmap.width, bitmap.height, progressCallback
        )
        
        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        resultBitmap.setPixels(resultPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return resultBitmap
    }
}
