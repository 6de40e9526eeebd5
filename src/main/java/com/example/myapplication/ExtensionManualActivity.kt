/*
 * Builds the extension manual screen entirely in code, with no layout resource: a header row with
 * a back icon and a centered title, a thin divider, and a scrolling body that holds one long
 * localized text. Colors are chosen once from ThemeUtils.isDarkMode and reused for the status bar,
 * icon, title, divider and body text, so each mode stays consistent.
 */
package com.example.myapplication

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ExtensionManualActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pixel sizes below are dp values multiplied by this density and truncated by toInt, e.g.
        // 16dp at density 2.625 gives 42.0 and so 42 px.
        val dp = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val isDark = com.example.myapplication.ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDark) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        window.statusBarColor = backgroundColor
        // In light mode the light-status-bar flag makes the status bar icons dark so they show on
        // the white bar; assigning 0 in dark mode clears every system UI flag, which leaves light
        // icons on the dark bar.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isDark) 0 else android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val root = android.widget.LinearLayout(this)
        root.orientation = android.widget.LinearLayout.VERTICAL
        root.setBackgroundColor(backgroundColor)

        // Header
        val header = android.widget.LinearLayout(this)
        header.orientation = android.widget.LinearLayout.HORIZONTAL
        header.gravity = android.view.Gravity.CENTER_VERTICAL
        header.setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
        val backIcon = android.widget.ImageView(this)
        backIcon.setImageResource(R.drawable.ic_arrow_back)
        backIcon.setColorFilter(if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
        backIcon.setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
        // The back icon only finishes this activity, returning to the screen below it on the back
        // stack.
        backIcon.setOnClickListener { finish() }
        val title = android.widget.TextView(this)
        title.text = getString(R.string.extension_manual_title)
        title.setTextColor(if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
        title.textSize = 20f
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.gravity = android.view.Gravity.CENTER
        // Zero width with weight 1 gives the title all the width left after the back icon, so
        // Gravity.CENTER centers the text in that remaining space rather than across the whole
        // header.
        val titleLp = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        title.layoutParams = titleLp
        header.addView(backIcon)
        header.addView(title)
        root.addView(header)

        // Divider
        val divider = android.view.View(this)
        divider.setBackgroundColor(if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
        // The divider spans the full width and is 1dp high, truncated to whole pixels.
        divider.layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (1 * dp).toInt())
        root.addView(divider)

        // ScrollView
        val scrollView = android.widget.ScrollView(this)
        // ScrollView accepts only one direct child, so the padding and the text live inside this
        // vertical wrapper.
        val contentLayout = android.widget.LinearLayout(this)
        contentLayout.orientation = android.widget.LinearLayout.VERTICAL
        contentLayout.setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
        val textColor = if (isDark) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        // 教程正文
        val text = android.widget.TextView(this)
        text.text = getString(R.string.extension_manual_content)
        text.setTextColor(textColor)
        text.textSize = 16f
        // Adds 4dp of extra space between lines, rounded down to whole pixels before conversion
        // back to float; the multiplier of 1 keeps the font's normal line height.
        text.setLineSpacing((4 * dp).toInt().toFloat(), 1f)
        val textLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        contentLayout.addView(text, textLp)
        scrollView.addView(contentLayout)
        root.addView(scrollView)
        setContentView(root)
    }
}
