/*
 * Shows the launch screen, picks light or dark splash visuals from the current night-mode
 * configuration, and then either asks for privacy consent or runs startup work and opens the home
 * activity. On Android 12 and above, the system splash stays up through a keep-on-screen condition
 * that reads isAppReady. Below that version, a splash theme is applied instead. Without the saved
 * consent flag, the splash is released and the privacy dialog appears after a short delay;
 * agreeing saves the flag and calls initializeApp, the same path a returning user takes. The
 * exit-animation listener in initializeApp and its delayed fallback can both navigate, and
 * hasNavigated lets only the first of them start the home activity.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    /**
     * The keep-on-screen condition reads this each time it is checked, and the Android 12+ splash
     * stays visible while it is false. It turns true at once when consent is missing, or after the
     * 1000 ms wait in initializeApp.
     */
    private var isAppReady = false
    /**
     * Assigned only when SDK_INT >= S, and every use goes through a safe call.
     */
    private var splashScreen: androidx.core.splashscreen.SplashScreen? = null
    /**
     * Both navigation paths in initializeApp check this flag and set it before calling
     * startActivity, so at most one launch happens.
     */
    private var hasNavigated = false // 标志是否已经跳转

    override fun attachBaseContext(newBase: Context?) {
        // 在 attachBaseContext 中确保夜间模式跟随系统
        if (newBase != null) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            Log.d("SplashActivity", "attachBaseContext: 设置为跟随系统深色模式/浅色模式")
        }
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate() 之前安装 SplashScreen（Android 12+）
        
        // 强制设置为跟随系统模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        
        // 使用应用的实际夜间模式状态（而不是直接检查系统配置）
        // 这样可以确保启动页与应用的实际显示状态一致
        val isAppDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        
        // Both branches key their visuals off isAppDarkMode. For example, UI_MODE_NIGHT_YES in the
        // night bits selects splash_dark_fill here, or the dark splash theme in the else branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android S (Android 12) 及以上使用 SplashScreen API
            // 注意：installSplashScreen 必须在 setContentView 之前调用
            splashScreen = installSplashScreen()
            
            // Android 12+ 设置状态栏和导航栏透明
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Turning off decor fitting and clearing the bar colors lets the window background
                // set below show behind the status and navigation bars.
                window.setDecorFitsSystemWindows(false)
                window.navigationBarColor = android.graphics.Color.TRANSPARENT
                window.statusBarColor = android.graphics.Color.TRANSPARENT
            }
            
            // Android 12+ 设置 windowBackground（用于状态栏和导航栏区域）
            // 根据应用的实际深色模式状态设置，确保与 SplashScreen 区域一致
            val windowBackgroundResId = if (isAppDarkMode) {
                R.drawable.splash_dark_fill
            } else {
                R.drawable.splash_fill
            }
            
            // 使用应用的 Theme 来获取 windowBackground
            // 这样可以确保获取到正确的资源（values 或 values-night）
            try {
                // Loading through the activity theme resolves the drawable against the current
                // configuration. A failure is only logged, and the window keeps its existing
                // background.
                val windowBackgroundDrawable = resources.getDrawable(windowBackgroundResId, theme)
                window.setBackgroundDrawable(windowBackgroundDrawable)
                Log.d("SplashActivity", "onCreate: Android 12+，设置 windowBackground = $windowBackgroundResId (isAppDarkMode = $isAppDarkMode)")
            } catch (e: Exception) {
                Log.e("SplashActivity", "onCreate: 设置 windowBackground 失败", e)
            }
            
            // 设置 KeepOnScreenCondition，保持 SplashScreen 显示直到应用准备就绪
            splashScreen?.setKeepOnScreenCondition(object : androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition {
                // The splash library keeps checking this condition while the splash is shown, so
                // flipping isAppReady is the only signal needed to let it exit.
                override fun shouldKeepOnScreen(): Boolean = !isAppReady
            })
        } else {
            // 设置启动页主题，根据应用的实际深色模式状态选择
            // 在 Android 11 及以下，SplashActivity 显示真正的启动页UI
            val splashTheme = if (isAppDarkMode) {
                R.style.Theme_MyApplication_Splash_Dark
            } else {
                R.style.Theme_MyApplication_Splash_Light
            }
            // setTheme has to run before super.onCreate so the window is created with the splash
            // theme.
            setTheme(splashTheme)
            Log.d("SplashActivity", "onCreate: Android 11-，设置主题 = $splashTheme (isAppDarkMode = $isAppDarkMode)")
        }
        
        // This runs only after installSplashScreen or setTheme, because both must come before it.
        super.onCreate(savedInstanceState)

        // 设置沉浸式模式（启动页也需要沉浸式效果）
        setupImmersiveMode()

        // 检查是否已经同意过隐私协议
        val sharedPrefs = getSharedPreferences("privacy_consent_prefs", Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install or cleared app data takes the
        // first-launch branch.
        val hasAgreed = sharedPrefs.getBoolean("has_agreed_privacy", false)

        // On first launch, initializeApp is deferred until the user agrees, and nothing else
        // navigates away from this activity.
        if (!hasAgreed) {
            // 在第一次打开应用时，隐藏第二层冷启动，只显示隐私协议对话框
            isAppReady = true // 标记应用已准备好，让 SplashScreen 消失
            Log.d("SplashActivity", "onCreate: 第一次打开应用，隐藏第二层冷启动，显示隐私协议对话框")
            
            // Android 11 及以下，尝试手动处理 SplashScreen 后显示对话框
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                try {
                    splashScreen?.setOnExitAnimationListener { splashScreenView ->
                        Log.d("SplashActivity", "setOnExitAnimationListener: 移除 SplashScreen，准备显示隐私协议对话框")
                        splashScreenView.remove()
                        // 在 SplashScreen 移除后显示对话框
                        showPrivacyAgreementDialog()
                    }
                    // 延迟显示对话框，等待 SplashScreen 移除
                    lifecycleScope.launch {
                        // The dialog is shown from a lifecycleScope coroutine after the delay, so
                        // it is skipped if the activity is destroyed first.
                        kotlinx.coroutines.delay(100)
                        showPrivacyAgreementDialog()
                    }
                } catch (e: Exception) {
                    Log.e("SplashActivity", "onCreate: 手动处理 SplashScreen 失败", e)
                    // 直接显示对话框
                    showPrivacyAgreementDialog()
                }
            } else {
                // Android 12 及以上，延迟后显示对话框
                lifecycleScope.launch {
                    // The 200 ms wait gives the released system splash time to leave before the
                    // dialog appears.
                    kotlinx.coroutines.delay(200)
                    showPrivacyAgreementDialog()
                }
            }
        } else {
            // 用户已同意，在第二层冷启动期间初始化应用
            // 第二层冷启动会显示，同时后台完成初始化
            initializeApp()
        }
    }

    /**
     * 初始化应用
     * Android 12+ 在第二层冷启动期间完成
     */
    private fun initializeApp() {
        // 使用协程初始化应用
        lifecycleScope.launch {
            // The coroutine refreshes shortcuts, waits 1000 ms, marks the app ready, sets the exit
            // listener (Android 12+), waits 300 ms and then falls back to navigating. That is
            // about 1300 ms before the fallback runs, and all of it stops if the activity is
            // destroyed.
            Log.d("SplashActivity", "initializeApp: 开始，SDK版本=${android.os.Build.VERSION.SDK_INT}")
            // 初始化应用（预留，后续可添加应用初始化逻辑）
            // 可以在这里添加耗时的应用初始化操作，如：
            // 1. 加载配置信息
            // 2. 检查更新
            // 3. 预加载数据等
            // Publishes the launcher shortcuts while quick actions are on (the default).
            AppShortcutManager.refreshShortcuts(this@SplashActivity)

            // 模拟应用初始化完成（实际使用中可以删除这行，使用真实的初始化逻辑）
            delay(1000)
            Log.d("SplashActivity", "initializeApp: 延迟1000ms完成")

            // 应用初始化完成，标记为准备就绪
            // 这会触发 KeepOnScreenCondition 移除 SplashScreen（仅 Android 12+）
            isAppReady = true
            // From here on, the keep-on-screen condition returns false.
            Log.d("SplashActivity", "initializeApp: isAppReady = true")

            // Android 12+ 使用 setOnExitAnimationListener 关闭第二层
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                Log.d("SplashActivity", "initializeApp: Android 12+，尝试使用 setOnExitAnimationListener")
                // 设置退出动画监听器，当第二层关闭时跳转到首页
                try {
                    // The listener is registered after isAppReady is already true. If it runs, it
                    // removes the splash view and navigates; if it does not run within 300 ms, the
                    // fallback below navigates instead.
                    splashScreen?.setOnExitAnimationListener { splashScreenView ->
                        // 检查是否已经跳转，避免重复跳转
                        if (hasNavigated) {
                            Log.d("SplashActivity", "setOnExitAnimationListener: 已经跳转，忽略")
                            return@setOnExitAnimationListener
                        }
                        
                        // The flag is set before the view is removed and before startActivity, so
                        // the fallback coroutine sees it after its delay and skips a second
                        // launch.
                        hasNavigated = true
                        Log.d("SplashActivity", "setOnExitAnimationListener: 开始退出动画")
                        
                        // 先移除启动页视图
                        splashScreenView.remove()
                        
                        // 再跳转到首页
                        val mainActivityClass = if (LayoutModeManager.isClassicLayout(this@SplashActivity)) {
                            // LayoutModeManager.isClassicLayout chooses between the two home
                            // activities, and the fallback path repeats the same choice.
                            ClassicMainActivity::class.java
                        } else {
                            MainActivity::class.java
                        }
                        Log.d("SplashActivity", "setOnExitAnimationListener: 跳转到首页 = ${mainActivityClass.simpleName}")
                        startActivity(Intent(this@SplashActivity, mainActivityClass))
                        // finish takes the splash off the back stack, so Back from the home screen
                        // does not return here.
                        finish()
                    }
                } catch (e: Exception) {
                    // A failure here is only logged, and the fallback after the delay still
                    // navigates.
                    Log.e("SplashActivity", "initializeApp: setOnExitAnimationListener 失败", e)
                    // 如果 setOnExitAnimationListener 失败，使用备用方案
                    // 等待一小段时间后直接跳转
                }
            }

            // 等待第二层冷启动显示（确保至少显示一帧）
            // 对于 Android 12+，如果 setOnExitAnimationListener 没有触发，使用备用方案
            delay(300)

            // 检查是否已经跳转，避免重复跳转
            if (!hasNavigated) {
                // This path runs when no listener has navigated within the 300 ms wait, which
                // includes every run below Android 12, where no listener is set.
                hasNavigated = true
                // 第二层关闭后，跳转到首页
                val mainActivityClass = if (LayoutModeManager.isClassicLayout(this@SplashActivity)) {
                    ClassicMainActivity::class.java
                } else {
                    MainActivity::class.java
                }
                Log.d("SplashActivity", "initializeApp: 备用方案 - 直接跳转到首页 = ${mainActivityClass.simpleName}")
                startActivity(Intent(this@SplashActivity, mainActivityClass))
                finish() // 关闭启动页
                Log.d("SplashActivity", "initializeApp: finish() 已调用")
            } else {
                Log.d("SplashActivity", "initializeApp: 已通过 setOnExitAnimationListener 跳转")
            }
        }
    }

    /**
     * 设置沉浸式模式（与主应用保持一致）
     */
    private fun setupImmersiveMode() {
        // HIDE_NAVIGATION and FULLSCREEN hide the bars, IMMERSIVE_STICKY lets a swipe reveal them
        // only temporarily, and the LAYOUT flags place content behind them.
        val immersiveFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // This assignment replaces any earlier visibility flags. Because the flags can be cleared
        // while the window is in use, onWindowFocusChanged applies them again.
        window.decorView.systemUiVisibility = immersiveFlags

        // 设置状态栏和导航栏颜色为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * 显示隐私协议对话框
     */
    private fun showPrivacyAgreementDialog() {
        // Agreeing stores the flag and a timestamp with apply, then starts initializeApp.
        // Cancelling finishes without saving anything, so the dialog shows again on the next
        // launch.
        val dialog = PrivacyAgreementDialog(
            context = this,
            onAgreed = {
                // 用户同意，保存同意状态
                val sharedPrefs = getSharedPreferences("privacy_consent_prefs", Context.MODE_PRIVATE)
                sharedPrefs.edit()
                    .putBoolean("has_agreed_privacy", true)
                    .putLong("agreed_timestamp", System.currentTimeMillis())
                    .apply()

                // 开始初始化应用
                initializeApp()
            },
            onCancelled = {
                // 用户退出，关闭应用
                finish()
            }
        )
        dialog.show()
    }

    /**
     * 处理窗口焦点变化，恢复沉浸式模式
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are reapplied every time focus returns, for example after the privacy dialog
        // closes.
        if (hasFocus) {
            setupImmersiveMode()
        }
    }
}
