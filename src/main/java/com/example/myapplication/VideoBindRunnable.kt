/*
 * Sets up playback for the pager's start page as a Runnable, which can be posted once the pager
 * has laid that page out. VideoBindRunnable only forwards its captured state to
 * BindVideoPlayback.runPlayback. runPlayback finds the page's TextureView in the shared map, shows
 * the spinner, and calls VideoAdapter.setupVideoView when a SurfaceTexture is already present.
 */
package com.example.myapplication

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.view.TextureView
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.VideoPickerBottomSheet.VideoItem
import kotlin.jvm.internal.Ref

/**
 * Holds every argument until run is called, so the shared maps are read at run time rather than at
 * construction.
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

/**
 * Prepares the preview's start page once the pager has laid it out: shows its spinner and, when
 * its TextureView already has a surface, sets up the player for it.
 */
object BindVideoPlayback {
    /**
     * If textureViews has no entry for startIndex yet, because that page has not been bound, the
     * call does nothing.
     */
    fun runPlayback(
        mediaPlayers: MutableMap<Int, MediaPlayer>,
        startIndex: Int,
        allItems: List<VideoItem>,
        mediaPlayerPrepared: MutableMap<Int, Boolean>,
        textureViews: MutableMap<Int, TextureView>,
        currentPlayingPosition: Ref.IntRef,
        pager: ViewPager2,
        progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
        progressHandler: Handler,
        progressContainer: FrameLayout,
        progressBarFg: View,
        progressDot: View,
        context: Context
    ) {
        val tv = textureViews[startIndex]
        tv?.let {
            // The spinner is looked up in the TextureView's parent, which the pager adapter builds
            // as a FrameLayout, by its tag.
            val parentFrame = it.parent as? FrameLayout
            parentFrame?.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.VISIBLE
            // A missing SurfaceTexture is only logged here; setup for that page then goes through
            // the surface listener.
            if (it.surfaceTexture != null) {
                VideoPickerBottomSheet.VideoAdapter.setupVideoView(mediaPlayers, mediaPlayerPrepared, context, textureViews, pager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, it, allItems[startIndex].uri, startIndex)
            } else {
                Log.d("VideoPickerBottomSheet", "SurfaceTexture not available yet for startIndex $startIndex, will be set in SurfaceTextureListener")
            }
        }
    }
}
