package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The "更多" page that ToolsActivity's bottom bar opens. It shows the same entries as the classic
 * home's third tab by hosting ClassicMoreFragment under a title bar.
 */
class MoreActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")

        window.statusBarColor = backgroundColor
        window.decorView.systemUiVisibility = if (isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        val titleBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (24 * density).toInt(), 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        titleBar.addView(TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * density).toInt(), 0, (8 * density).toInt(), 0)
            setOnClickListener { finish() }
        })
        titleBar.addView(TextView(this).apply {
            text = "更多"
            setTextColor(textColor)
            textSize = 28f
            setPadding((8 * density).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val container = FrameLayout(this).apply {
            // A fixed id, so the fragment restored after recreate() finds its container again.
            id = R.id.root_layout
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        mainLayout.addView(titleBar)
        mainLayout.addView(container)
        setContentView(mainLayout)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(container.id, ClassicMoreFragment())
                .commit()
        }
    }
}
