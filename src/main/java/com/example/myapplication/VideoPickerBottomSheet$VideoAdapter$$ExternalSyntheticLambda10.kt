/*
 * Holds thirteen values given at construction and, when run as a Runnable, passes them in the same
 * order to VideoAdapter's static `$r8$lambda$IkLwRAh1fKjZSDpHVqPuRHcysS8`. It keeps no other state
 * and does no work of its own.
 */
package com.example.myapplication

import android.media.MediaPlayer
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$$ExternalSyntheticLambda10`(
    @JvmField val `f$0`: TextureView,
    @JvmField val `f$1`: MediaPlayer,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Map<*, *>,
    @JvmField val `f$4`: Map<*, *>,
    @JvmField val `f$5`: Map<*, *>,
    @JvmField val `f$6`: ViewPager2,
    @JvmField val `f$7`: Ref.ObjectRef<*>,
    @JvmField val `f$8`: Handler,
    @JvmField val `f$9`: Ref.IntRef,
    @JvmField val `f$10`: FrameLayout,
    @JvmField val `f$11`: View,
    @JvmField val `f$12`: View
) : Runnable {

    override fun run() {
        // The argument order must match the target's parameters exactly. The Ref.ObjectRef and
        // Ref.IntRef boxes are passed as shared objects, so the target sees their contents as they
        // are at run time, not as they were at construction.
        VideoPickerBottomSheet.VideoAdapter.`$r8$lambda$IkLwRAh1fKjZSDpHVqPuRHcysS8`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`,
            `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`
        )
    }
}
