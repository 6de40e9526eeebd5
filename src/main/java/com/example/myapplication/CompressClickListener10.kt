/*
 * Holds the views, the activity and the shared array holders given at construction, and on each
 * click passes all of them plus the clicked view to CompressActivity.handleClick10. The listener
 * keeps no state of its own. Because the Array fields are references, any change made to their
 * elements through this listener is seen by every other holder of the same arrays.
 */
package com.example.myapplication

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

class CompressClickListener10(
    private val ss: Array<String>,
    private val activity: CompressActivity,
    private val textView: TextView,
    private val intHolder: Array<Int>,
    private val seekBar: SeekBar,
    private val viewHolder: Array<View>,
    private val ivIndicatorActive0: ImageView,
    private val ivIndicatorActive1: ImageView,
    private val layoutPreview: FrameLayout,
    private val ivPreviewClose: ImageView,
    private val dropdownItems: List<Pair<Int, String>>,
    private val selectedOptionIndex: Array<Long>,
    private val tvCurrentOption: TextView,
    private val tvOptionDesc: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The arguments go in the same order as the constructor parameters, with the clicked view
        // last.
        CompressActivity.handleClick10(
            ss,
            activity,
            textView,
            intHolder,
            seekBar,
            viewHolder,
            ivIndicatorActive0,
            ivIndicatorActive1,
            layoutPreview,
            ivPreviewClose,
            dropdownItems,
            selectedOptionIndex,
            tvCurrentOption,
            tvOptionDesc,
            view
        )
    }
}
