/*
 * Supplies ViewPager2 pages that each show one track's album cover and act as a play/pause button.
 * Binding loads the cover with Glide and wires the click handler. It also prepares a player when
 * the page is the pager's current item, and recycling releases the player stored for that
 * position. Players, their prepared flags, the playing position and the progress runnable live in
 * maps and Ref holders passed in. Playback and progress work is delegated to static MusicAdapter
 * helpers keyed by adapter position.
 */
package com.example.myapplication

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * ViewHolder 适配器 - 使用图片ViewPager2显示封面，支持音乐播放
 */
class MusicPagerAdapter(
    private val allItems: List<MusicPickerBottomSheet.MusicItem>,
    private val adapter: MusicPickerBottomSheet.MusicAdapter,
    private val viewPager: ViewPager2,
    private val currentPlayingPosition: Ref.IntRef,
    private val mediaPlayers: MutableMap<Int, MediaPlayer>,
    private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
    private val progressHandler: Handler,
    private val progressContainer: FrameLayout,
    private val progressBarFg: View,
    private val progressDot: View,
    private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
    private val context: android.content.Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 创建 ImageView 用于显示封面
        val imageView = ImageView(parent.context).apply {
            // ViewPager2 requires its pages to fill it in both directions and throws for other
            // sizes.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        // An anonymous ViewHolder is enough because the only view needed is itemView, which
        // onBindViewHolder casts back to ImageView.
        return object : RecyclerView.ViewHolder(imageView) {}
    }

    override fun getItemCount(): Int = allItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = allItems[position]
        val imageView = holder.itemView as ImageView
        
        // 加载专辑封面 - 保留完整信息
        val albumArtUri = adapter.getAlbumId(item.uri)?.let { albumId ->
            if (albumId > 0) {
                try {
                    android.net.Uri.withAppendedPath(
                        android.net.Uri.parse("content://media/external/audio/albumart"),
                        albumId.toString()
                    )
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        }
        
        // 使用 Glide 加载封面 - 保留完整信息，不裁剪
        if (albumArtUri != null) {
            try {
                // The placeholder shows while loading, and the error drawable covers a cover that
                // cannot be read. dontAnimate turns off the transition so rebinding a page does
                // not fade.
                com.bumptech.glide.Glide.with(imageView)
                    .load(albumArtUri)
                    .centerInside()
                    .placeholder(R.drawable.music_cover_placeholder_dark)
                    .error(R.drawable.music_cover_placeholder_dark)
                    .dontAnimate()
                    .into(imageView)
            } catch (e: Exception) {
                // If building the request throws, the page falls back to the plain placeholder.
                com.bumptech.glide.Glide.with(imageView)
                    .load(R.drawable.music_cover_placeholder_dark)
                    .centerInside()
                    .into(imageView)
            }
        } else {
            com.bumptech.glide.Glide.with(imageView)
                .load(R.drawable.music_cover_placeholder_dark)
                .centerInside()
                .into(imageView)
        }
        
        // 点击封面播放/暂停音频
        imageView.setOnClickListener {
            // position is captured when the page is bound, so the listener compares the playing
            // position with this page. A match toggles the existing player, and any other value
            // sets up and starts this page's audio.
            if (currentPlayingPosition.element == position) {
                // 这是当前正在播放的音频，切换播放/暂停
                val mp = mediaPlayers[position]
                // If no player is stored for this position, the tap does nothing.
                if (mp != null) {
                    if (mp.isPlaying) {
                        mp.pause()
                        // Progress updates stop on pause and restart on start, so the bar advances
                        // only while audio plays.
                        MusicPickerBottomSheet.MusicAdapter.stopProgressUpdate(progressUpdateRunnable, progressHandler)
                    } else {
                        mp.start()
                        MusicPickerBottomSheet.MusicAdapter.startProgressUpdate(
                            progressUpdateRunnable, progressHandler, mediaPlayers, currentPlayingPosition,
                            progressContainer, progressBarFg, progressDot
                        )
                    }
                }
            } else {
                // 这是新的音频，开始播放
                MusicPickerBottomSheet.MusicAdapter.setupAudioPlayer(
                    mediaPlayers, mediaPlayerPrepared, context, viewPager, currentPlayingPosition,
                    progressUpdateRunnable, progressHandler, progressContainer, progressBarFg, progressDot,
                    item.uri, position
                )
                // 在 setupAudioPlayer 完成后自动开始播放
                viewPager.post {
                    MusicPickerBottomSheet.MusicAdapter.playAudioAtPosition(
                        currentPlayingPosition, mediaPlayers, allItems, progressBarFg, progressDot,
                        progressUpdateRunnable, progressHandler, progressContainer, position
                    )
                }
            }
        }
        
        // 当 item 被显示时，自动设置音频播放器（如果是当前页）
        if (viewPager.currentItem == position) {
            // Binding the current page only prepares its player; unlike a tap, it does not start
            // playback.
            MusicPickerBottomSheet.MusicAdapter.setupAudioPlayer(
                mediaPlayers, mediaPlayerPrepared, context, viewPager, currentPlayingPosition,
                progressUpdateRunnable, progressHandler, progressContainer, progressBarFg, progressDot,
                item.uri, position
            )
        }
    }
    
    /**
     * 当 item 被回收时，释放对应的 MediaPlayer
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // adapterPosition is NO_POSITION (-1) once the holder is no longer tied to an item, so the
        // range check skips the release in that case.
        val position = holder.adapterPosition
        if (position >= 0 && position < allItems.size) {
            // 释放该位置的 MediaPlayer
            MusicPickerBottomSheet.MusicAdapter.releaseMediaPlayer(
                mediaPlayers,
                mediaPlayerPrepared,
                position
            )
        }
    }
}
