/*
 * Holds eleven values and on run forwards them unchanged to the static
 * `$r8$lambda$I54TaD6l_asSM2dtiGoc_R9f_c0` of `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.
 * It has no behaviour of its own.
 */
package com.example.myapplication

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Map<*, *>,
    @JvmField val `f$2`: Map<*, *>,
    @JvmField val `f$3`: Map<*, *>,
    @JvmField val `f$4`: ViewPager2,
    @JvmField val `f$5`: Ref.ObjectRef<*>,
    @JvmField val `f$6`: Handler,
    @JvmField val `f$7`: Ref.IntRef,
    @JvmField val `f$8`: FrameLayout,
    @JvmField val `f$9`: View,
    @JvmField val `f$10`: View
) : Runnable {

    override fun run() {
        // The three Map fields keep their order, and the target tells them apart only by position.
        `VideoPickerBottomSheet$VideoAdapter$bindVideo$3$1`.`$r8$lambda$I54TaD6l_asSM2dtiGoc_R9f_c0`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`,
            `f$6`, `f$7`, `f$8`, `f$9`, `f$10`
        )
    }
}
