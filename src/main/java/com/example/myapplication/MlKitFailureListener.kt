/*
 * Turns an ML Kit task failure into a coroutine failure by logging the exception and resuming the
 * suspended caller with it as a thrown error.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class MlKitFailureListener(
    private val continuation: CancellableContinuation<Bitmap>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.e("ClassicRemoveBg", "ML Kit 分割失败", exception)
        continuation.resumeWithException(exception)
    }
}
