/*
 * Builds the user agreement screen in code with colours chosen from ThemeUtils.isDarkMode for the
 * status bar, icon, title, divider and body text. The header, divider and scroll view are stacked
 * in a vertical layout, and only the scroll view's single text view holds the agreement string.
 */
package com.example.myapplication

import android.os.Bundle
import android.text.util.Linkify
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the user agreement, built in code like PrivacyPolicyActivity: a header with a back icon
 * and a centered title, a divider and the scrolling localized agreement text with its web links.
 */
class UserAgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDarkMode) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        val textColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")

        window.statusBarColor = backgroundColor
        // In light mode the flag switches the status bar icons to dark so they show on the white
        // bar; in dark mode they stay light.
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        val headerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            val headerPadding = (16 * density).toInt()
            setPadding(headerPadding, headerPadding, headerPadding, headerPadding)
        }
        val backButton = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_arrow_back)
            // The colour filter tints the arrow drawable to the text colour so it stays visible on
            // either background.
            setColorFilter(textColor)
            val buttonPadding = (8 * density).toInt()
            setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            setOnClickListener { finish() }
        }
        val titleText = TextView(this).apply {
            text = getString(R.string.user_agreement_title)
            setTextColor(textColor)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            // Zero width with weight 1 gives the title all space after the back icon, so CENTER
            // centres it between the icon and the right padding, not on the screen centre.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        headerLayout.addView(backButton)
        headerLayout.addView(titleText)

        val dividerView = android.view.View(this).apply {
            setBackgroundColor(textColor)
            // The divider spans the full width, with no side margins, in the text colour.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (1 * density).toInt())
        }

        val scrollView = ScrollView(this)
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val contentPadding = (16 * density).toInt()
            setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        }
        val textView = TextView(this).apply {
            text = getString(R.string.user_agreement_content)
            setTextColor(textColor)
            textSize = 16f
            setLineSpacing(4 * density, 1.0f)
            // Web addresses in the text become tappable links in the accent colour.
            Linkify.addLinks(this, Linkify.WEB_URLS)
            // Links keep the fixed accent colour in both themes, while the surrounding text turns
            // white in dark mode.
            setLinkTextColor(android.graphics.Color.parseColor("#0A36FF"))
        }
        contentLayout.addView(textView)
        scrollView.addView(contentLayout)

        // The order of these addView calls sets the top-to-bottom order: header, divider, then
        // scrolling text.
        mainLayout.addView(headerLayout)
        mainLayout.addView(dividerView)
        mainLayout.addView(scrollView)
        setContentView(mainLayout)
    }
}
