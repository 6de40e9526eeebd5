/*
 * Holds sixteen values, among them a TextureView, ProgressBar, ImageView and Context. On run, it
 * passes them in the same order to the static `$r8$lambda$nG42uiVS_TQodLBkGkDiv8_z1BY` of
 * `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.
 */
package com.example.myapplication

import android.content.Context
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1$$ExternalSyntheticLambda0`(
    @JvmField val `f$0`: TextureView,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: Map<*, *>,
    @JvmField val `f$4`: Map<*, *>,
    @JvmField val `f$5`: ProgressBar,
    @JvmField val `f$6`: ImageView,
    @JvmField val `f$7`: ViewPager2,
    @JvmField val `f$8`: Ref.IntRef,
    @JvmField val `f$9`: Map<*, *>,
    @JvmField val `f$10`: Ref.ObjectRef<*>,
    @JvmField val `f$11`: Handler,
    @JvmField val `f$12`: FrameLayout,
    @JvmField val `f$13`: View,
    @JvmField val `f$14`: View,
    @JvmField val `f$15`: Context
) : Runnable {

    override fun run() {
        // The sixteen arguments are positional, so adding or reordering a field here needs the
        // same change in the target's parameter list. The Ref.IntRef and Ref.ObjectRef are shared
        // mutable boxes, not snapshots of their values.
        `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.`$r8$lambda$nG42uiVS_TQodLBkGkDiv8_z1BY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`
        )
    }
}
