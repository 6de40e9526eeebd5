/*
 * Shows how many chances the user has left and how many rewarded ads they have watched today,
 * against a cap of 15. It lets the user watch an ad to earn a chance, copy a random share text, or
 * open a validity note. onCreate binds the views, wires the clicks, fills the counts, and then
 * registers a receiver for the CHANCE_CHANGED action, which onDestroy unregisters. The counts are
 * never cached: every refresh re-reads them from ChanceManager. After a rewarded ad, watchAd
 * stores the reward, refreshes the screen and broadcasts CHANCE_CHANGED. Font scale is forced to
 * 1.0 on create, on resume and on configuration change.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * 机会获取页面 Activity
 * 功能：显示剩余机会、看广告获取机会、复制分享文字等
 */
class ChanceAcquisitionActivity : BaseActivity() {

    /**
     * 控件定义
     */
    private lateinit var btnBack: ImageButton                    // 返回按钮
    private lateinit var btnTopRightArrow: ImageButton           // 右上角图标
    private lateinit var tvChanceCount: TextView                 // 剩余机会数量
    private lateinit var tvInfoIcon: ImageView                   // 有效期说明图标
    private lateinit var clAdContent: ConstraintLayout           // 广告内容区域（容器）
    private lateinit var tvAdCount: TextView                     // 每日广告次数（x/15）
    private lateinit var btnWatchAd: AppCompatButton             // 看广告按钮
    private lateinit var tvLimitReachedLarge: TextView           // 已达上限大标题
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private lateinit var chanceChangeReceiver: android.content.BroadcastReceiver // 机会变化广播接收器

    /**
     * 页面创建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 防止系统字体大小影响
        val configuration = resources.configuration
        // Changes the resources' font scale and applies it before setContentView, so the sp sizes
        // in the layout inflated next are not enlarged by the system font setting.
        configuration.fontScale = 1.0f
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        
        setContentView(R.layout.activity_chance_acquisition)
        
        // initViews must run before the calls after it, because each of them touches the lateinit
        // views it assigns.
        setupStatusBar()
        initViews()
        updateButtonColors()
        setupClickListeners()
        updateUI()
        
        // 监听机会数量变化广播
        chanceChangeReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: android.content.Intent?) {
                // Refreshes only the chance count, not the daily ad count. The broadcast that
                // watchAd sends also arrives here, just after updateUI has already refreshed the
                // screen.
                updateChanceCount()
            }
        }
        
        // From API 33, a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chanceChangeReceiver, 
                android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED"),
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(chanceChangeReceiver,
                android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED"))
        }
    }

    /**
     * 页面销毁时注销广播接收器
     */
    override fun onDestroy() {
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(chanceChangeReceiver)
        super.onDestroy()
    }

    /**
     * 页面恢复时重新设置状态栏
     */
    override fun onResume() {
        super.onResume()
        
        // 防止系统字体大小影响
        val configuration = resources.configuration
        // Repeats the font-scale override each time the screen returns to the foreground. The
        // following calls then redraw the status bar and re-read both counts, so changes made
        // while away are shown.
        configuration.fontScale = 1.0f
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        
        setupStatusBar()
        updateUI()
        updateButtonColors()
    }
    
    /**
     * 配置发生变化时（如字体大小变化）重新设置
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // 强制设置字体大小为默认，防止系统字体大小影响
        newConfig.fontScale = 1.0f
        @Suppress("DEPRECATION")
        resources.updateConfiguration(newConfig, resources.displayMetrics)
        
        setupStatusBar()
    }

    /**
     * 设置状态栏 - 根据深色模式自动调整
     */
    private fun setupStatusBar() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val statusBarColor = ContextCompat.getColor(this, R.color.chance_bg_color)
        window.statusBarColor = statusBarColor
        
        // 根据深色模式设置状态栏文字颜色
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // The mask limits the change to the light-status-bar bit. In dark mode the value is 0,
            // which clears the bit and gives light icons; otherwise the bit is set and the icons
            // turn dark.
            window.insetsController?.setSystemBarsAppearance(
                if (isDarkMode) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            val decorView = window.decorView
            // Before API 30 the same bit lives in the legacy systemUiVisibility flags. It is
            // cleared or set with bit operations so the other flags are kept.
            val flags = decorView.systemUiVisibility
            if (isDarkMode) {
                decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * 初始化控件
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnTopRightArrow = findViewById(R.id.btn_top_right_arrow)
        tvChanceCount = findViewById(R.id.tv_chance_count)
        tvInfoIcon = findViewById(R.id.tv_info_icon)
        clAdContent = findViewById(R.id.cl_ad_content)
        tvAdCount = findViewById(R.id.tv_ad_count)
        btnWatchAd = findViewById(R.id.btn_watch_ad)
        tvLimitReachedLarge = findViewById(R.id.tv_limit_reached_large)
    }

    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            finish()
        }
        
        // 右上角图标：复制分享文字到剪贴板
        btnTopRightArrow.setOnClickListener {
            copyShareTextToClipboard()
        }
        
