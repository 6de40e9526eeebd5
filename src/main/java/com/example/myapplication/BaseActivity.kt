/*
 * Provides a shared base activity that locks the screen to portrait, reacts to a theme broadcast
 * and adds desktop-style behaviour when isTencentMyAppPC holds. That check combines
 * installed-package lookups, screen size in dp, keyboard presence, orientation and device
 * identifiers. When it is true, onPause starts MinimizedWindowService with a show action and
 * onResume stops it, and onResume also attaches mouse-wheel handlers to scrollable views. The
 * theme receiver is registered in onResume and unregistered in onPause, so the two calls must stay
 * paired.
 */
package com.example.myapplication

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * 简单的基础 Activity 类
 * 用于处理主题变化等基本功能
 */
open class BaseActivity : AppCompatActivity() {

    // 监听主题切换广播
    private val themeReceiver = object : android.content.BroadcastReceiver() {
        // The receiver runs on the main thread, and the action check ignores any other intent.
        // recreate() destroys and rebuilds this activity, so all setup done during creation runs
        // again.
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            if (intent?.action == "com.example.myapplication.THEME_CHANGED") {
                // 主题已切换，重新创建当前 Activity 以应用新主题
                recreate()
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // ✅ 检测设备类型和屏幕方向（用于调试）
        val displayMetrics = resources.displayMetrics
        // These metrics only feed smallestWidthDp, the shorter screen side in dp. For example,
        // 1080x2400 px at density 2.75 gives about 392.7.
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val density = displayMetrics.density
        val smallestWidthDp = min(screenWidth / density, screenHeight / density)
        
        // ✅ 所有设备统一使用竖屏
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // This runs in every subclass's creation, so portrait is the starting state that
        // toggleScreenOrientation later reads back from requestedOrientation.
        Log.d("BaseActivity", "onCreate - ✅ 已强制设置屏幕方向为竖屏（所有设备）")
    }
    
    /**
     * 显示最小化窗口图标（仅在应用宝电脑端）
     */
    protected fun showMinimizedWindow() {
        // The icon is shown only when the desktop heuristic passes. A service started with
        // startForegroundService must call startForeground promptly, or the platform stops it with
        // an error.
        if (isTencentMyAppPC()) {
            val intent = android.content.Intent(this, MinimizedWindowService::class.java).apply {
                action = "com.example.myapplication.SHOW_MINIMIZED"
            }
            startForegroundService(intent)
        }
    }
    
    /**
     * 隐藏最小化窗口图标
     */
    protected fun hideMinimizedWindow() {
        // stopService finds the service by its component, so the action string does not reach the
        // service here. This method does no desktop check itself; its caller in onResume does
        // that.
        val intent = android.content.Intent(this, MinimizedWindowService::class.java).apply {
            action = "com.example.myapplication.HIDE_MINIMIZED"
        }
        stopService(intent)
    }
    
    /**
     * 切换双图标模式
     */
    protected fun toggleDoubleIconMode() {
        // This method has no desktop check, so it starts the foreground service on any device that
        // calls it.
        val intent = android.content.Intent(this, MinimizedWindowService::class.java).apply {
            action = "com.example.myapplication.TOGGLE_DOUBLE_ICON"
        }
        startForegroundService(intent)
    }
    
    /**
     * Registration happens on every resume and is undone in onPause, so theme broadcasts are
     * handled only while the activity is in the foreground. On API 33+ RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts sent from within this app.
     */
    override fun onResume() {
        super.onResume()
        // 仅在应用宝电脑端隐藏最小化窗口图标
        if (isTencentMyAppPC()) {
            // Hiding on resume mirrors showing on pause, so the icon appears only while this
            // activity is in the background.
            hideMinimizedWindow()
            // 确保鼠标滚轮支持已启用
            enableMouseWheelSupport()
        }
        // 注册主题切换广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            registerReceiver(
                themeReceiver,
                android.content.IntentFilter("com.example.myapplication.THEME_CHANGED"),
                android.content.Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Android 12 及以下
            registerReceiver(
                themeReceiver,
                android.content.IntentFilter("com.example.myapplication.THEME_CHANGED")
            )
        }
    }
    
