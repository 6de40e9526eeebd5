/*
 * Holds thirteen values, including a Context and a List, and on run forwards them unchanged to
 * VideoAdapter's static `$r8$lambda$hsmhpJFbAwAgZ2AUZ277rB6cHZE`. Nothing is checked or copied
 * here.
 */
package com.example.myapplication

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: Map<*, *>,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: Map<*, *>,
    @JvmField val `f$4`: Map<*, *>,
    @JvmField val `f$5`: Context,
    @JvmField val `f$6`: ViewPager2,
    @JvmField val `f$7`: Ref.ObjectRef<*>,
    @JvmField val `f$8`: Handler,
    @JvmField val `f$9`: Ref.IntRef,
    @JvmField val `f$10`: FrameLayout,
    @JvmField val `f$11`: View,
    @JvmField val `f$12`: View
) : Runnable {

    override fun run() {
        // The Context, views and Handler stay reachable for as long as this Runnable does, for
        // example while it waits in a Handler queue. Changes made through the Ref boxes before it
        // runs are visible to the target.
        VideoPickerBottomSheet.VideoAdapter.`$r8$lambda$hsmhpJFbAwAgZ2AUZ277rB6cHZE`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`,
            `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`
        )
    }
}
