/*
 * Shows the font settings screen, built in code, with the system font as its one option: a header
 * with back arrow and title, an inset divider, a large bordered card labeled with the system font
 * name, and below it one row repeating that label with a check mark. The row sits in a full-width
 * band, centered, and the check mark gets its own color span in dark mode. Colors come from a
 * single dark-mode check; in light mode card fill and page are both white, so only the stroke
 * outlines the card.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FontSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density

        val isDark = com.example.myapplication.ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        // Dark mode gives cards a fill slightly lighter than the page so they stand apart; light
        // mode uses white for both.
        val cardBgColor = if (isDark) android.graphics.Color.parseColor("#222222") else android.graphics.Color.WHITE
        val borderColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val textColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val dividerColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")

        window.statusBarColor = backgroundColor
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(backgroundColor)

        // 标题栏
        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.setBackgroundColor(backgroundColor)
        // Top padding of 24dp clears the status bar; side spacing comes from the back arrow's own
        // padding.
        header.setPadding(0, (24 * dp).toInt(), 0, 0)
        header.gravity = Gravity.CENTER_VERTICAL
        val backBtn = TextView(this)
        backBtn.text = "<"
        backBtn.setTextColor(textColor)
        backBtn.textSize = 32f
        backBtn.setPadding((16 * dp).toInt(), 0, (8 * dp).toInt(), 0)
        // Tapping the "<" glyph finishes this activity.
        backBtn.setOnClickListener { finish() }
        val title = TextView(this)
        title.text = getString(R.string.settings_font_title)
        title.setTextColor(textColor)
        title.textSize = 28f
        title.setPadding((8 * dp).toInt(), 0, 0, 0)
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        header.addView(backBtn)
        header.addView(title)
        root.addView(header)

        // 导航栏下分割线
        val divider = View(this)
        divider.setBackgroundColor(dividerColor)
        val dividerLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (2 * dp).toInt())
        // Equal 16dp side margins inset the 2dp divider from both screen edges.
        dividerLp.leftMargin = (16 * dp).toInt()
        dividerLp.rightMargin = (16 * dp).toInt()
        divider.layoutParams = dividerLp
        root.addView(divider)

        // 系统字体按钮（美观的按钮样式，居中，带边框）
        val systemFontBtn = TextView(this)
        systemFontBtn.setTextColor(textColor)
        systemFontBtn.textSize = 40f
        systemFontBtn.setTypeface(null, android.graphics.Typeface.BOLD)
        systemFontBtn.gravity = Gravity.CENTER
        systemFontBtn.setPadding(0, (16 * dp).toInt(), 0, (16 * dp).toInt()) // 无横向padding
        val btnBg = android.graphics.drawable.GradientDrawable()
        btnBg.setColor(cardBgColor)
        // A 2dp stroke in the border color with 18dp corners outlines the card, filled with
        // cardBgColor.
        btnBg.setStroke((2 * dp).toInt(), borderColor)
        btnBg.cornerRadius = 18 * dp
        systemFontBtn.background = btnBg
        val btnLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // 16dp side margins line the card up with the divider; 32dp above and below separate it
        // from the divider and from the check-marked row.
        btnLp.setMargins((16 * dp).toInt(), (32 * dp).toInt(), (16 * dp).toInt(), (32 * dp).toInt())
        systemFontBtn.layoutParams = btnLp
        systemFontBtn.text = getString(R.string.font_system)
        root.addView(systemFontBtn)

        // 系统字体选项（打对勾）
        val fontListLayout = LinearLayout(this)
        fontListLayout.orientation = LinearLayout.VERTICAL
        // Centers the wrap-content row horizontally inside this full-width band.
        fontListLayout.gravity = Gravity.CENTER_HORIZONTAL
        fontListLayout.setBackgroundColor(cardBgColor)
        val fontListLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        fontListLp.setMargins(0, 0, 0, 0)
        fontListLayout.layoutParams = fontListLp
        root.addView(fontListLayout)

        val tvLayout = LinearLayout(this)
        tvLayout.orientation = LinearLayout.HORIZONTAL
        tvLayout.gravity = Gravity.CENTER
        tvLayout.setBackgroundColor(cardBgColor)
        val tvLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // 16dp top and bottom margins give the row vertical space within the cardBgColor band.
        tvLp.setMargins(0, (16 * dp).toInt(), 0, (16 * dp).toInt())
        tvLayout.layoutParams = tvLp
        fontListLayout.addView(tvLayout)

        val tv = TextView(this)
        val fontText = getString(R.string.font_system)
        // The leading space separates the check mark from the font label.
        val tickText = " ✓"
        if (isDark) {
            val spannable = android.text.SpannableString(fontText + tickText)
            // The span runs from the check mark to the end of the text: a label of 4 characters
            // makes the text 6 long with the mark at index 5, so the span covers 5 until 6.
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(android.graphics.Color.WHITE),
                (fontText + tickText).indexOf("✓"), spannable.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tv.text = spannable
        } else {
            tv.text = fontText + tickText
        }
        tv.textSize = 32f
        // setTextColor colors the whole row; in dark mode the span is applied over it for the mark
        // only.
        tv.setTextColor(textColor)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        tvLayout.addView(tv)
        setContentView(root)
    }
}
