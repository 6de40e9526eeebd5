/*
 * Builds a static UI settings page in code. It has a top bar with a back arrow and title, a blue
 * divider, a large bordered "系统" box, and a row repeating it with a check mark. Only the root
 * background and the status bar follow the night mode; the other views use fixed white and blue.
 * The back arrow is the only view that reacts to taps, and it finishes the activity.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class UiSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Dark mode is assumed only when the default night mode is exactly MODE_NIGHT_YES.
        // Follow-system counts as light here even when the system is dark, unlike
        // ThemeUtils.isDarkMode.
        val isDarkMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() == 
            androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
        val backgroundColor = if (isDarkMode) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        
        // 设置状态栏
        window.statusBarColor = backgroundColor
        val decorView = window.decorView
        decorView.systemUiVisibility = if (isDarkMode) {
            0 // 深色模式下不使用浅色系统栏
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 浅色模式下使用浅色系统栏（深色图标）
        }
        
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        
        // 顶部栏：返回箭头和"UI设置"文字
        val topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(android.graphics.Color.WHITE)
            // Only the top gets padding: 24 dp, for example 72 px at density 3.
            setPadding(0, (24 * density).toInt(), 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val backArrow = TextView(this).apply {
            text = "<"
            setTextColor(android.graphics.Color.parseColor("#0A36FF"))
            textSize = 32f
            // The arrow has 16 dp padding on the left and 8 dp on the right, and the title adds 8
            // dp more on its left, so the gap between them is 16 dp.
            setPadding((16 * density).toInt(), 0, (8 * density).toInt(), 0)
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = "UI设置"
            setTextColor(android.graphics.Color.parseColor("#0A36FF"))
            textSize = 28f
            setPadding((8 * density).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        topBar.addView(backArrow)
        topBar.addView(title)
        root.addView(topBar)
        
        // 分隔线
        val sepLine = View(this).apply {
            setBackgroundColor(android.graphics.Color.parseColor("#0A36FF"))
            // The height is 2 dp, truncated to whole pixels: density 1.5 gives 3 px, and density
            // 2.625 gives 5 px.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (2 * density).toInt()
            ).apply {
                leftMargin = (16 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
        }
        root.addView(sepLine)
        
        // 系统框样式
        val systemBox = TextView(this).apply {
            text = "系统"
            setTextColor(android.graphics.Color.parseColor("#0A36FF"))
            textSize = 40f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(0, (16 * density).toInt(), 0, (16 * density).toInt())
            // The rounded border is a white fill with a 2 dp blue stroke. The corner radius stays
            // a float, so density 2.75 gives 49.5 px with no truncation.
            val bg = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                setStroke((2 * density).toInt(), android.graphics.Color.parseColor("#0A36FF"))
                cornerRadius = 18 * density
            }
            background = bg
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The margins are 32 dp above and below and 16 dp at the sides, for example 96 and
                // 48 px at density 3.
                val marginV = (32 * density).toInt()
                setMargins((16 * density).toInt(), marginV, (16 * density).toInt(), marginV)
            }
        }
        root.addView(systemBox)
        
        // checkmark区域
        val checkArea = LinearLayout(this).apply {
            // This vertical wrapper centres innerLayout horizontally. innerLayout centres the text
            // itself and adds 16 dp above and below it.
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setBackgroundColor(android.graphics.Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 0)
            }
        }
        // 内部横向布局
        val innerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(android.graphics.Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                val marginV = (16 * density).toInt()
                setMargins(0, marginV, 0, marginV)
            }
        }
        // Plain text with no listener, so the check mark cannot move, and "系统" is the only option
        // shown.
        val checkText = TextView(this).apply {
            text = "系统 ✓"
            textSize = 32f
            setTextColor(android.graphics.Color.parseColor("#0A36FF"))
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        innerLayout.addView(checkText)
        
        checkArea.addView(innerLayout)
        root.addView(checkArea)
        // The whole view tree is built before setContentView, and nothing is added afterwards.
        setContentView(root)
    }
}