        // 有效期说明图标
        tvInfoIcon.setOnClickListener {
            showValidityDialog()
        }
        
        // 看广告按钮：点击后直接播放激励广告
        btnWatchAd.setOnClickListener {
            watchAd()
        }
    }

    /**
     * 更新 UI
     */
    private fun updateUI() {
        updateChanceCount()
        updateAdCount()
        updateButtonColors()
    }
    
    /**
     * 更新按钮颜色（根据深色模式动态设置）
     */
    private fun updateButtonColors() {
        // 更新看广告按钮文字颜色
        val watchAdTextColor = ContextCompat.getColor(this, R.color.chance_button_text)
        btnWatchAd.setTextColor(ColorStateList.valueOf(watchAdTextColor))
        
        // 更新按钮背景颜色
        val watchAdBgColor = ContextCompat.getColor(this, R.color.chance_button_bg)
        btnWatchAd.backgroundTintList = ColorStateList.valueOf(watchAdBgColor)
    }

    /**
     * 更新剩余机会数量
     */
    private fun updateChanceCount() {
        val remaining = ChanceManager.getChanceCount(this)
        tvChanceCount.text = remaining.toString()
    }

    /**
     * 更新每日广告次数
     */
    private fun updateAdCount() {
        val todayCount = ChanceManager.getTodayAdWatchCount(this)
        // The cap of 15 is written both here and in watchAd, so the two must change together. For
        // example, 14 shows "14/15" with the button visible, while 15 shows "15/15", hides the
        // button and shows the large limit title.
        tvAdCount.text = "$todayCount/15"
        
        if (todayCount >= 15) {
            // 达到上限时：隐藏"看广告"按钮，显示"已达上限"大标题
            btnWatchAd.visibility = View.GONE
            tvLimitReachedLarge.visibility = View.VISIBLE
        } else {
            // 未达上限时：显示"看广告"按钮，隐藏"已达上限"大标题
            btnWatchAd.visibility = View.VISIBLE
            tvLimitReachedLarge.visibility = View.GONE
            // Puts the button's enabled state, text, opacity and text color back to normal each
            // time it is shown, whatever state it was left in.
            btnWatchAd.isEnabled = true
            btnWatchAd.text = getString(R.string.watch_ad)
            btnWatchAd.alpha = 1f
            val btnTextColor = ContextCompat.getColor(this, R.color.chance_button_text)
            btnWatchAd.setTextColor(ColorStateList.valueOf(btnTextColor))
        }
    }

    /**
     * 看广告获取机会
     */
    private fun watchAd() {
        // The count is read fresh when the user taps, not taken from the last screen refresh, so a
        // second tap after reaching the cap gets a toast instead of another ad.
        val todayCount = ChanceManager.getTodayAdWatchCount(this)
        if (todayCount >= 15) {
            Toast.makeText(this, getString(R.string.ad_limit_reached), Toast.LENGTH_SHORT).show()
            // On success, the callback adds a chance and then increments today's count. updateUI
            // then re-reads both values, and the broadcast tells any other receivers of
            // CHANCE_CHANGED. On failure, the error is only logged and shown as a toast, so
            // neither count changes.
            return
        }

        // 使用 ManGoAdManager 显示激励广告
        ManGoAdManager.showRewardAd(
            activity = this,
            onAdWatched = {
                // 发放奖励（增加一个机会）
                ChanceManager.addChanceFromAd(this)
                ChanceManager.incrementAdWatchCount(this)
                
                // 更新 UI
                updateUI()
                sendBroadcast(Intent("com.example.myapplication.CHANCE_CHANGED"))
                
                // 显示奖励提示
                Toast.makeText(this, getString(R.string.reward_issued), Toast.LENGTH_SHORT).show()
            },
            onAdFailed = { error ->
                // 广告加载失败
                android.util.Log.e("ChanceAcquisition", "Ad failed: $error")
                Toast.makeText(this, getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
            }
        )
    }


    /**
     * 显示有效期说明对话框
     */
    private fun showValidityDialog() {
        // A positive button with a null listener simply dismisses the dialog.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.chance_validity_dialog_title))
            .setMessage(getString(R.string.chance_validity_dialog_message))
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    /**
     * 复制分享文字到剪贴板
     */
    private fun copyShareTextToClipboard() {
        // 从string.xml获取分享文字列表（2条文字）
        val shareTextList = arrayOf(
            getString(R.string.share_text_1),
            getString(R.string.share_text_2)
        )
        
        // 随机选择一条分享文字
        val randomText = shareTextList[java.util.Random().nextInt(shareTextList.size)]
        
        // 复制到剪贴板
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // randomText comes from nextInt(2), which returns 0 or 1, so each of the two share strings
        // is equally likely. The label describes the clip, while the chosen text is what gets
        // pasted.
        val clip = android.content.ClipData.newPlainText("分享文本", randomText)
        // Replaces the current clipboard contents. The dialog that follows confirms the copy.
        clipboard.setPrimaryClip(clip)
        
        // 弹窗提示
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.link_copied_share))
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }
}
