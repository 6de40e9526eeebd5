// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit, not served):
// only fromBitmap, which the background-removal screen calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The bitmap is turned upright by rotationDegrees, as the detector sees it. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