    override fun onPause() {
        super.onPause()
        // This undoes the registration from onResume. Calling unregisterReceiver on a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(themeReceiver)
        // 仅在应用宝电脑端显示最小化窗口图标
        if (isTencentMyAppPC()) {
            showMinimizedWindow()
        }
    }
    
    /**
     * 启用鼠标滚轮支持
     * 确保滚动视图支持鼠标滚轮
     */
    private fun enableMouseWheelSupport() {
        try {
            // post defers the tree walk to a later main-thread message, after the current resume
            // work finishes. The try block covers only the post call; the lambda body runs later,
            // outside it.
            window.decorView.post {
                // android.R.id.content is the container that holds the layout passed to
                // setContentView, so only the activity's own views are walked.
                val contentView = window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
                contentView?.let { root ->
                    // 为根视图添加鼠标滚轮监听
                    addMouseWheelListenerToView(root)
                }
            }
        } catch (e: Exception) {
            Log.w("BaseActivity", "启用鼠标滚轮支持失败", e)
        }
    }
    
    /**
     * 为视图及其子视图添加鼠标滚轮监听
     */
    private fun addMouseWheelListenerToView(view: View) {
        // 如果是可滚动视图，添加鼠标滚轮监听
        if (view is ScrollView || view is androidx.core.widget.NestedScrollView) {
            // Each call replaces any generic motion listener already on the view. Because onResume
            // repeats the walk, listeners are installed again on every resume, and views added
            // after a walk get none.
            view.setOnGenericMotionListener { _, event ->
                handleMouseWheelEvent(view, event)
            }
        } else if (view is RecyclerView) {
            // RecyclerView也需要处理
            view.setOnGenericMotionListener { _, event ->
                handleMouseWheelEvent(view, event)
            }
        }
        
        // 递归处理子视图
        if (view is ViewGroup) {
            // Scrollable containers are ViewGroups too, so the walk continues inside them and
            // nested scrollable views get their own listeners.
            for (i in 0 until view.childCount) {
                addMouseWheelListenerToView(view.getChildAt(i))
            }
        }
    }
    
    /**
     * 处理鼠标滚轮事件
     */
    private fun handleMouseWheelEvent(view: View, event: MotionEvent): Boolean {
        // Only mouse-sourced ACTION_SCROLL events are consumed. Any other event returns false,
        // which lets the view run its default generic-motion handling.
        if (event.action == MotionEvent.ACTION_SCROLL && 
            event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // 获取滚轮滚动方向和距离
            val verticalScrollOffset = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            // A zero vertical axis, such as a purely horizontal wheel tilt, is not consumed. A
            // positive AXIS_VSCROLL means the wheel moved up, hence the negation below. For
            // example, one notch (1.0) at density 2.0 gives 160 px, scrolled as -160. Two notches
            // at density 3.5 give 560, which is clamped to 500.
            if (verticalScrollOffset != 0f) {
                // 将滚轮值转换为滚动距离（每滚动一格约80dp，限制在 ±500px 内）
                val scrollAmount = (verticalScrollOffset * 80 * resources.displayMetrics.density).toInt()
                    .coerceIn(-500, 500)
                
                // ScrollView and NestedScrollView are unrelated classes, so each needs its own
                // branch. Any other view type falls through to return false.
                when (view) {
                    is ScrollView -> {
                        view.smoothScrollBy(0, -scrollAmount)
                        return true
                    }
                    is androidx.core.widget.NestedScrollView -> {
                        view.smoothScrollBy(0, -scrollAmount)
                        return true
                    }
                    is RecyclerView -> {
                        view.smoothScrollBy(0, -scrollAmount)
                        return true
                    }
                }
            }
        }
        return false
    }
    
