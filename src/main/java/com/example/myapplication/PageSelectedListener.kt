/*
 * Forwards each ViewPager2 page change to CompressActivity.updateInfo, passing the stored names,
 * sizes, views, image list and the newly selected position.
 */
package com.example.myapplication

import android.net.Uri
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

class PageSelectedListener(
    private val fileNames: Array<String>,
    private val fileSizes: Array<Long>,
    private val tvInfo: TextView,
    private val activity: CompressActivity,
    private val tvSelectedCount: TextView,
    private val images: List<Uri>
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.updateInfo(fileNames, fileSizes, tvInfo, activity, tvSelectedCount, images, position)
    }
}
