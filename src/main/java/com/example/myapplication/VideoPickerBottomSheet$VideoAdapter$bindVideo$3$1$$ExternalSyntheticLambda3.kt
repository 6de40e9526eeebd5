/*
 * Holds sixteen values, including a MediaPlayer, its SurfaceTexture and the TextureView,
 * ProgressBar and ImageView. On run, it hands them in order to the static
 * `$r8$lambda$uM1_YEq53r4W5W3ZI9F3GRFfUsg` of `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.
 */
package com.example.myapplication

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: TextureView,
    @JvmField val `f$1`: MediaPlayer,
    @JvmField val `f$2`: Map<*, *>,
    @JvmField val `f$3`: Int,
    @JvmField val `f$4`: SurfaceTexture,
    @JvmField val `f$5`: ProgressBar,
    @JvmField val `f$6`: ImageView,
    @JvmField val `f$7`: ViewPager2,
    @JvmField val `f$8`: Ref.IntRef,
    @JvmField val `f$9`: Map<*, *>,
    @JvmField val `f$10`: Map<*, *>,
    @JvmField val `f$11`: Ref.ObjectRef<*>,
    @JvmField val `f$12`: Handler,
    @JvmField val `f$13`: FrameLayout,
    @JvmField val `f$14`: View,
    @JvmField val `f$15`: View
) : Runnable {

    override fun run() {
        // The MediaPlayer and SurfaceTexture are those given at construction, so the target works
        // on them as they are when this runs. If either has been released in the meantime, it is
        // still passed on, because nothing here checks its state.
        `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.`$r8$lambda$uM1_YEq53r4W5W3ZI9F3GRFfUsg`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`
        )
    }
}
