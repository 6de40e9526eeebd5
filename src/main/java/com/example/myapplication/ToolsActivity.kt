/*
 * Lists the app's tools as tappable rows, and each row opens its matching activity. The background
 * and text colours come from ThemeUtils.isDarkMode. After setContentView, setupBottomNavigationBar
 * moves the content into a ConstraintLayout and pins a shared bottom tab bar to it, with the tools
 * tab marked as current. Switching tabs starts the target activity with a slide animation and
 * finishes this one.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ToolsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // Dark mode uses a near-black background with white text. Light mode uses white with the
        // blue accent, the same pair the bottom bar uses below.
        val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
        
        // 设置状态栏
        window.statusBarColor = backgroundColor
        val decorView = window.decorView
        // In light mode, the light-status-bar flag asks for dark status bar icons so they stay
        // visible on white. The value 0 clears the flag, giving light icons on the dark bar.
        decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        val scrollView = ScrollView(this)
        
        // 添加工具列表
        val toolsList = listOf(
            getString(R.string.format_converter) to FormatConverterActivity::class.java,
            getString(R.string.batch_rename_extension) to BatchRenameExtensionActivity::class.java,
            getString(R.string.quality_compress) to QualityCompressActivity::class.java,
            getString(R.string.more_format_converter) to MoreFormatConverterActivity::class.java,
            getString(R.string.image_to_pdf) to ImageToPdfActivity::class.java
        )
        
        val toolsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The top padding is 24 dp converted by hand, for example 72 px at density 3.
            setPadding(0, (24 * density).toInt(), 0, 0)
        }
        // Each click listener captures its own class from the pair, so a tap opens only that tool.
        // Rows appear in the order of toolsList.
        toolsList.forEach { (title, activityClass) ->
            val row = createToolRow(title, density, textColor)
            row.setOnClickListener {
                startActivity(Intent(this, activityClass))
            }
            toolsContainer.addView(row)
        }
        
        scrollView.addView(toolsContainer)
        root.addView(scrollView)
        setContentView(root)
        
        // 添加底部导航栏
        setupBottomNavigationBar(isDarkMode, textColor)
    }
    
    /**
     * The dp parameter carries the display density, and each padding is density times a dp value.
     * For example, 24 dp horizontal and 12 dp vertical become 60 and 30 px at density 2.5.
     */
    private fun createToolRow(title: String, dp: Float, textColor: Int): LinearLayout {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding((24 * dp).toInt(), (12 * dp).toInt(), (24 * dp).toInt(), (12 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            isClickable = true
            // The system list selector is set as the foreground, so the pressed highlight is drawn
            // over the transparent background and the text.
            foreground = getDrawable(android.R.drawable.list_selector_background)
            setBackground(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        val text = TextView(this).apply {
            this.text = title
            setTextColor(textColor)
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.NORMAL)
            // Zero width with weight 1 lets the title take all free space, which pushes the arrow
            // to the right edge.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val arrow = TextView(this).apply {
            this.text = ">"
            setTextColor(textColor)
            textSize = 18f
        }
        layout.addView(text)
        layout.addView(arrow)
        return layout
    }
    
    /**
     * Relies on setContentView having already placed the root inside android.R.id.content. It
     * takes the first child of that container, removes all children, and re-adds that child inside
     * a new ConstraintLayout. The inflated bar is then added with constraints to the parent's
     * bottom, start and end.
     */
    private fun setupBottomNavigationBar(isDarkMode: Boolean, textColor: Int) {
        // 创建ConstraintLayout作为根容器
        val constraintLayout = androidx.constraintlayout.widget.ConstraintLayout(this).apply {
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        val rootView = findViewById<android.view.View>(android.R.id.content)
        (rootView as android.view.ViewGroup).let { parent ->
            val originalContent = parent.getChildAt(0)
            parent.removeAllViews()
            constraintLayout.addView(originalContent)
            parent.addView(constraintLayout)
        }

        // Inflated with attachToRoot false, so it is not added yet. The params passed to addView
        // below replace any it got from the XML.
        val bottomBarView = layoutInflater.inflate(R.layout.bottom_navigation_bar, constraintLayout, false)
        val params = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT,
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
        }
        bottomBarView.id = View.generateViewId()
        constraintLayout.addView(bottomBarView, params)

        val bgColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        // Unselected tabs are grey in dark mode and blue in light mode. In light mode, blue equals
        // textColor, so selected and unselected tabs share one colour there.
        val secondaryColor = if (isDarkMode) Color.GRAY else Color.parseColor("#0A36FF")
        bottomBarView.setBackgroundColor(bgColor)
        
        // 设置顶部分隔线颜色
        bottomBarView.findViewById<android.view.View>(R.id.divider_top)?.setBackgroundColor(
            if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
        )
        
        val homeTab = bottomBarView.findViewById<TextView>(R.id.tab_home)
        val toolsTab = bottomBarView.findViewById<TextView>(R.id.tab_tools)
        val moreTab = bottomBarView.findViewById<TextView>(R.id.tab_more)
        
        // 初始化页签颜色：已选中页签使用文字颜色，未选中页签使用次要颜色
        homeTab.setTextColor(secondaryColor)
        moreTab.setTextColor(secondaryColor)
        toolsTab.setTextColor(textColor) // 工具是当前页，使用文字颜色

        // 设置点击事件
        homeTab.setOnClickListener {
            // Home slides in from the left and More from the right. Each tab switch finishes this
            // activity, so switching tabs does not pile up copies on the back stack.
            startActivity(Intent(this, ClassicMainActivity::class.java))
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            finish()
        }
        // The tools tab is the current screen, so its click does nothing.
        toolsTab.setOnClickListener { }
        moreTab.setOnClickListener {
            startActivity(Intent(this, MoreActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            finish()
        }
    }
}
