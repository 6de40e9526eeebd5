/*
 * Builds a screen entirely in code that shows the recorded chance history, with no layout
 * resource. Colours are picked once from the dark-mode flag and reused by every view. A header
 * with a back arrow and title, a divider, and a scrolling list are stacked in a vertical root. The
 * list is filled from ChanceManager.getHistory: it shows an empty message, or groups entries by
 * their date string, newest date first, then newest entry first within each date.
 */
package com.example.myapplication

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ChanceHistoryActivity : AppCompatActivity() {
    /**
     * Every view is created and attached before the single setContentView call at the end, so the
     * tree is complete when it is first shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Multiplying dp values by density gives pixels, and toInt truncates: at density 2.75,
        // 16dp becomes 44px.
        val density = resources.displayMetrics.density
        val isDark = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        // 分割线在白天模式下为蓝色，深色模式下为白色
        val dividerColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        // The status bar takes the page background so the header blends into it.
        window.statusBarColor = bgColor
        // A light status bar gives dark icons on the white background. Assigning 0 in dark mode
        // clears every systemUiVisibility flag, not only the light-bar one.
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bgColor) }
        // Header
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding((16 * density).toInt(), (24 * density).toInt(), (16 * density).toInt(), (16 * density).toInt())
        }
        val backButton = TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * density).toInt(), 0, (8 * density).toInt(), 0)
            // finish() closes this screen and returns to whatever screen opened it.
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = getString(R.string.app_settings_usage_history)
            setTextColor(textColor)
            textSize = 28f
            setTypeface(null, Typeface.BOLD)
            setPadding((8 * density).toInt(), 0, 0, 0)
        }
        header.addView(backButton)
        header.addView(title)
        root.addView(header)
        // Divider
        val divider = View(this).apply {
            setBackgroundColor(dividerColor)
            // The divider is 2dp tall and inset 16dp from each side, matching the header padding.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (2 * density).toInt()).apply {
                leftMargin = (16 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
        }
        root.addView(divider)
        // Content
        val scrollView = ScrollView(this)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (24 * density).toInt())
        }
        // Each entry is read for date, time, type, fileCount, count and timestamp below.
        val history = ChanceManager.getHistory(this)
        if (history.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = getString(R.string.usage_history_empty)
                setTextColor(textColor)
                textSize = 16f
                gravity = android.view.Gravity.CENTER
                setPadding(0, (48 * density).toInt(), 0, 0)
            }
            list.addView(emptyText)
        } else {
            // 按日期分组
            val grouped = history.groupBy { it.date }
            // Each date key is turned into epoch millis for a newest-first sort. Any key that
            // cannot be parsed throws inside the try and gets 0L, so it sinks to the bottom.
            val sortedDates = grouped.keys.sortedByDescending {
                try {
                    val locale = resources.configuration.locales[0]
                    // Only the first configured locale is checked. An English locale with a
                    // dash-free key falls through to the 年/月/日 parse instead.
                    if (locale.language == "en" && it.contains("-")) {
                        val parts = it.split("-")
                        // A dashed key that does not split into exactly three parts sorts as 0L.
                        if (parts.size == 3) {
                            val year = parts[0].toInt()
                            val month = parts[1].toInt()
                            val day = parts[2].toInt()
                            // Calendar months are zero-based, hence month - 1. Hour, minute and
                            // second stay at the current time, which is the same for every key
                            // within one sort.
                            java.util.Calendar.getInstance().apply {
                                set(year, month - 1, day)
                            }.timeInMillis
                        } else 0L
                    } else {
                        // substringBefore returns the whole string when the marker is missing, so
                        // toInt then throws and the catch yields 0L.
                        val year = it.substringBefore("年").toInt()
                        val month = it.substringAfter("年").substringBefore("月").toInt()
                        val day = it.substringAfter("月").substringBefore("日").toInt()
                        java.util.Calendar.getInstance().apply {
                            set(year, month - 1, day)
                        }.timeInMillis
                    }
                } catch (e: Exception) { 0L }
            }
            for (dateStr in sortedDates) {
                // Every key comes from grouped itself, so the fallback to an empty list is not
                // reached in practice.
                val items = grouped[dateStr] ?: emptyList()
                // 日期标题
                val dateHeader = TextView(this).apply {
                    text = dateStr
                    setTextColor(textColor)
                    textSize = 20f
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, (16 * density).toInt(), 0, (8 * density).toInt())
                }
                list.addView(dateHeader)
                // 每条明细
                for (item in items.sortedByDescending { it.timestamp }) {
                    val itemLayout = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
                    }
                    val timeText = TextView(this).apply {
                        text = item.time
                        setTextColor(textColor)
                        textSize = 16f
                        // The fixed 80dp width keeps the type column aligned across rows, whatever
                        // length the time text has.
                        layoutParams = LinearLayout.LayoutParams(
                            (80 * density).toInt(),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                    val typeText = TextView(this).apply {
                        // Known type codes become localized strings filled with fileCount. Any
                        // other code is shown as its raw text.
                        text = when (item.type) {
                            "music_format_convert" -> getString(R.string.chance_music_format_convert, item.fileCount)
                            "image_to_pdf" -> getString(R.string.chance_image_to_pdf, item.fileCount)
                            "quality_compress" -> getString(R.string.chance_quality_compress, item.fileCount)
                            "format_convert" -> getString(R.string.chance_format_convert, item.fileCount)
                            "video_format_convert" -> getString(R.string.chance_video_format_convert, item.fileCount)
                            "music_format_convert_failed" -> getString(R.string.chance_music_format_convert_failed, item.fileCount)
                            "video_format_convert_failed" -> getString(R.string.chance_video_format_convert_failed, item.fileCount)
                            "image_flip" -> getString(R.string.chance_image_flip, item.fileCount)
                            "batch_rename" -> getString(R.string.chance_batch_rename, item.fileCount)
                            "compress_image" -> getString(R.string.chance_compress_image, item.fileCount)
                            "image_remove_bg" -> getString(R.string.chance_image_remove_background, item.fileCount)
                            "file_format_convert" -> getString(R.string.chance_file_format_convert, item.fileCount)
                            "file_format_convert_failed" -> getString(R.string.chance_file_format_convert_failed, item.fileCount)
                            "watched_ad" -> getString(R.string.chance_watched_ad, item.fileCount)
                            else -> item.type
                        }
                        setTextColor(textColor)
                        textSize = 16f
                        // Zero width with weight 1 makes the type text take all leftover width,
                        // pushing the count to the right edge.
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    }
                    val countText = TextView(this).apply {
                        // A positive count shows the add string in green. Zero or negative shows
                        // the sub string in red with the sign flipped, so -3 displays 3. A count
                        // of 0 also takes this branch and displays 0.
                        text = if (item.count > 0) getString(R.string.chance_add, item.count) else getString(R.string.chance_sub, -item.count)
                        setTextColor(if (item.count > 0) Color.parseColor("#4CAF50") else Color.parseColor("#F44336"))
                        textSize = 16f
                        setTypeface(null, Typeface.BOLD)
                    }
                    itemLayout.addView(timeText)
                    itemLayout.addView(typeText)
                    itemLayout.addView(countText)
                    list.addView(itemLayout)
                }
            }
        }
        // A ScrollView accepts only one direct child, so all rows live inside list.
        scrollView.addView(list)
        root.addView(scrollView)
        // Setting the root here replaces any earlier content view with the built tree.
        setContentView(root)
    }
}
