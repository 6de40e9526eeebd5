/*
 * Shows the remaining classic-mode time and lets the user watch up to three reward ads a day to
 * refill it. Both onCreate and onResume force a font scale of 1.0, restyle the status bar and
 * theme colors, refresh the UI and start a main-thread loop that rereads the remaining time every
 * 60 seconds. onPause and onDestroy stop that loop. The balance and ad count live in
 * ClassicTimeManager and are reread on each refresh, never cached here. After a completed ad, the
 * screen stores the reward, bumps the daily count, refreshes itself and broadcasts a TIME_CHANGED
 * intent.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

class ClassicTimeAcquisitionActivity : BaseActivity() {
    
    private lateinit var btnBack: ImageButton
    private lateinit var tvTimeCount: TextView
    private lateinit var btnWatchAd: androidx.appcompat.widget.AppCompatButton
    private lateinit var tvLimitReached: TextView
    
    /**
     * Handler and runnable for the once-a-minute refresh. startTimeUpdate replaces both, and
     * stopTimeUpdate cancels and clears the runnable.
     */
    private var updateHandler: android.os.Handler? = null
    private var updateRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 确保字距正常（强制字体缩放为1.0）
        val configuration = resources.configuration
        // Mutates the resources configuration in place before the layout is inflated, so text is
        // laid out at scale 1.0 whatever the system font size setting is.
        configuration.fontScale = 1.0f
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        
        // Must come before initViews, which looks up its views in this layout.
        setContentView(R.layout.activity_classic_time_acquisition)
        
        // 设置状态栏
        setupStatusBar()
        
        // 初始化视图
        initViews()
        
        // 设置点击事件
        setupClickListeners()
        
        // 更新UI
        updateUI()
        
        // 启动定时更新（每分钟更新一次）
        startTimeUpdate()
    }
    
    /**
     * On first launch this runs right after onCreate, so the font, status bar and color work is
     * done twice. Coming back from another screen, it reapplies them so a theme change made
     * meanwhile is shown.
     */
    override fun onResume() {
        super.onResume()
        
        // 确保字距正常（强制字体缩放为1.0）
        val configuration = resources.configuration
        configuration.fontScale = 1.0f
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        
        // 重新设置状态栏（从其他界面返回时）
        setupStatusBar()
        
        // 重新应用主题
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // Same mapping as initViews. Dark mode gives a white back icon and black button text;
        // light mode gives the primary color icon and white button text.
        val primaryColor = android.graphics.Color.parseColor("#0A36FF")
        val whiteColor = android.graphics.Color.WHITE
        val textColor = if (isDarkMode) whiteColor else primaryColor
        val buttonTextColor = if (isDarkMode) android.graphics.Color.BLACK else whiteColor
        
        btnBack.setColorFilter(textColor)
        btnWatchAd.setTextColor(buttonTextColor)
        
        updateUI()
        // Restarts the loop stopped in onPause. Because startTimeUpdate first stops any existing
        // runnable, the back-to-back calls from onCreate and onResume leave only one loop running.
        startTimeUpdate()
    }
    
    /**
     * Paints the status bar with the theme background color and requests dark icons (the
     * light-status-bar appearance) only in light mode. On API 30 and up, the mask passed to
     * setSystemBarsAppearance covers just that one flag, so other appearance bits stay as they
     * are.
     */
    private fun setupStatusBar() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val backgroundColor = ContextCompat.getColor(this, R.color.backgroundColor)
        
        // 设置状态栏颜色为背景色
        window.statusBarColor = backgroundColor
        
        // 设置状态栏图标颜色（浅色模式下使用深色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                @Suppress("DEPRECATION")
                it.setSystemBarsAppearance(
                    if (isDarkMode) {
                        0
                    } else {
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } else {
            @Suppress("DEPRECATION")
            val decorView = window.decorView
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (isDarkMode) {
                // Clears only the light-status-bar bit and keeps every other visibility flag; the
                // light-mode branch sets that bit instead.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvTimeCount = findViewById(R.id.tv_time_count)
        btnWatchAd = findViewById(R.id.btn_watch_ad)
        tvLimitReached = findViewById(R.id.tv_limit_reached)
        
        // 设置蓝色/白色
        val isDarkMode = ThemeUtils.isDarkMode(this)
        val primaryColor = android.graphics.Color.parseColor("#0A36FF")
        val whiteColor = android.graphics.Color.WHITE
        val textColor = if (isDarkMode) whiteColor else primaryColor
        val buttonTextColor = if (isDarkMode) android.graphics.Color.BLACK else whiteColor
        
        btnBack.setColorFilter(textColor)
        btnWatchAd.setTextColor(buttonTextColor)
    }
    
    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }
        
        btnWatchAd.setOnClickListener {
            watchAd()
        }
    }
    
    private fun updateUI() {
        updateTimeDisplay()
        updateAdButton()
    }
    
    private fun updateTimeDisplay() {
        val remainingMinutes = ClassicTimeManager.getRemainingMinutes(this)
        val timeText = ClassicTimeManager.formatRemainingTime(remainingMinutes)
        tvTimeCount.text = timeText
    }
    
    /**
     * Compares today's count with 3. For example, a count of 3 hides the button and shows the
     * limit notice. Below 3, the button is shown again and its enabled state, label and alpha are
     * reset.
     */
    private fun updateAdButton() {
        ClassicTimeManager.canWatchAd(this)
        val watchCount = ClassicTimeManager.getTodayAdWatchCount(this)
        
        if (watchCount >= 3) {
            // 已达上限，隐藏按钮，显示提示文本
            btnWatchAd.visibility = View.GONE
            tvLimitReached.visibility = View.VISIBLE
        } else {
            // 未达上限，显示按钮
            btnWatchAd.visibility = View.VISIBLE
            tvLimitReached.visibility = View.GONE
            btnWatchAd.isEnabled = true
            btnWatchAd.text = "观看广告"
            btnWatchAd.alpha = 1.0f
        }
    }
    
    /**
     * Rechecks the count at tap time, since it may have changed since the button was shown, and
     * shows a toast instead of an ad at 3 or more. Nothing changes until the ad manager calls the
     * success callback. A failure only logs and toasts, leaving both the balance and the count as
     * they were.
     */
    private fun watchAd() {
        val watchCount = ClassicTimeManager.getTodayAdWatchCount(this)
        
        if (watchCount >= 3) {
            Toast.makeText(this, "今日已上限明日再来", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 播放广告
        // 第一次是第1个广告，第二次是第2个广告，第三次是第3个广告
        ManGoAdManager.showRewardAd(
            this,
            {
                // 广告播放完成，给予时间奖励
                val nextWatchCount = watchCount + 1
                // The reward index is the count read before the ad plus one: the first ad of the
                // day gives index 1 (60 minutes) and the third gives index 3 (1440). The reward
                // replaces the remaining time instead of adding to it. The count is raised only
                // after the reward is stored.
                ClassicTimeManager.addTimeFromAd(this, nextWatchCount)
                ClassicTimeManager.incrementAdWatchCount(this)
                
                // 更新UI
                updateUI()
                
                // 发送广播通知时间已更新
                sendBroadcast(Intent("com.example.myapplication.TIME_CHANGED"))
                
                Toast.makeText(this, "获得时长奖励！", Toast.LENGTH_SHORT).show()
            },
            { error ->
                Log.e("ClassicTimeAcquisition", "Ad failed: $error")
                Toast.makeText(this, "广告加载失败", Toast.LENGTH_SHORT).show()
            }
        )
    }
    
    /**
     * Posts once at once, then every 60000 ms on the main looper. Each run reschedules itself, so
     * the loop lasts until stopTimeUpdate removes the pending post. Only the time text is
     * refreshed here, not the ad button. Each read also lets ClassicTimeManager deduct and save
     * the elapsed minutes.
     */
    private fun startTimeUpdate() {
        stopTimeUpdate()
        
        updateHandler = android.os.Handler(android.os.Looper.getMainLooper())
        updateRunnable = object : Runnable {
            override fun run() {
                updateTimeDisplay()
                updateHandler?.postDelayed(this, 60000) // 每分钟更新一次
            }
        }
        updateHandler?.post(updateRunnable!!)
    }
    
    /**
     * Removes the pending post before dropping the runnable. With no loop running, both steps do
     * nothing. The handler is kept and gets replaced on the next start.
     */
    private fun stopTimeUpdate() {
        updateRunnable?.let {
            updateHandler?.removeCallbacks(it)
        }
        updateRunnable = null
    }
    
    /**
     * Stops the refresh while the screen is not in the foreground; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        stopTimeUpdate()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        stopTimeUpdate()
    }
}
