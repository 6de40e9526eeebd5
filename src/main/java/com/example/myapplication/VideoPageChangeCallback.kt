/*
 * Drives video playback in a paged picker whenever a page is selected. It refreshes the info text
 * and checkbox, passes the previous playback to the adapter's stop routine, then connects the new
 * page's TextureView surface to that page's MediaPlayer. All state is shared with the adapter
 * through maps keyed by page position and through Ref boxes, so a write such as
 * currentPlayingPosition.element is seen by the adapter's helpers. Surface work is deferred with
 * post and postDelayed because the page's TextureView, its SurfaceTexture or its layout size may
 * not exist yet when the callback fires. When something is missing, the code shows a loading
 * spinner and asks the adapter to set up a player, or retries the TextureView lookup once after
 * 100 ms.
 */
package com.example.myapplication

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import kotlin.jvm.internal.Ref

/**
 * Page change callback for the video ViewPager2.
 */
internal class VideoPageChangeCallback(
    private val viewPager: ViewPager2,
    private val allItems: List<VideoPickerBottomSheet.VideoItem>,
    private val context: Context,
    private val tvInfo: TextView,
    private val checkbox: CheckBox,
    private val selectedSet: MutableSet<Int>,
    private val currentPlayingPosition: Ref.IntRef,
    private val mediaPlayers: MutableMap<Int, MediaPlayer>,
    private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
    private val progressHandler: Handler,
    private val textureViews: MutableMap<Int, TextureView>,
    private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
    private val progressContainer: FrameLayout,
    private val progressBarFg: View,
    private val progressDot: View
) : ViewPager2.OnPageChangeCallback() {
    
    /**
     * Runs on each page change with the new page index. The order is UI refresh, then
     * stopCurrentVideo, then deferred surface setup. This order lets stopCurrentVideo see the
     * previous page in currentPlayingPosition before setSurfaceForPage may overwrite it.
     */
    override fun onPageSelected(position: Int) {
        // Update UI
        VideoPickerBottomSheet.VideoAdapter.updateInfo(allItems, context, tvInfo, position)
        VideoPickerBottomSheet.VideoAdapter.updateCheckbox(checkbox, selectedSet, position)
        VideoPickerBottomSheet.VideoAdapter.stopCurrentVideo(
            currentPlayingPosition,
            mediaPlayers,
            progressUpdateRunnable,
            progressHandler
        )
        
        // Set up the surface for the new page once the pager has handled the change
        viewPager.post {
            // The post defers the setup to a later main-thread message. The fields are passed as
            // arguments, so the helper works on the same shared maps and Ref boxes the adapter
            // holds.
            setSurfaceForPage(
                textureViews, position, allItems, mediaPlayers, mediaPlayerPrepared,
                currentPlayingPosition, viewPager,
                progressUpdateRunnable, progressHandler,
                progressContainer, progressBarFg, progressDot, context
            )
        }
    }
    
    /**
     * Picks one of four paths for the page. No TextureView registered means one retry after 100
     * ms. A prepared player with a SurfaceTexture means attach and queue play, waiting for layout
     * if the view is 0x0. A SurfaceTexture without a ready player means a spinner and a call to
     * setupVideoView. No SurfaceTexture means a spinner and player setup only if none exists.
     */
    private fun setSurfaceForPage(
        textureViews: MutableMap<Int, TextureView>,
        position: Int,
        allItems: List<VideoPickerBottomSheet.VideoItem>,
        mediaPlayers: MutableMap<Int, MediaPlayer>,
        mediaPlayerPrepared: MutableMap<Int, Boolean>,
        currentPlayingPosition: Ref.IntRef,
        viewPager: ViewPager2,
        progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
        progressHandler: Handler,
        progressContainer: FrameLayout,
        progressBarFg: View,
        progressDot: View,
        context: Context
    ) {
        // A missing entry means no TextureView is registered for this position yet. That case
        // falls to the 100 ms retry at the bottom.
        val textureView = textureViews[position]
        if (textureView != null) {
            val surfaceTexture = textureView.surfaceTexture
            // Indexed before any branch and outside the try blocks, so position must lie inside
            // allItems or this throws from the posted runnable.
            val videoItem = allItems[position]
            
            val mediaPlayer = mediaPlayers[position]
            // A missing prepared flag counts as not prepared. For example, a prepared player whose
            // TextureView has not yet produced its SurfaceTexture falls through to the final else.
            if (mediaPlayer != null && mediaPlayerPrepared[position] == true && surfaceTexture != null) {
                try {
                    // Only attach the surface once the TextureView has a size
                    val width = textureView.width
                    val height = textureView.height
                    // A width or height of 0 means layout has not run for the new page yet, so
                    // attaching waits for the posted check below.
                    if (width > 0 && height > 0) {
                        // The Surface wrapper is released in finally whether setSurface succeeds
                        // or throws, so each attempt builds a fresh wrapper from the
                        // SurfaceTexture.
                        val surface = Surface(surfaceTexture)
                        try {
                            mediaPlayer.setSurface(surface)
                        } finally {
                            surface.release()
                        }
                        Log.d("VideoPickerBottomSheet", "Surface set in onPageSelected at position $position (MediaPlayer already prepared)")
                        
                        // Hide loading state
                        val parent = textureView.parent
                        // The tagged spinner and placeholder are found only when the parent is a
                        // FrameLayout. With any other parent, no visibility changes here,
                        // including the TextureView's own.
                        val container = if (parent is FrameLayout) parent else null
                        container?.let {
                            it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                            it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                            textureView.visibility = View.VISIBLE
                        }
                        
                        // Mark this page as the one playing
                        currentPlayingPosition.element = position
                        
                        // Play after a short delay
                        textureView.postDelayed({
                            // Playback is not started directly but goes through tryPlayVideo after
                            // 50 ms, with currentPlayingPosition already set to this page.
                            VideoPickerBottomSheet.VideoAdapter.tryPlayVideo(
                                mediaPlayers, textureViews, mediaPlayerPrepared,
                                viewPager, progressUpdateRunnable, progressHandler,
                                currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                                position
                            )
                        }, 50)
                    } else {
                        // TextureView not laid out yet, wait and retry
                        Log.d("VideoPickerBottomSheet", "TextureView size is 0 in onPageSelected, waiting for layout")
                        val parent = textureView.parent
                        val container = if (parent is FrameLayout) parent else null
                        container?.let {
                            // The TextureView stays hidden with the spinner shown until the posted
                            // check below attaches the surface.
                            it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.VISIBLE
                            it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                            textureView.visibility = View.GONE
                        }
                        
                        // Runs once on a later message and reuses the SurfaceTexture captured
                        // above. It rechecks the prepared flag in case it changed meanwhile.
                        // Example: the view is 0x0 at selection, 1080x1920 on this pass, and the
                        // flag is still true, so the surface is attached and play is queued. If
                        // the view is still 0x0 or not prepared, nothing more is scheduled and the
                        // spinner stays.
                        textureView.post {
                            val newWidth = textureView.width
                            val newHeight = textureView.height
                            if (newWidth > 0 && newHeight > 0 && mediaPlayerPrepared[position] == true) {
                                try {
                                    val surface = Surface(surfaceTexture)
                                    try {
                                        mediaPlayer.setSurface(surface)
                                    } finally {
                                        surface.release()
                                    }
                                    Log.d("VideoPickerBottomSheet", "Surface set after layout in onPageSelected at position $position")
                                    
                                    // Hide loading state
                                    val newParent = textureView.parent
                                    val newContainer = if (newParent is FrameLayout) newParent else null
                                    newContainer?.let {
                                        it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                                        it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                                        textureView.visibility = View.VISIBLE
                                    }
                                    
                                    currentPlayingPosition.element = position
                                    // Play after a short delay
                                    textureView.postDelayed({
                                        VideoPickerBottomSheet.VideoAdapter.tryPlayVideo(
                                            mediaPlayers, textureViews, mediaPlayerPrepared,
                                            viewPager, progressUpdateRunnable, progressHandler,
                                            currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                                            position
                                        )
                                    }, 50)
                                } catch (e: Exception) {
                                    // Errors from the deferred attach are logged here, because the
                                    // outer try has already finished by the time this runs.
                                    Log.e("VideoPickerBottomSheet", "Error setting surface after layout in onPageSelected", e)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers only the immediate attach, the view updates and the scheduling.
                    // Exceptions inside posted runnables are not caught here.
                    Log.e("VideoPickerBottomSheet", "Error setting surface in onPageSelected", e)
                }
            } else if (surfaceTexture != null) {
                // Reached when the SurfaceTexture exists but the player is absent or its prepared
                // flag is not true.
                Log.d("VideoPickerBottomSheet", "SurfaceTexture available in onPageSelected at position $position, but MediaPlayer not ready")
                // Show loading while MediaPlayer is being prepared
                val parent = textureView.parent
                val container = if (parent is FrameLayout) parent else null
                container?.let {
                    it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.VISIBLE
                    it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                    textureView.visibility = View.GONE
                }
                // Ensure MediaPlayer is being set up
                if (mediaPlayers[position] == null) {
                    // setupVideoView is called both when no player exists and when one exists but
                    // is not prepared. The two calls pass identical arguments.
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                        mediaPlayers, mediaPlayerPrepared, context, textureViews,
                        viewPager, progressUpdateRunnable, progressHandler,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                        textureView, videoItem.uri, position
                    )
                } else {
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                        mediaPlayers, mediaPlayerPrepared, context, textureViews,
                        viewPager, progressUpdateRunnable, progressHandler,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                        textureView, videoItem.uri, position
                    )
                }
            } else {
                // Reached when no SurfaceTexture exists yet. setupVideoView runs only if no player
                // exists, so an existing player for this page is left as it is.
                Log.d("VideoPickerBottomSheet", "SurfaceTexture not available yet at position $position, waiting...")
                // Show loading state
                val parent = textureView.parent
                val container = if (parent is FrameLayout) parent else null
                container?.let {
                    it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.VISIBLE
                    it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                    textureView.visibility = View.GONE
                }
                // Surface isn't available yet; set up a MediaPlayer if there is none
                if (mediaPlayers[position] == null) {
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                        mediaPlayers, mediaPlayerPrepared, context, textureViews,
                        viewPager, progressUpdateRunnable, progressHandler,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                        textureView, videoItem.uri, position
                    )
                }
            }
        } else {
            // TextureView not registered yet, retry after a short wait
            Log.d("VideoPickerBottomSheet", "TextureView not found at position $position, waiting...")
            // Only one retry is scheduled, and retryLookup schedules none. If the TextureView is
            // still unregistered after 100 ms, this callback does no surface setup for the page.
            viewPager.postDelayed({
                retryLookup(
                    textureViews, position, allItems, mediaPlayers, mediaPlayerPrepared,
                    currentPlayingPosition, viewPager,
                    progressUpdateRunnable, progressHandler,
                    progressContainer, progressBarFg, progressDot, context
                )
            }, 100)
        }
    }
    
    /**
     * A second, single attempt at the lookup. Unlike setSurfaceForPage, it attaches without
     * checking the view size and leaves the loading views alone when the player is not ready. It
     * does nothing at all if the TextureView is still missing.
     */
    private fun retryLookup(
        textureViews: MutableMap<Int, TextureView>,
        position: Int,
        allItems: List<VideoPickerBottomSheet.VideoItem>,
        mediaPlayers: MutableMap<Int, MediaPlayer>,
        mediaPlayerPrepared: MutableMap<Int, Boolean>,
        currentPlayingPosition: Ref.IntRef,
        viewPager: ViewPager2,
        progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
        progressHandler: Handler,
        progressContainer: FrameLayout,
        progressBarFg: View,
        progressDot: View,
        context: Context
    ) {
        val textureView = textureViews[position]
        if (textureView != null) {
            val surfaceTexture = textureView.surfaceTexture
            val videoItem = allItems[position]
            
            val mediaPlayer = mediaPlayers[position]
            // Same three conditions as the first pass, with a missing prepared flag counting as
            // false.
            if (surfaceTexture != null && mediaPlayer != null && mediaPlayerPrepared[position] == true) {
                try {
                    // Attaches immediately even if the view is still 0x0, and releases the wrapper
                    // in finally as in the first pass.
                    val surface = Surface(surfaceTexture)
                    try {
                        mediaPlayer.setSurface(surface)
                    } finally {
                        surface.release()
                    }
                    // Hide loading state
                    val parent = textureView.parent
                    val container = if (parent is FrameLayout) parent else null
                    container?.let {
                        it.findViewWithTag<ProgressBar>("loadingspinner")?.visibility = View.GONE
                        it.findViewWithTag<ImageView>("placeholder")?.visibility = View.GONE
                        textureView.visibility = View.VISIBLE
                    }
                    // Set before the delayed play so tryPlayVideo sees this page as the current
                    // one.
                    currentPlayingPosition.element = position
                    textureView.postDelayed({
                        VideoPickerBottomSheet.VideoAdapter.tryPlayVideo(
                            mediaPlayers, textureViews, mediaPlayerPrepared,
                            viewPager, progressUpdateRunnable, progressHandler,
                            currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                            position
                        )
                    }, 50)
                } catch (e: Exception) {
                    // Logs failures from the attach and view updates; the delayed tryPlayVideo
                    // call is outside this catch.
                    Log.e("VideoPickerBottomSheet", "Error setting surface in retry", e)
                }
            } else if (surfaceTexture != null) {
                // Surface available but MediaPlayer not ready - ensure it's being set up
                if (mediaPlayers[position] == null) {
                    // Both branches make the same setupVideoView call, so setup is requested
                    // whether or not a player is already present.
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                        mediaPlayers, mediaPlayerPrepared, context, textureViews,
                        viewPager, progressUpdateRunnable, progressHandler,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                        textureView, videoItem.uri, position
                    )
                } else {
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                        mediaPlayers, mediaPlayerPrepared, context, textureViews,
                        viewPager, progressUpdateRunnable, progressHandler,
                        currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                        textureView, videoItem.uri, position
                    )
                }
            } else if (mediaPlayers[position] == null) {
                // Set up video view even if surface isn't ready yet
                VideoPickerBottomSheet.VideoAdapter.setupVideoView(
                    mediaPlayers, mediaPlayerPrepared, context, textureViews,
                    viewPager, progressUpdateRunnable, progressHandler,
                    currentPlayingPosition, progressContainer, progressBarFg, progressDot,
                    textureView, videoItem.uri, position
                )
            }
        }
    }
}
