/*
 * Builds the app settings screen in code: a title bar with a back arrow, a divider, and a
 * scrolling card of seven tappable rows, each opening its own settings or history screen. onCreate
 * reads the layout mode from LayoutModeManager and the theme from ThemeUtils once. Every color,
 * margin, text size and divider choice follows from those two values, so a change shows only once
 * the screen is recreated. The local makeRow builds each row the same way, the rows go into the
 * card with or without dividers, and click listeners are attached after setContentView. finish is
 * overridden so that in classic layout the screen leaves with a slide animation.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SettingsActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取屏幕密度用于dp到px转换
        val density = resources.displayMetrics.density
        
        // This value is read once and decides the card background, the card top margin, row press
        // feedback, text sizing and whether dividers are inserted.
        val isClassicLayout = LayoutModeManager.isClassicLayout(this)
        val isDarkMode = com.example.myapplication.ThemeUtils.isDarkMode(this)
        
        // 根据主题设置背景和文字颜色
        val backgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#181818")
        } else {
            android.graphics.Color.WHITE
        }
        
        // cardBackgroundColor and strokeColor are used only for the rounded card drawn when the
        // layout is not classic.
        val cardBackgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#222222")
        } else {
            android.graphics.Color.WHITE
        }
        
        val strokeColor = if (isDarkMode) {
            android.graphics.Color.WHITE
        } else {
            android.graphics.Color.parseColor("#0A36FF")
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
        // Assigning systemUiVisibility replaces all flags. Zero keeps light status bar icons for
        // the dark bar, and the light flag requests dark icons on the white bar.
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
            // This goes through the overridden finish below, so the classic slide-out animation
            // also plays when this arrow is tapped.
            setOnClickListener { finish() }
        }
        
        val titleText = TextView(this).apply {
            text = getString(R.string.app_settings)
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
        
        // 创建滚动视图
        val scrollView = ScrollView(this).apply {
            // Height 0 with weight 1 lets the scroll view fill the height the title bar and
            // divider leave, so only the card area scrolls.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            // With fill viewport off, the content keeps its wrapped height, and a short list does
            // not stretch to the bottom.
            isFillViewport = false
        }
        
        val scrollContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        // 创建白框（带边框）
        val cardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // In classic mode the card is drawn flat in the page background. Otherwise a
            // GradientDrawable gives it a 2dp outline and 18dp rounded corners, which at density
            // 2.0 is a 4px stroke and a 36px radius.
            if (isClassicLayout) {
                setBackgroundColor(backgroundColor)
            } else {
                val background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(cardBackgroundColor)
                    setStroke((2 * density).toInt(), strokeColor) // 2dp边框
                    cornerRadius = 18 * density // 18dp圆角
                }
                setBackground(background)
            }
            setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
            // The top gap is in dp and converted below: 12dp for classic, 32dp otherwise. At
            // density 3.0 the card therefore starts 36px or 96px below the divider.
            val topMargin = if (isClassicLayout) 12f else 32f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins((16 * density).toInt(), (topMargin * density).toInt(), (16 * density).toInt(), 0)
            }
        }
        
        // 创建设置行
        fun makeRow(text: String): LinearLayout {
            return LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                if (isClassicLayout) {
                    // Only classic rows get a selector foreground for press feedback. The other
                    // rows become clickable later, when setOnClickListener is called on them.
                    isClickable = true
                    foreground = this@SettingsActivity.getDrawable(android.R.drawable.list_selector_background)
                }
            }.apply {
                val textView = TextView(this@SettingsActivity).apply {
                    this.text = text
                    setTextColor(textColor)
                    if (isClassicLayout) {
                        // Classic text size is set in pixels as 16 times density, so it does not
                        // follow the system font scale; at density 2.5 that is 40px. The other
                        // branch uses 36 in sp units, which does scale.
                        val spToPx = 16f * resources.displayMetrics.density
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, spToPx)
                    } else {
                        textSize = 36f
                    }
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                
                val arrowText = TextView(this@SettingsActivity).apply {
                    this.text = ">"
                    setTextColor(textColor) // 根据主题使用不同颜色
                    if (isClassicLayout) {
                        // The arrow uses the same size rule as the label, so both stay the same
                        // height in either mode.
                        val spToPx = 16f * resources.displayMetrics.density
                        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, spToPx)
                    } else {
                        textSize = 36f
                    }
                    setPadding(0, 0, (8 * density).toInt(), 0)
                }
                
                addView(textView)
                addView(arrowText)
                // Padding is applied after the children are added: 24dp on the left, 8dp on the
                // right, and 16dp above and below each row.
                setPadding((24 * density).toInt(), (16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt())
            }
        }
        
        // 创建语言设置行
        val languageRow = makeRow(getString(R.string.language))
        
        // 创建外观行
        val appearanceRow = makeRow(getString(R.string.appearance))
        // 字体行
        val fontRow = makeRow(getString(R.string.font))
        // 快捷操作设置行
        val quickActionRow = makeRow(getString(R.string.quick_action_settings))
        // chance记录行
        val chanceHistoryRow = makeRow(getString(R.string.usage_history))
        // 压缩历史行
        val compressionHistoryRow = makeRow(getString(R.string.compression_history))
        // 开源声明行
        val openSourceRow = makeRow(getString(R.string.open_source_statement))
        
        // 添加分割线
        if (!isClassicLayout) {
            // Each divider is its own View because a view can have only one parent. Six dividers
            // separate seven rows, so adding a row needs one more divider here and in the add order
            // below.
            val divider1 = android.view.View(this).apply { 
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            val divider2 = android.view.View(this).apply {
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            val divider3 = android.view.View(this).apply {
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            val divider4 = android.view.View(this).apply {
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            val divider5 = android.view.View(this).apply {
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            val divider6 = android.view.View(this).apply {
                setBackgroundColor(dividerColor) // 根据主题使用不同颜色
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * density).toInt()
                )
                visibility = android.view.View.VISIBLE
            }
            // 组装白框
            cardLayout.addView(languageRow)
            cardLayout.addView(divider1)
            cardLayout.addView(appearanceRow)
            cardLayout.addView(divider2)
            cardLayout.addView(fontRow)
            cardLayout.addView(divider3)
            cardLayout.addView(quickActionRow)
            cardLayout.addView(divider4)
            cardLayout.addView(chanceHistoryRow)
            cardLayout.addView(divider5)
            cardLayout.addView(compressionHistoryRow)
            cardLayout.addView(divider6)
            cardLayout.addView(openSourceRow)
        } else {
            // 经典模式：无分割线，直接添加行
            cardLayout.addView(languageRow)
            cardLayout.addView(appearanceRow)
            cardLayout.addView(fontRow)
            cardLayout.addView(quickActionRow)
            cardLayout.addView(chanceHistoryRow)
            cardLayout.addView(compressionHistoryRow)
            cardLayout.addView(openSourceRow)
        }
        
        // The card and the spacer below are the only content, so the view scrolls only when the
        // seven rows exceed the available height.
        scrollContent.addView(cardLayout)
        
        // 底部间距
        val eighth = View(this).apply {
            // This 32dp spacer (96px at density 3.0) keeps the card's bottom edge off the screen
            // edge when the list is scrolled to the end.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (32 * density).toInt() // 32dp底部间距
            )
        }
        scrollContent.addView(eighth)
        
        // ScrollView accepts only one direct child, which is why the card and spacer go into
        // scrollContent first.
        scrollView.addView(scrollContent)
        mainLayout.addView(titleBar)
        mainLayout.addView(divider)
        mainLayout.addView(scrollView)
        
        // Listeners are attached after this call. Each one starts a new activity on top of this
        // one and leaves this screen open, so going back returns here.
        setContentView(mainLayout)
        
        // 点击跳转到语言设置页面
        languageRow.setOnClickListener {
            val intent = Intent(this, LanguageSettingsActivity::class.java)
            startActivity(intent)
        }
        
        // 外观行点击跳转
        appearanceRow.setOnClickListener {
            val intent = Intent(this, AppearanceSettingsActivity::class.java)
            // The result is set to OK before the appearance screen opens. A caller that started
            // SettingsActivity for a result therefore receives RESULT_OK when this screen
            // finishes, whether or not anything changed.
            setResult(Activity.RESULT_OK)
            startActivity(intent)
        }
        
        // 字体行点击跳转
        fontRow.setOnClickListener {
            val intent = Intent(this, FontSettingsActivity::class.java)
            startActivity(intent)
        }
        
        // 快捷操作设置行点击跳转
        quickActionRow.setOnClickListener {
            val intent = Intent(this, QuickActionSettingsActivity::class.java)
            startActivity(intent)
        }
        
        // chance记录行点击跳转
        chanceHistoryRow.setOnClickListener {
            val intent = Intent(this, com.example.myapplication.ChanceHistoryActivity::class.java)
            startActivity(intent)
        }
        
        // 压缩历史行点击跳转
        compressionHistoryRow.setOnClickListener {
            startActivity(Intent(this, CompressionHistoryActivity::class.java))
        }
        
        // 开源声明行点击跳转
        openSourceRow.setOnClickListener {
            val intent = Intent(this, OpenSourceStatementActivity::class.java)
            startActivity(intent)
        }
    }
    
    override fun finish() {
        super.finish()
        // super.finish() has already run, and the layout mode is read again here rather than taken
        // from onCreate. Only classic mode swaps in the slide transition; other modes keep the
        // default.
        if (LayoutModeManager.isClassicLayout(this)) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }
}
