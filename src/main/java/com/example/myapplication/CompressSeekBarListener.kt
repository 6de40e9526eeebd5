/*
 * Shows the target size for the compression seek bar's current position, using the same
 * progress-to-KB mapping that compressImage uses.
 */
package com.example.myapplication

import android.widget.SeekBar
import android.widget.TextView

class CompressSeekBarListener(
    private val targetSizeView: TextView,
    private val activity: CompressActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // For example, progress 4 gives (4 + 1) × 10 = 50 KB.
        val targetKb = (progress + 1) * 10
        targetSizeView.text = activity.getString(R.string.target_size_value, targetKb)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
