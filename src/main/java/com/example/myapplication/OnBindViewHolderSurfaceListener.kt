/*
 * Reacts to the surface of one page's TextureView becoming available and connects it to video
 * playback for that adapter position. When the player stored under that position exists and is
 * flagged prepared, it wraps the SurfaceTexture in a Surface and hands it to the player. It then
 * swaps the placeholder and spinner for the texture view and, for the page the ViewPager2 shows,
 * records the position and schedules VideoAdapter.tryPlayVideo. Otherwise it calls
 * VideoAdapter.setupVideoView. The player, prepared-flag and TextureView maps and the Ref holders
 * are shared with the adapter, so writes made here are seen there and the reverse; the other
 * callbacks only log.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * TextureView.SurfaceTextureListener used in VideoAdapter.onBindViewHolder(). Attaches the surface
 * to an already prepared MediaPlayer, or sets up the video view when no prepared player exists.
 */
class OnBindViewHolderSurfaceListener(
    private val position: Int,
    private val textureView: TextureView,
    private val allItems: List<VideoPickerBottomSheet.VideoItem>,
    private val mediaPlayers: MutableMap<Int, MediaPlayer>,
    private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
    private val placeholderImageView: ImageView?,
    private val loadingSpinner: ProgressBar?,
    private val viewPager: ViewPager2,
    private val currentPlayingPosition: Ref.IntRef,
    private val textureViews: MutableMap<Int, TextureView>,
    private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
    private val progressHandler: Handler,
    private val progressContainer: FrameLayout,
    private val progressBarFg: View,
    private val progressDot: View,
    private val context: Context
) : TextureView.SurfaceTextureListener {

    /**
     * Reads the maps at call time, so the branch taken depends on what the adapter has stored for
     * this position when the surface arrives; position must be a valid index into allItems.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d("VideoPickerBottomSheet", "SurfaceTexture available in onBindViewHolder at position $position: ${width}x$height, textureViewSize=${textureView.width}x${textureView.height}")
        val currentItem = allItems[position]
        val uri = currentItem.uri
        val mediaPlayer = mediaPlayers[position]
        // Both checks are needed: a player that exists but whose flag is false or missing goes to
        // the else branch, which treats it as still loading.
        if (mediaPlayer != null && mediaPlayerPrepared[position] == true) {
            try {
                val size = textureView.width
                val size2 = textureView.height
                // The surface is attached only once the view has a non-zero layout size; before
                // the first layout, width and height are 0, so the work moves to a posted
                // runnable.
                if (size > 0 && size2 > 0) {
                    mediaPlayer.setSurface(Surface(surface))
                    Log.d("VideoPickerBottomSheet", "Surface set in onSurfaceTextureAvailable at position $position (MediaPlayer already prepared)")
                    placeholderImageView?.visibility = View.GONE
                    loadingSpinner?.visibility = View.GONE
                    textureView.visibility = View.VISIBLE
                    // Off-screen pages get their surface attached but never start playing here;
                    // only the visible page updates currentPlayingPosition.
                    if (viewPager.currentItem == position) {
                        currentPlayingPosition.element = position
                        val int = position
                        // Playback is attempted 50 ms later from the view's message queue rather
                        // than inside this callback.
                        textureView.postDelayed({ VideoPickerBottomSheet.VideoAdapter.tryPlayVideo(
                            mediaPlayers,
                            textureViews,
                            mediaPlayerPrepared,
                            viewPager,
                            progressUpdateRunnable,
                            progressHandler,
                            currentPlayingPosition,
                            progressContainer,
                            progressBarFg,
                            progressDot,
                            int
                        ) }, 50L)
                    }
                } else {
                    Log.d("VideoPickerBottomSheet", "TextureView size is 0 in onSurfaceTextureAvailable, waiting for layout")
                    // Runs once, after the queued layout pass; if the size is still 0 or the flag
                    // is no longer true, nothing is attached and no further retry is scheduled.
                    // The flag is reread from the map, but the player is the one captured when the
                    // callback ran.
                    textureView.post(object : Runnable {
                        override fun run() {
                            val size = textureView.width
                            val size2 = textureView.height
                            if (size > 0 && size2 > 0 && mediaPlayer != null && mediaPlayerPrepared[position] == true) {
                                try {
                                    mediaPlayer.setSurface(Surface(surface))
                                    Log.d("VideoPickerBottomSheet", "Surface set after layout in onSurfaceTextureAvailable at position $position")
                                    placeholderImageView?.visibility = View.GONE
                                    loadingSpinner?.visibility = View.GONE
                                    textureView.visibility = View.VISIBLE
                                    if (viewPager.currentItem == position) {
                                        currentPlayingPosition.element = position
                                        textureView.postDelayed({ VideoPickerBottomSheet.VideoAdapter.tryPlayVideo(
                                            mediaPlayers,
                                            textureViews,
                                            mediaPlayerPrepared,
                                            viewPager,
                                            progressUpdateRunnable,
                                            progressHandler,
                                            currentPlayingPosition,
                                            progressContainer,
                                            progressBarFg,
                                            progressDot,
                                            position
                                        ) }, 50L)
                                    }
                                } catch (e: Exception) {
                                    // A failed setSurface leaves the placeholder, spinner and
                                    // texture view visibility as they were.
                                    Log.e("VideoPickerBottomSheet", "Error setting surface after layout in onSurfaceTextureAvailable", e)
                                }
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                Log.e("VideoPickerBottomSheet", "Error setting surface in onSurfaceTextureAvailable", e)
            }
        } else {
            // Here the player is missing or not yet prepared. For the visible page, a missing
            // player goes straight to setupVideoView, while an existing unprepared one first shows
            // the spinner and texture view. For an off-screen page, setupVideoView runs only when
            // no player exists, so an unprepared one is left waiting.
            if (viewPager.currentItem == position) {
                if (mediaPlayers[position] == null) VideoPickerBottomSheet.VideoAdapter.setupVideoView(mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, textureView, uri, position) else {
                    loadingSpinner?.visibility = View.VISIBLE
                    placeholderImageView?.visibility = View.GONE
                    textureView.visibility = View.VISIBLE
                    VideoPickerBottomSheet.VideoAdapter.setupVideoView(mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, textureView, uri, position)
                }
            } else if (mediaPlayers[position] == null) VideoPickerBottomSheet.VideoAdapter.setupVideoView(mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager, progressUpdateRunnable, progressHandler, currentPlayingPosition, progressContainer, progressBarFg, progressDot, textureView, uri, position)
        }
    }

    /**
     * Size changes are only logged; the player's surface is not set again.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d("VideoPickerBottomSheet", "SurfaceTexture size changed in onBindViewHolder at position $position: ${width}x$height")
    }

    /**
     * Neither the player nor the shared maps are touched here.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.d("VideoPickerBottomSheet", "SurfaceTexture destroyed in onBindViewHolder at position $position")
        // Returning true lets the TextureView release the SurfaceTexture.
        return true
    }

    /**
     * Per-frame updates are ignored.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