    /**
     * 检测是否为应用宝电脑端
     * @return true 如果是应用宝电脑端，false 如果是手机或其他设备
     */
    private fun isTencentMyAppPC(): Boolean {
        // This method has two paths. If one of the listed packages is installed, the result
        // depends on screen and keyboard features. Otherwise it relies on screen features plus
        // identifier matches. Any unexpected exception returns false.
        try {
            // ✅ 方法1：检测应用宝应用包
            var isTencentMyAppPC = false
            
            // 检测应用宝包名（可能的包名）
            val tencentPackages = listOf(
                "com.tencent.android.qqdownloader",
                "com.tencent.launcher",
                "com.tencent.home"
            )
            
            // getPackageInfo throws NameNotFoundException for a package that is absent. The first
            // successful lookup sets the flag and stops the loop.
            for (packageName in tencentPackages) {
                try {
                    packageManager.getPackageInfo(packageName, 0)
                    isTencentMyAppPC = true
                    break
                } catch (e: PackageManager.NameNotFoundException) {
                    // 包名不存在，继续检查下一个
                }
            }
            
            Log.d("BaseActivity", "检测应用宝电脑端 - 应用宝包名检查: $isTencentMyAppPC")
            
            // ✅ 如果检测到应用宝包名，只根据屏幕特征判断结果
            if (isTencentMyAppPC) {
                // 进一步确认是电脑端（通过屏幕特征）
                val displayMetrics = resources.displayMetrics
                // Pixel sizes are divided by density to get dp. For example, 2560x1600 px at
                // density 2.0 is 1280x800 dp, with aspect ratio 1.6 and smallest side 800, so it
                // counts as wide. A 600x960 dp tablet also passes with ratio 1.6.
                val screenWidth = displayMetrics.widthPixels / displayMetrics.density
                val screenHeight = displayMetrics.heightPixels / displayMetrics.density
                val aspectRatio = max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
                val smallestWidth = min(screenWidth, screenHeight)
                val isWideScreen = smallestWidth >= 600 && aspectRatio > 1.3f
                val hasHardwareKeyboard = resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                
                Log.d("BaseActivity", "检测应用宝电脑端 - 宽屏: $isWideScreen (最小宽度: $smallestWidth, 宽高比: $aspectRatio)")
                Log.d("BaseActivity", "检测应用宝电脑端 - 硬件键盘: $hasHardwareKeyboard")
                Log.d("BaseActivity", "检测应用宝电脑端 - 当前方向: ${if (isLandscape) "横屏" else "竖屏"}")
                
                // 应用宝包名存在，进一步确认是电脑端（不是手机上的应用宝）
                val result = isWideScreen || (hasHardwareKeyboard && isLandscape)
                // On this path either test is enough: a wide screen alone, or a hardware keyboard
                // while in landscape.
                Log.d("BaseActivity", "检测应用宝电脑端 - 结果: $result")
                return result
            }
            
            // ✅ 方法2：如果无法检测包名，使用屏幕特征判断（备用方案）
            val displayMetrics = resources.displayMetrics
            // The fallback computes the same dp metrics again, because the package path returns
            // early and its values are out of scope here.
            val screenWidth = displayMetrics.widthPixels / displayMetrics.density
            val screenHeight = displayMetrics.heightPixels / displayMetrics.density
            val aspectRatio = max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
            val smallestWidth = min(screenWidth, screenHeight)
            
            val isWideScreen = smallestWidth >= 600 && aspectRatio > 1.3f
            val hasHardwareKeyboard = resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            
            Log.d("BaseActivity", "检测应用宝电脑端（备用方案） - 宽屏: $isWideScreen (最小宽度: $smallestWidth, 宽高比: $aspectRatio)")
            Log.d("BaseActivity", "检测应用宝电脑端（备用方案） - 硬件键盘: $hasHardwareKeyboard")
            Log.d("BaseActivity", "检测应用宝电脑端（备用方案） - 当前方向: ${if (isLandscape) "横屏" else "竖屏"}")
            
            // ✅ 方法3：检测其他电脑模式特征
            var hasOtherComputerModeFeatures = false
            
            try {
                // 检测 Build 信息
                val manufacturer = android.os.Build.MANUFACTURER
                val model = android.os.Build.MODEL
                val device = android.os.Build.DEVICE
                val brand = android.os.Build.BRAND
                val product = android.os.Build.PRODUCT
                
                Log.d("BaseActivity", "检测应用宝电脑端 - Build信息: manufacturer=$manufacturer, model=$model, device=$device, brand=$brand, product=$product")
                
                // Build fields are compared as case-insensitive substrings, and any single hit
                // sets the flag. An exception here is logged and leaves the flag unchanged.
                if (manufacturer.contains("Tencent", ignoreCase = true) || 
                    model.contains("MyApp", ignoreCase = true) ||
                    model.contains("应用宝", ignoreCase = true) ||
                    device.contains("myapp", ignoreCase = true) ||
                    device.contains("tencent", ignoreCase = true) ||
                    brand.contains("Tencent", ignoreCase = true) ||
                    product.contains("MyApp", ignoreCase = true)) {
                    hasOtherComputerModeFeatures = true
                }
            } catch (e: Exception) {
                Log.w("BaseActivity", "检测应用宝电脑端 - Build信息检查失败", e)
            }
            
            // 检测系统属性
            try {
                // SystemProperties is a hidden platform class, so its static get(key, default) is
                // reached through reflection and invoked with a null receiver. A non-String result
                // falls back to the same default. Any reflection failure lands in the catch and
                // leaves the flag as it was.
                val systemPropertiesClass = Class.forName("android.os.SystemProperties")
                val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
                
                val modeManufacturer = getMethod.invoke(null, "ro.product.manufacturer", "") as? String ?: ""
                val modeModel = getMethod.invoke(null, "ro.product.model", "") as? String ?: ""
                val modeDevice = getMethod.invoke(null, "ro.product.device", "") as? String ?: ""
                
                Log.d("BaseActivity", "检测应用宝电脑端 - 系统属性: manufacturer=$modeManufacturer, model=$modeModel, device=$modeDevice")
                
                val propertiesMatch = modeManufacturer.contains("Tencent", ignoreCase = true) || 
                    modeModel.contains("MyApp", ignoreCase = true) ||
                    modeModel.contains("应用宝", ignoreCase = true) ||
                    modeDevice.contains("myapp", ignoreCase = true) ||
                    modeDevice.contains("tencent", ignoreCase = true)
                Log.d("BaseActivity", "检测应用宝电脑端 - 系统属性匹配: $propertiesMatch")
                if (propertiesMatch) {
                    hasOtherComputerModeFeatures = true
                }
            } catch (e: Exception) {
                Log.w("BaseActivity", "检测应用宝电脑端 - 系统属性检查失败", e)
            }
            
            // ✅ 综合判断：宽屏（最小宽度 >= 600dp 且宽高比 > 1.3），
            // 并且有硬件键盘、有其他电脑模式特征或处于横屏之一
            val result = isWideScreen && (hasHardwareKeyboard || hasOtherComputerModeFeatures || isLandscape)
            // In the fallback a wide screen is required, and any one of keyboard, identifier match
            // or landscape completes the test. For example, 800 dp smallest width with ratio 1.6,
            // in portrait, with no keyboard and no match, gives false.
            Log.d("BaseActivity", "检测应用宝电脑端（备用方案） - 结果: $result")
            return result
            
        } catch (e: Exception) {
            // A failure anywhere outside the inner try blocks makes the method report a
            // non-desktop device.
            Log.w("BaseActivity", "检测应用宝电脑端失败", e)
            // 检测失败时，默认不是电脑端
            return false
        }
    }
    
