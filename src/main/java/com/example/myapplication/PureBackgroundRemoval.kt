/*
 * Removes a plain background by passing the bitmap's packed pixels to PureBackgroundRemover with
 * no progress callback. It then copies the result into a new ARGB_8888 bitmap of the same size.
 */
package com.example.myapplication

import android.graphics.Bitmap
import com.example.myapplication.background_removal.pure_background.PureBackgroundRemover

class PureBackgroundRemoval(
    private val bitmap: Bitmap
) {
    suspend fun process(): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        val remover = PureBackgroundRemover()
        // setPixels below needs the result to hold at least width × height pixels.
        val resultPixels = remover.removeBackground(
            pixels, bitmap.width, bitmap.height, null, 30
        )
        
        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        resultBitmap.setPixels(resultPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return resultBitmap
    }
}
