/*
 * Serves as a MediaPlayer.OnPreparedListener built from twelve values. When a player reports it is
 * prepared, it calls VideoAdapter's static `$r8$lambda$WTuU3BCI82UNLRWlG_q3PqQo5oQ` with those
 * twelve values in order.
 */
package com.example.myapplication

import android.media.MediaPlayer
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

class `VideoPickerBottomSheet$VideoAdapter$$ExternalSyntheticLambda11`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Map<*, *>,
    @JvmField val `f$2`: TextureView,
    @JvmField val `f$3`: Map<*, *>,
    @JvmField val `f$4`: Map<*, *>,
    @JvmField val `f$5`: ViewPager2,
    @JvmField val `f$6`: Ref.ObjectRef<*>,
    @JvmField val `f$7`: Handler,
    @JvmField val `f$8`: Ref.IntRef,
    @JvmField val `f$9`: FrameLayout,
    @JvmField val `f$10`: View,
    @JvmField val `f$11`: View
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(player: MediaPlayer) {
        // The prepared player comes from the callback rather than from a field and goes last as
        // the thirteenth argument. This means one instance can be set on a player without holding
        // a reference to it.
        VideoPickerBottomSheet.VideoAdapter.`$r8$lambda$WTuU3BCI82UNLRWlG_q3PqQo5oQ`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`,
            `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, player
        )
    }
}
