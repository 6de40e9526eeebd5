/*
 * Builds the quick action settings screen in code, with no layout XML, and stores the state of one
 * switch. onCreate picks colors from the dark mode check and tints the status bar. It then stacks
 * a title bar, a divider, a weighted image area and a row holding a label and a switch into one
 * vertical LinearLayout, which becomes the content view. The switch reads and writes the
 * "quick_action_enabled" flag in the "quick_action_prefs" SharedPreferences file, which defaults
 * to true. After each change it asks AppShortcutManager to refresh the shortcuts.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class QuickActionSettingsActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取屏幕密度用于dp到px转换
        val density = resources.displayMetrics.density
        // Screen width and height in pixels are given to the image itself, not to its container,
        // so the image can be larger than the space it sits in.
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        
        // 检测是否为深色模式
        val isDarkMode = ThemeUtils.isDarkMode(this)
        
        // 根据主题设置颜色
        val backgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#181818")
        } else {
            android.graphics.Color.WHITE
        }
        
        val textColor = if (isDarkMode) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.parseColor("#0A36FF")
        }
        
        val dividerColor = if (isDarkMode) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.parseColor("#0A36FF") // 浅色模式使用深蓝色
        }
                
        // 设置状态栏颜色和文字颜色
        window.statusBarColor = backgroundColor
        // 根据主题设置状态栏文字颜色
        val decorView = window.decorView
        // Assigning systemUiVisibility replaces every flag. Zero clears the light status bar flag,
        // so icons draw light on the dark bar, while the else branch sets only the light flag so
        // icons draw dark on the white bar.
        if (isDarkMode) {
            // 深色模式：白色状态栏文字
            decorView.systemUiVisibility = 0
        } else {
            // 浅色模式：深色状态栏文字
            decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // 创建主布局
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        
        // 创建标题栏
        val titleBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(backgroundColor)
            setPadding(0, (24 * density).toInt(), 0, 0) // 状态栏下方间距
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        
        val backButton = TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * density).toInt(), 0, (8 * density).toInt(), 0)
            // finish() just closes the screen; nothing needs saving here because each switch
            // change is written as it happens.
            setOnClickListener { finish() }
        }
        
        val titleText = TextView(this).apply {
            text = getString(R.string.settings_quick_action_settings_title)
            setTextColor(textColor)
            textSize = 28f
            setPadding((8 * density).toInt(), 0, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        
        titleBar.addView(backButton)
        titleBar.addView(titleText)
        
        // 创建分割线
        val divider = View(this).apply {
            setBackgroundColor(dividerColor) // 根据主题使用不同颜色
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (2 * density).toInt()
            ).apply {
                leftMargin = (16 * density).toInt()
                rightMargin = (16 * density).toInt()
            }
        }
        
        // 添加头图（快捷操作设置图，占比1）
        val headImageContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 gives this container whatever height the other children of
            // mainLayout leave over.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f // weight=1
            )
            gravity = android.view.Gravity.TOP
            
            val imageView = ImageView(this@QuickActionSettingsActivity).apply {
                // 根据当前主题选择对应的图片
                val imageResId = resources.getIdentifier("quick_action_settings", "drawable", packageName)
                if (imageResId != 0) {
                    setImageResource(imageResId)
                } else {
                    // 如果找不到，根据主题选择
                    val fallbackResName = if (isDarkMode) {
                        "quick_action_settings_dark"
                    } else {
                        "quick_action_settings_light"
                    }
                    val fallbackResId = resources.getIdentifier(fallbackResName, "drawable", packageName)
                    // If neither name resolves, no image is set and the view stays empty.
                    if (fallbackResId != 0) {
                        setImageResource(fallbackResId)
                    }
                }
                // 向上移动150dp（通过负的topMargin）
                val moveUpPx = (150 * density).toInt()
                // The image is sized to the full screen in pixels and shifted up by the negative
                // top margin. For example, at density 3.0 the 150dp shift becomes -450px.
                layoutParams = LinearLayout.LayoutParams(
                    screenWidth,
                    screenHeight
                ).apply {
                    topMargin = -moveUpPx // 向上移动150dp
                }
                background = null // 无背景
                // CENTER_INSIDE with adjustViewBounds scales the picture down to fit these bounds
                // without cropping or stretching it.
                scaleType = ImageView.ScaleType.CENTER_INSIDE // 完整显示
                adjustViewBounds = true // 保持宽高比
            }
            
            addView(imageView)
        }
        
        // 创建快捷操作区域
        val quickActionContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((24 * density).toInt(), (16 * density).toInt(), (24 * density).toInt(), (16 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 向上移动260dp
                val moveUpPx = (260 * density).toInt()
                // The negative margin pulls this row upward over the lower part of the image area
                // above it. At density 2.0 the row starts 520px higher than its normal position.
                topMargin = -moveUpPx
            }
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        
        // 快捷操作文字
        val quickActionText = TextView(this).apply {
            text = getString(R.string.quick_action)
            setTextColor(textColor)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            // Width 0 with weight 1 lets the label take all the width the switch doesn't need,
            // which pushes the switch to the right edge.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        
        // 快捷操作开关
        val quickActionSwitch = Switch(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 读取当前状态
            val prefs = getSharedPreferences("quick_action_prefs", MODE_PRIVATE)
            // Because the default is true, quick actions count as enabled until the user first
            // turns them off.
            isChecked = prefs.getBoolean("quick_action_enabled", true)
            // The listener is attached after isChecked is set, so loading the saved state triggers
            // neither a save nor a shortcut refresh. On a real change, apply() updates the
            // preferences in memory at once and writes them to disk in the background, before the
            // refresh is requested.
            setOnCheckedChangeListener { _, isChecked ->
                // 保存开关状态并更新快捷操作
                getSharedPreferences("quick_action_prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("quick_action_enabled", isChecked)
                    .apply()
                
                android.util.Log.d("QuickActionSettings", "快捷操作开关状态: $isChecked")
                
                // 更新快捷操作
                com.example.myapplication.AppShortcutManager.refreshShortcuts(this@QuickActionSettingsActivity)
            }
        }
        
        quickActionContainer.addView(quickActionText)
        quickActionContainer.addView(quickActionSwitch)
        
        // 添加视图到主布局（标题、分割线、头图、快捷操作区域）
        mainLayout.addView(titleBar)
        mainLayout.addView(divider)
        mainLayout.addView(headImageContainer)
        // The order of addView calls sets the vertical order. This row comes last, so its negative
        // margin lifts it relative to the image container just above.
        mainLayout.addView(quickActionContainer)
        
        // setContentView ignores the root's own layout params and makes it match the window in
        // both directions.
        setContentView(mainLayout)
    }
}
