package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 简约布局的"更多功能"页面（从左侧菜单打开）
 * Lists every simple-layout tool, including those the left menu does not show (image flip), in
 * the order ClassicToolsFragment lists the classic ones. Each tool checks its own chances.
 */
class MoreFunctionsActivity : BaseActivity() {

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
            text = getString(R.string.more_functions)
            setTextColor(textColor)
            textSize = 28f
            setPadding((8 * density).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val divider = View(this).apply {
            setBackgroundColor(textColor)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (2 * density).toInt()).apply {
                leftMargin = (16 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
        }

        val toolsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (12 * density).toInt(), 0, 0)
        }
        val tools = listOf(
            getString(R.string.format_converter) to FormatConverterActivity::class.java,
            getString(R.string.batch_rename_extension) to BatchRenameExtensionActivity::class.java,
            getString(R.string.quality_compress) to QualityCompressActivity::class.java,
            getString(R.string.more_format_converter) to MoreFormatConverterActivity::class.java,
            getString(R.string.image_to_pdf) to ImageToPdfActivity::class.java,
            getString(R.string.image_flip_horizontal) to ImageFlipActivity::class.java
        )
        tools.forEach { (title, targetClass) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
                isClickable = true
                foreground = getDrawable(android.R.drawable.list_selector_background)
                background = ColorDrawable(Color.TRANSPARENT)
                addView(TextView(this@MoreFunctionsActivity).apply {
                    text = title
                    setTextColor(textColor)
                    textSize = 18f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(TextView(this@MoreFunctionsActivity).apply {
                    text = ">"
                    setTextColor(textColor)
                    textSize = 18f
                })
                setOnClickListener { startActivity(Intent(this@MoreFunctionsActivity, targetClass)) }
            }
            toolsLayout.addView(row)
        }

        val scrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(toolsLayout)
        }
        mainLayout.addView(titleBar)
        mainLayout.addView(divider)
        mainLayout.addView(scrollView)
        setContentView(mainLayout)
    }
}
