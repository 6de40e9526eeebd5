/*
 * Builds and binds the pages of a ViewPager2 video preview, where each page is a black FrameLayout
 * holding a placeholder image, a loading spinner and a TextureView that later code finds by tag.
 * Binding records the page's TextureView in the shared position map, installs a surface listener
 * and also posts a direct call; both paths lead to handleSurfaceAvailable. That method either
 * wires an already prepared MediaPlayer to a new Surface and, on the current page, schedules
 * VideoAdapter.tryPlayVideo, or hands the page to VideoAdapter.setupVideoView. The player map,
 * prepared flags, texture map, playing-position ref and progress runnable are owned by the caller,
 * shared with VideoAdapter and keyed by adapter position. Surfaces created here are tracked per
 * position and released when replaced or when their texture is destroyed.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.example.myapplication.VideoPickerBottomSheet.VideoAdapter
import com.example.myapplication.VideoPickerBottomSheet.VideoItem

import kotlin.jvm.internal.Ref

    /**
     * The maps and refs passed in are not copied: writes here, such as textureViews entries and
     * currentPlayingPosition, are seen by the caller and by VideoAdapter, and all of them are
     * keyed by adapter position.
     */
    class PagerVideoAdapter(
        private val allItems: List<VideoItem>,
        private val textureViews: MutableMap<Int, TextureView>,
        private val currentPlayingPosition: Ref.IntRef,
        private val mediaPlayers: MutableMap<Int, MediaPlayer>,
        private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
        private val progressHandler: Handler,
        private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
        private val viewPager: ViewPager2,
        private val progressContainer: FrameLayout,
        private val progressBarFg: View,
        private val progressDot: View,
        private val context: Context,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Last Surface handed to each position's player, released when replaced or destroyed.
        private val surfaces = mutableMapOf<Int, Surface>()

        /**
         * Wraps the texture in a new Surface and gives it to the player. The previous Surface for
         * that position, if any, is released only after the player has switched away from it. For
         * example, if position 3 held Surface A and a relayout creates Surface B, put returns A,
         * which is then released.
         */
        private fun attachSurface(player: MediaPlayer, position: Int, surfaceTexture: SurfaceTexture) {
            val surface = Surface(surfaceTexture)
            player.setSurface(surface)
            surfaces.put(position, surface)?.release()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val container = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.BLACK)
            }
            // The placeholder starts hidden and onBindViewHolder hides it again, so it is never
            // shown by this adapter's own code.
            val placeholder = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(R.drawable.media_preview_placeholder)
                // onBindViewHolder, onViewRecycled and BindVideoPlayback look children up by these
                // exact tag strings. findViewWithTag returns null on a mismatch, so renaming a tag
                // quietly disables that lookup.
                tag = "placeholder"
                visibility = View.GONE
                val density = parent.context.resources.displayMetrics.density
                // Converts 200 dp to pixels. At a density of 2.0 this gives a 400 by 400 px
                // square, centred in the page.
                val sizePx = (200 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER)
            }
            container.addView(placeholder)
            val loadingSpinner = ProgressBar(parent.context, null, android.R.attr.progressBarStyle).apply {
                tag = "loadingspinner"
                visibility = View.GONE
                isIndeterminate = true
                val density = parent.context.resources.displayMetrics.density
                // Converts 40 dp to pixels, so a density of 3.0 gives a 120 px spinner.
                val sizePx = (40 * density).toInt()
                layoutParams = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER)
            }
            container.addView(loadingSpinner)
            // The TextureView is added last, so FrameLayout draws it above the placeholder and the
            // spinner whenever it is visible.
            val tv = TextureView(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                tag = "textureview"
                visibility = View.GONE
            }
            container.addView(tv)
            return VideoViewHolder(tv, container)
        }

        override fun getItemCount(): Int = allItems.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val uri = allItems[position].uri
            // The cast holds because onCreateViewHolder always returns a FrameLayout container as
            // the item view.
            val container = holder.itemView as FrameLayout
            val placeholder = container.findViewWithTag<ImageView>("placeholder")
            // Without a TextureView the bind stops here, before the position is registered in
            // textureViews.
            val tv = container.findViewWithTag<TextureView>("textureview") ?: return
            // Registers this view for the position so that VideoAdapter and BindVideoPlayback can
            // reach the page's view through the shared map.
            textureViews[position] = tv

            // When the position being bound is the one marked as playing, the shared state is
            // passed to VideoAdapter.stopCurrentVideo before the page is reset to its loading
            // state.
            if (currentPlayingPosition.element == position) {
                VideoAdapter.stopCurrentVideo(currentPlayingPosition, mediaPlayers, progressUpdateRunnable, progressHandler)
            }

            placeholder?.visibility = View.GONE
            val loadingSpinner = container.findViewWithTag<ProgressBar>("loadingspinner")
            // The spinner and the TextureView become visible right away; the spinner stays up
            // until a prepared player is attached to a surface.
            loadingSpinner?.visibility = View.VISIBLE
            tv.visibility = View.VISIBLE

            // This listener captures this position. It is cleared on recycle so a reused view
            // never reports for an old item.
            tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    handleSurfaceAvailable(
                        tv,
                        position,
                        allItems,
                        mediaPlayers,
                        mediaPlayerPrepared,
                        loadingSpinner,
                        placeholder,
                        viewPager,
                        currentPlayingPosition,
                        textureViews,
                        progressUpdateRunnable,
                        progressHandler,
                        progressContainer,
                        progressBarFg,
                        progressDot,
                        context
                    )
                }

                // Size changes matter only once the player for this position is prepared. The work
                // is posted so that it reads the view's width and height after the pending layout
                // pass.
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    val player = mediaPlayers[position]
                    if (player != null && mediaPlayerPrepared[position] == true) {
                        tv.post { handleSurfaceLayout(tv, player, mediaPlayerPrepared, position, surface, loadingSpinner, placeholder, viewPager, currentPlayingPosition, mediaPlayers, textureViews, progressUpdateRunnable, progressHandler, progressContainer, progressBarFg, progressDot) }
                    }
                }

                // Detaches the player before releasing the Surface it drew into, so the player is
                // never left holding a released Surface. A failure while detaching is logged and
                // does not stop the release. Returning true lets the TextureView release the
                // SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    try {
                        mediaPlayers[position]?.setSurface(null)
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error detaching surface at position $position", e)
                    }
                    surfaces.remove(position)?.release()
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }

            // This direct call also covers a view whose SurfaceTexture already exists when it is
            // bound, since handleSurfaceAvailable reads the texture from the view rather than
            // waiting for the listener.
            tv.post {
                handleSurfaceAvailable(
                    tv,
                    position,
                    allItems,
                    mediaPlayers,
                    mediaPlayerPrepared,
                    loadingSpinner,
                    placeholder,
                    viewPager,
                    currentPlayingPosition,
                    textureViews,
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
         * Picks one of three paths from the view's current texture and the player state for the
         * position. A prepared player is attached to the texture. If no player is prepared and
         * this is the current page, setup is requested and the spinner is shown. If no player is
         * prepared on another page, setup is requested only when no player exists yet.
         */
        private fun handleSurfaceAvailable(
            tv: TextureView,
            position: Int,
            allItems: List<VideoItem>,
            mediaPlayers: MutableMap<Int, MediaPlayer>,
            mediaPlayerPrepared: MutableMap<Int, Boolean>,
            loadingSpinner: ProgressBar?,
            placeholder: ImageView?,
            viewPager: ViewPager2,
            currentPlayingPosition: Ref.IntRef,
            textureViews: MutableMap<Int, TextureView>,
            progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
            progressHandler: Handler,
            progressContainer: FrameLayout,
            progressBarFg: View,
            progressDot: View,
            context: Context
        ) {
            // If the texture is still null, nothing happens here; the listener's
            // onSurfaceTextureAvailable calls this method again once the texture exists.
            val surfaceTexture = tv.surfaceTexture

            if (surfaceTexture != null) {
                Log.d("VideoPickerBottomSheet", "TextureView already has SurfaceTexture at position $position")
                val item = allItems[position]
                val player = mediaPlayers[position]
                if (player != null && mediaPlayerPrepared[position] == true) {
                    try {
                        // Check if TextureView has valid dimensions before setting surface
                        val width = tv.width
                        val height = tv.height

                        if (width > 0 && height > 0) {
                            // View has dimensions, safe to set surface
                            attachSurface(player, position, surfaceTexture)
                            Log.d("VideoPickerBottomSheet", "Surface set in textureView.post at position $position (MediaPlayer already prepared)")
                            loadingSpinner?.visibility = View.GONE
                            placeholder?.visibility = View.GONE
                            tv.visibility = View.VISIBLE

                            // Only the page the pager is showing is marked as playing and gets a
                            // playback attempt; other pages keep an attached but idle player.
                            if (viewPager.currentItem == position) {
                                currentPlayingPosition.element = position
                                // tryPlayVideo runs 50 ms later on the view's message queue, for
                                // the position captured when the call was scheduled.
                                tv.postDelayed({
                                    VideoAdapter.tryPlayVideo(
                                        mediaPlayers, textureViews, mediaPlayerPrepared, viewPager,
                                        progressUpdateRunnable, progressHandler, currentPlayingPosition,
                                        progressContainer, progressBarFg, progressDot, position
                                    )
                                }, 50L)
                            }
                        } else {
                            // TextureView has no dimensions yet - wait for layout
                            tv.post {
                                val delayedWidth = tv.width
                                val delayedHeight = tv.height
                                // The prepared flag is read again because it may have changed
                                // between posting and running.
                                if (delayedWidth > 0 && delayedHeight > 0 && player != null && mediaPlayerPrepared[position] == true) {
                                    try {
                                        attachSurface(player, position, surfaceTexture)
                                        Log.d("VideoPickerBottomSheet", "Surface set after layout in textureView.post at position $position")
                                        loadingSpinner?.visibility = View.GONE
                                        placeholder?.visibility = View.GONE
                                        tv.visibility = View.VISIBLE

                                        if (viewPager.currentItem == position) {
                                            currentPlayingPosition.element = position
                                            tv.postDelayed({
                                                VideoAdapter.tryPlayVideo(
                                                    mediaPlayers, textureViews, mediaPlayerPrepared, viewPager,
                                                    progressUpdateRunnable, progressHandler, currentPlayingPosition,
                                                    progressContainer, progressBarFg, progressDot, position
                                                )
                                            }, 50L)
                                        }
                                    } catch (e: Exception) {
                                        Log.e("VideoPickerBottomSheet", "Error setting surface after layout in textureView.post", e)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VideoPickerBottomSheet", "Error setting surface in textureView.post", e)
                    }
                } else if (viewPager.currentItem == position) {
                    // MediaPlayer not ready yet - initialize if needed
                    if (mediaPlayers[position] == null) {
                        loadingSpinner?.visibility = View.VISIBLE
                        placeholder?.visibility = View.GONE
                        tv.visibility = View.VISIBLE
                        VideoAdapter.setupVideoView(
                            mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager,
                            progressUpdateRunnable, progressHandler, currentPlayingPosition,
                            progressContainer, progressBarFg, progressDot, tv, item.uri, position
                        )
                    } else {
                        // MediaPlayer exists but is not prepared yet
                        loadingSpinner?.visibility = View.VISIBLE
                        placeholder?.visibility = View.GONE
                        tv.visibility = View.VISIBLE
                        VideoAdapter.setupVideoView(
                            mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager,
                            progressUpdateRunnable, progressHandler, currentPlayingPosition,
                            progressContainer, progressBarFg, progressDot, tv, item.uri, position
                        )
                    }
                } else {
                    // Not current position, but still initialize if MediaPlayer doesn't exist
                    if (mediaPlayers[position] == null) {
                        VideoAdapter.setupVideoView(
                            mediaPlayers, mediaPlayerPrepared, context, textureViews, viewPager,
                            progressUpdateRunnable, progressHandler, currentPlayingPosition,
                            progressContainer, progressBarFg, progressDot, tv, item.uri, position
                        )
                    }
                }
            }
        }

        /**
         * Does the same work as the delayed branch of handleSurfaceAvailable, for a texture whose
         * size changed. It attaches only when the view has a nonzero size and the player is
         * prepared, and otherwise does nothing.
         */
        private fun handleSurfaceLayout(
            tv: TextureView,
            player: MediaPlayer?,
            mediaPlayerPrepared: MutableMap<Int, Boolean>,
            position: Int,
            surface: SurfaceTexture,
            loadingSpinner: ProgressBar?,
            placeholder: ImageView?,
            viewPager: ViewPager2,
            currentPlayingPosition: Ref.IntRef,
            mediaPlayers: MutableMap<Int, MediaPlayer>,
            textureViews: MutableMap<Int, TextureView>,
            progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
            progressHandler: Handler,
            progressContainer: FrameLayout,
            progressBarFg: View,
            progressDot: View
        ) {
            val width = tv.width
            val height = tv.height
            if (width > 0 && height > 0 && player != null && mediaPlayerPrepared[position] == true) {
                try {
                    attachSurface(player, position, surface)
                    Log.d("VideoPickerBottomSheet", "Surface set after layout in textureView.post at position $position")
                    loadingSpinner?.visibility = View.GONE
                    placeholder?.visibility = View.GONE
                    tv.visibility = View.VISIBLE

                    if (viewPager.currentItem == position) {
                        currentPlayingPosition.element = position
                        tv.postDelayed({
                            VideoAdapter.tryPlayVideo(
                                mediaPlayers, textureViews, mediaPlayerPrepared, viewPager,
                                progressUpdateRunnable, progressHandler, currentPlayingPosition,
                                progressContainer, progressBarFg, progressDot, position
                            )
                        }, 50L)
                    }
                } catch (e: Exception) {
                    Log.e("VideoPickerBottomSheet", "Error setting surface after layout in textureView.post", e)
                }
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // The safe cast and the null-safe lookup make recycling a no-op for a holder without
            // this layout.
            val container = holder.itemView as? FrameLayout
            val tv = container?.findViewWithTag<TextureView>("textureview")
            tv?.let {
                try {
                    // Clearing the listener is what keeps the closure created in onBindViewHolder
                    // from acting on its old position after the view is reused.
                    it.surfaceTextureListener = null
                } catch (e: Exception) {
                    Log.e("VideoPickerBottomSheet", "Error releasing texture view", e)
                }
            }
            // Drop stale position mappings that still point at the recycled view
            tv?.let { textureViews.entries.removeAll(TextureViewEntryFilter(it)) }
        }
    }
