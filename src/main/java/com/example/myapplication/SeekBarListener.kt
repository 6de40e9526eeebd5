/*
 * Shows the seek bar's target value as a view's text, formatted through a string resource. The
 * touch start and stop callbacks do nothing.
 */
package com.example.myapplication

import android.widget.SeekBar
import android.widget.TextView

class SeekBarListener(private val targetSizeView: TextView, private val activity: CompressActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The value is (progress + 1) × 10, so progress 0 shows 10 and progress 4 shows 50.
        targetSizeView.text = activity.getString(R.string.target_size_value, (progress + 1) * 10)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) { }
    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
