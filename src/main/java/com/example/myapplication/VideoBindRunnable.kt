package com.example.myapplication

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.VideoPickerBottomSheet.VideoItem
import kotlin.jvm.internal.Ref

/**
 * Wraps one call to BindVideoPlayback.runPlayback as a Runnable so it can be posted, delayed or
 * removed through a Handler. The position and all shared state are fixed when it is built.
 */
class VideoBindRunnable(
    private val mediaPlayers: MutableMap<Int, MediaPlayer>,
    private val position: Int,
    private val allItems: List<VideoItem>,
    private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
    private val textureViews: MutableMap<Int, TextureView>,
    private val currentPlayingPosition: Ref.IntRef,
    private val viewPager: ViewPager2,
    private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
    private val progressHandler: Handler,
    private val progressContainer: FrameLayout,
    private val progressBarFg: View,
    private val progressDot: View,
    private val context: Context
) : Runnable {
    /**
     * Each run repeats the same call with the same arguments, so posting it twice performs the
     * playback setup twice.
     */
    override fun run() {
        BindVideoPlayback.runPlayback(
            mediaPlayers,
            position,
            allItems,
            mediaPlayerPrepared,
            textureViews,
            currentPlayingPosition,
            viewPager,
            progressUpdateRunnable,
            progressHandler,
            progressContainer,
            progressBarFg,
            progressDot,
            context
        )
    }
}
