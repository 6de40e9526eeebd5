/*
 * Keeps the info text, the checkbox and audio playback in step with the page a ViewPager2 shows.
 * When a page is selected, it refreshes the label and checkbox through static MusicAdapter
 * helpers. It then prepares that page's player in the shared position-keyed maps and queues
 * playback on the pager's message queue. The playing position and progress runnable are passed as
 * Ref holders so the helpers can read and replace their values.
 */
package com.example.myapplication

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * ViewPager2 页面变化监听器
 */
class MusicPageChangeCallback(
    private val allItems: List<MusicPickerBottomSheet.MusicItem>,
    private val viewPager: ViewPager2,
    private val context: android.content.Context,
    private val tvInfo: TextView,
    private val checkbox: CheckBox,
    private val selectedSet: Set<Int>,
    private val mediaPlayers: MutableMap<Int, MediaPlayer>,
    private val mediaPlayerPrepared: MutableMap<Int, Boolean>,
    private val currentPlayingPosition: Ref.IntRef,
    private val progressUpdateRunnable: Ref.ObjectRef<Runnable?>,
    private val progressHandler: Handler,
    private val progressContainer: FrameLayout,
    private val progressBarFg: View,
    private val progressDot: View
) : ViewPager2.OnPageChangeCallback() {
    
    override fun onPageSelected(position: Int) {
        MusicPickerBottomSheet.MusicAdapter.updateInfo(allItems, context, tvInfo, position)
        MusicPickerBottomSheet.MusicAdapter.updateCheckbox(checkbox, selectedSet, position)
        
        // 切换页面时，设置新页面的音频播放器并自动开始播放
        if (position >= 0 && position < allItems.size) {
            // The range check keeps an out-of-range position from throwing
            // IndexOutOfBoundsException when indexing allItems, and it skips player setup for such
            // a position.
            val item = allItems[position]
            // 每个音频有独立的播放器
            MusicPickerBottomSheet.MusicAdapter.setupAudioPlayer(
                mediaPlayers, mediaPlayerPrepared, context, viewPager, currentPlayingPosition,
                progressUpdateRunnable, progressHandler, progressContainer, progressBarFg, progressDot,
                item.uri, position
            )
            // 在 setupAudioPlayer 完成后自动开始播放
            viewPager.post {
                // post defers this call until onPageSelected has returned and earlier queued
                // messages have run, so playback is not started inside the setup call chain.
                MusicPickerBottomSheet.MusicAdapter.playAudioAtPosition(
                    currentPlayingPosition, mediaPlayers, allItems, progressBarFg, progressDot,
                    progressUpdateRunnable, progressHandler, progressContainer, position
                )
            }
        }
    }
}