    /**
     * 检测是否为手机设备
     * @return true 如果是手机设备，false 如果是平板或其他设备
     */
    private fun isPhoneDevice(): Boolean {
        // This uses the same dp conversion with a 600 dp boundary. For example, a phone with a 392
        // dp smallest width returns true, and a 600 dp tablet returns false.
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels / displayMetrics.density
        val screenHeight = displayMetrics.heightPixels / displayMetrics.density
        val smallestWidth = min(screenWidth, screenHeight)
        
        // 手机设备：最小宽度 < 600dp
        return smallestWidth < 600f
    }
    
    /**
     * 切换屏幕方向
     */
    protected fun toggleScreenOrientation() {
        // The requested orientation is read, not the displayed one. Since onCreate requests
        // portrait, the first call usually switches to landscape.
        val currentOrientation = requestedOrientation
        
        val newOrientation = if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // 当前是横屏，切换到竖屏
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // 当前是竖屏，切换到横屏
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // 当前是自动或未知，根据当前实际方向切换
            val currentOrientationValue = resources.configuration.orientation
            // For any other requested value, such as unspecified or a sensor mode, the current
            // configuration decides the opposite orientation.
            if (currentOrientationValue == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        
        requestedOrientation = newOrientation
        // If the orientation change recreates the activity, onCreate runs again and requests
        // portrait once more.
        Log.d("BaseActivity", "切换屏幕方向: $currentOrientation -> $requestedOrientation")
    }
}
