/*
 * Shows three pages in a ViewPager2 with a bottom tab bar that is inflated in code and kept in
 * step with the pager. onCreate tints the status bar, builds the pager, adds the tab bar to the
 * root ConstraintLayout, and then offers to resume unfinished history tasks. A tab tap sets the
 * pager's current item, and the page-change callback then repaints the tabs through
 * updateTabColors. The tab views are nullable and filled only in setupBottomNavigationBar, so a
 * page callback that fires before that is a harmless no-op. The media-permission result is also
 * handled here for the home fragment.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

class ClassicMainActivity : BaseActivity() {
    
    /**
     * Assigned in onCreate before setupViewPager runs and before any tab click listener can read
     * it.
     */
    private lateinit var viewPager: ViewPager2
    /**
     * These six views stay null until setupBottomNavigationBar looks them up, and stay null if the
     * bar lacks the id, so every use goes through safe calls.
     */
    private var tabHome: TextView? = null
    private var tabTools: TextView? = null
    private var tabMore: TextView? = null
    private var tabHomeIndicator: ImageView? = null
    private var tabToolsIndicator: ImageView? = null
    private var tabMoreIndicator: ImageView? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_main_classic)
        
        // 设置状态栏颜色与背景颜色一致
        window.statusBarColor = androidx.core.content.ContextCompat.getColor(this, R.color.backgroundColor)
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // Assignment replaces every systemUiVisibility flag, not just the light-status-bar bit, so
        // dark mode ends up with no flags set.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            // 暗色模式：清除亮色状态栏标志
            0
        } else {
            // 亮色模式：设置亮色状态栏（图标为深色）
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // 初始化 ViewPager2
        viewPager = findViewById(R.id.view_pager_classic)
        // The pager is built before the tab bar, so an early onPageSelected finds null tabs;
        // setupBottomNavigationBar paints index 0 itself afterwards.
        setupViewPager()
        
        // 初始化底部导航栏（在 ConstraintLayout 中手动添加）
        setupBottomNavigationBar()
        
        // 检查未完成任务
        checkIncompleteTasks()
    }
    
    private fun setupViewPager() {
        // The instances are made once, and list order fixes the positions 0, 1 and 2 that the tab
        // listeners and updateTabColors rely on.
        val fragments = listOf(
            ClassicHomeFragment(),
            ClassicToolsFragment(),
            ClassicMoreFragment()
        )
        
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size
            
            override fun createFragment(position: Int): Fragment {
                // Returns the prebuilt instance for the position instead of creating a new one, so
                // the adapter only ever hands out these three objects.
                return fragments[position]
            }
        }
        
        // 监听页面切换
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Both swipes and tab taps end here, so the tab bar always follows the pager's
                // selection.
                updateTabColors(position)
            }
        })
    }
    
    private fun setupBottomNavigationBar() {
        val rootLayout = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.root_layout)
        // The root is passed so the inflater can resolve layout params, but attachToRoot is false;
        // the bar is added below with its own constraints.
        val bottomNavBar = layoutInflater.inflate(R.layout.bottom_navigation_bar, rootLayout, false)
        
        val params = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_PARENT,
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Pinning bottom, start and end to the parent puts a full-width, content-height bar at
            // the bottom of the screen.
            bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
        }
        
        // The inflated bar gets a fresh view id before it is added to the ConstraintLayout.
        bottomNavBar.id = View.generateViewId()
        rootLayout.addView(bottomNavBar, params)
        
        // 设置颜色
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val accentColor = "#0A36FF".toColorInt()
        // 在淡色模式下将整个最下方的框变成白色，在深色模式下使用深灰色
        val boxBackgroundColor = if (isDarkMode) "#181818".toColorInt() else Color.WHITE
        
        // 更新背景颜色
        bottomNavBar.setBackgroundColor(boxBackgroundColor)
        
        // 设置分隔线颜色
        val dividerTop = bottomNavBar.findViewById<View>(com.example.myapplication.R.id.divider_top)
        // The divider is white in dark mode and uses the accent color in light mode.
        dividerTop?.setBackgroundColor(if (isDarkMode) Color.WHITE else accentColor)
        
        // 获取tab引用
        tabHome = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_home)
        tabTools = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_tools)
        tabMore = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_more)
        tabHomeIndicator = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_home_indicator)
        tabToolsIndicator = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_tools_indicator)
        tabMoreIndicator = bottomNavBar.findViewById(com.example.myapplication.R.id.tab_more_indicator)
        
        // 获取tab容器
        val tabHomeContainer = bottomNavBar.findViewById<ViewGroup>(com.example.myapplication.R.id.tab_home_container)
        val tabToolsContainer = bottomNavBar.findViewById<ViewGroup>(com.example.myapplication.R.id.tab_tools_container)
        val tabMoreContainer = bottomNavBar.findViewById<ViewGroup>(com.example.myapplication.R.id.tab_more_container)
        
        // 设置点击事件
        tabHomeContainer?.setOnClickListener {
            // Changing currentItem fires onPageSelected, which repaints the tabs; tapping the tab
            // that is already shown fires nothing and needs nothing.
            viewPager.currentItem = 0
        }
        
        tabToolsContainer?.setOnClickListener {
            viewPager.currentItem = 1
        }
        
        tabMoreContainer?.setOnClickListener {
            viewPager.currentItem = 2
        }
        
        // 初始化颜色（首页默认选中）
        updateTabColors(0)
    }
    
    /**
     * Expects 0, 1 or 2; any other index leaves all three tabs showing text.
     */
    private fun updateTabColors(selectedIndex: Int) {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // 深色模式下选中为白色、未选中为灰色，淡色模式下均为蓝色
        val selectedColor = if (isDarkMode) Color.WHITE else "#0A36FF".toColorInt()
        // In light mode both colors are equal, so the selection shows only through the indicator
        // that replaces the text.
        val unselectedColor = if (isDarkMode) Color.GRAY else "#0A36FF".toColorInt()
        
        // 根据文字大小计算指示图形大小
        val textSize = 16f // sp
        // scaledDensity divided by density is the user's font scale, so the indicator grows with
        // system text size: with density 3 and scaledDensity 3.9 the size is 16 × 1.3 = 20.8.
        val triangleSize = textSize * resources.displayMetrics.scaledDensity / resources.displayMetrics.density
        
        // 首页 tab
        updateTabIndicator(tabHome, tabHomeIndicator, selectedIndex == 0, "首页", 
            TabIndicatorDrawable.ShapeType.TRIANGLE, selectedColor, unselectedColor, triangleSize)
        
        // 工具 tab
        updateTabIndicator(tabTools, tabToolsIndicator, selectedIndex == 1, "工具", 
            TabIndicatorDrawable.ShapeType.CIRCLE, selectedColor, unselectedColor, triangleSize)
        
        // 更多 tab
        updateTabIndicator(tabMore, tabMoreIndicator, selectedIndex == 2, "更多", 
            TabIndicatorDrawable.ShapeType.SQUARE, selectedColor, unselectedColor, triangleSize)
    }
    
    /**
     * color fills the indicator drawable and textColor is applied only to the unselected label, so
     * the selected color never reaches the text.
     */
    private fun updateTabIndicator(
        textView: TextView?,
        imageView: ImageView?,
        isSelected: Boolean,
        text: String,
        shapeType: TabIndicatorDrawable.ShapeType,
        color: Int,
        textColor: Int,
        indicatorSize: Float
    ) {
        if (isSelected) {
            // 选中状态：显示指示图形，隐藏文字
            textView?.visibility = View.GONE
            imageView?.apply {
                // A new drawable is built on every repaint of the selected tab.
                val drawable = TabIndicatorDrawable(shapeType, color, indicatorSize)
                setImageDrawable(drawable)
                visibility = View.VISIBLE
            }
        } else {
            // 非选中状态：显示文字，隐藏指示图形
            textView?.apply {
                visibility = View.VISIBLE
                // Writing the label here overrides whatever text the layout gave the tab.
                this.text = text
                setTextColor(textColor)
            }
            imageView?.visibility = View.GONE
        }
    }
    
    private fun checkIncompleteTasks() {
        // Only the first entry is offered for resuming; the dialog's count covers the whole list.
        val incompleteTasks = ClassicHistoryManager.getIncompleteTasks(this)
        if (incompleteTasks.isNotEmpty()) {
            val lastTask = incompleteTasks.first()
            AlertDialog.Builder(this)
                .setTitle("继续上次未完成的任务？")
                .setMessage("您上次有 ${incompleteTasks.size} 个未完成的经典压缩任务，是否继续最近一次？")
                .setPositiveButton("继续") { _, _ ->
                    // 跳转到压缩页面并传递任务ID
                    val intent = android.content.Intent(this, ClassicCompressActivity::class.java)
                    // The chosen task's id is passed under the "history_id" extra key.
                    intent.putExtra("history_id", lastTask.id)
                    startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
    
    // ClassicHomeFragment requests the media permission through this activity (request code 100),
    // so the result arrives here: a grant opens the picker as the fragment's own path does.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes and an empty result array, as from a cancelled request, stop after
        // the super call.
        if (requestCode != 100 || grantResults.isEmpty()) return
        if (grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            startActivity(android.content.Intent(this, ClassicImagePickerActivity::class.java))
        } else if (permissions.indices.any { grantResults[it] != android.content.pm.PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[it]) }) {
            supportFragmentManager.fragments.filterIsInstance<ClassicHomeFragment>().firstOrNull()?.showPermissionSettingDialog()
        } else {
            ToastUtils.showTextOnlyToast(this, "需要相册权限才能使用图片功能")
        }
    }
}
