/*
 * Runs a foreground service that draws a floating overlay of app icons near the top-right corner
 * and reopens the app when an icon is tapped. Callers drive it with start intents carrying one of
 * the three action constants. The overlay view, the WindowManager and the single/double icon flag
 * are the state those actions change. The overlay is inflated and attached once, its icons are
 * rebuilt from the flag on every update, and hiding detaches it. Tapping an icon restores the app
 * and hides the overlay, while a long press toggles between one and two icons.
 */
package com.example.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat

/**
 * 缩小窗口服务，在屏幕右上角显示缩小化的应用图标
 */
class MinimizedWindowService : Service() {
    
    private var windowManager: WindowManager? = null
    private var minimizedView: View? = null
    /**
     * Kept across hide and show, since only the view is dropped. Toggling while hidden flips the
     * flag, and the change appears at the next show.
     */
    private var isDoubleIconMode = false
    
    companion object {
        const val ACTION_SHOW_MINIMIZED = "com.example.myapplication.SHOW_MINIMIZED"
        const val ACTION_HIDE_MINIMIZED = "com.example.myapplication.HIDE_MINIMIZED"
        const val ACTION_TOGGLE_DOUBLE_ICON = "com.example.myapplication.TOGGLE_DOUBLE_ICON"
        private const val CHANNEL_ID = "minimized_window_channel"
    }
    
    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        createNotificationChannel()
        // The channel must exist before startForeground posts a notification on it, hence this
        // order.
        startForeground(1, createNotification())
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a START_STICKY restart the intent is null, so no branch matches and nothing is
        // shown until a new command arrives.
        when (intent?.action) {
            ACTION_SHOW_MINIMIZED -> {
                showMinimizedWindow()
            }
            ACTION_HIDE_MINIMIZED -> {
                hideMinimizedWindow()
            }
            ACTION_TOGGLE_DOUBLE_ICON -> {
                toggleDoubleIconMode()
            }
        }
        return START_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    private fun showMinimizedWindow() {
        // Showing twice never adds a second overlay; the existing one is only refreshed.
        if (minimizedView != null) {
            // 已经显示，只需要更新
            updateMinimizedView()
            return
        }
        
        // 创建缩小窗口视图
        val inflater = LayoutInflater.from(this)
        // Inflated with a null parent because the window manager, not a view hierarchy, hosts this
        // view.
        minimizedView = inflater.inflate(R.layout.minimized_window, null)
        
        updateMinimizedView()
        
        // TYPE_APPLICATION_OVERLAY needs overlay permission. If addView throws, the failure is
        // logged and the view is dropped. FLAG_NOT_FOCUSABLE leaves key input with the window underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x counts from the right edge, so x = 0 places the overlay flush
            // against it.
            gravity = android.view.Gravity.TOP or android.view.Gravity.END
            x = 0
            y = 100 // 距离顶部100像素
        }
        
        try {
            windowManager?.addView(minimizedView, params)
        } catch (e: Exception) {
            android.util.Log.e("MinimizedWindowService", "显示缩小窗口失败", e)
            minimizedView = null
        }
    }
    
    private fun hideMinimizedWindow() {
        minimizedView?.let { view ->
            try {
                windowManager?.removeView(view)
            } catch (e: Exception) {
                android.util.Log.e("MinimizedWindowService", "隐藏缩小窗口失败", e)
            }
            // The reference is cleared even when removeView failed, so the next show inflates a
            // fresh view.
            minimizedView = null
        }
    }
    
    private fun toggleDoubleIconMode() {
        isDoubleIconMode = !isDoubleIconMode
        updateMinimizedView()
    }
    
    private fun updateMinimizedView() {
        val view = minimizedView ?: return
        val container = view.findViewById<android.widget.LinearLayout>(R.id.minimized_container)
        // Icons are rebuilt from scratch on every call, so repeated updates never pile up
        // children.
        container?.removeAllViews()
        
        // For example, double mode yields two icons, and only the second (i = 1) gets marginStart
        // to space it from the first.
        val iconCount = if (isDoubleIconMode) 2 else 1
        
        for (i in 0 until iconCount) {
            val imageView = ImageView(this)
            imageView.setImageResource(R.mipmap.ic_launcher)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val iconSize = resources.getDimensionPixelSize(R.dimen.minimized_icon_size)
            imageView.layoutParams = android.widget.LinearLayout.LayoutParams(
                iconSize,
                iconSize
            ).apply {
                if (i > 0) {
                    marginStart = resources.getDimensionPixelSize(R.dimen.minimized_icon_margin)
                }
            }
            imageView.setOnClickListener {
                // 点击时恢复窗口
                restoreWindow()
            }
            imageView.setOnLongClickListener {
                // 长按切换单双图标模式
                toggleDoubleIconMode()
                // Returning true consumes the long press so the click listener does not also fire.
                true
            }
            container?.addView(imageView)
        }
    }
    
    private fun restoreWindow() {
        // 启动主Activity
        // The home of the current layout mode, as SplashActivity chooses it.
        val intent = Intent(this, if (LayoutModeManager.isClassicLayout(this)) ClassicMainActivity::class.java else MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a Service context. CLEAR_TOP reuses an
            // existing instance by finishing any activities above it in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        
        // 隐藏缩小窗口
        hideMinimizedWindow()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Removes the overlay so it does not remain on screen after the service is destroyed.
        hideMinimizedWindow()
    }
    
    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the persistent foreground notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "缩小窗口服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "用于显示应用缩小窗口"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun createNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("极速压图")
        .setContentText("缩小窗口服务运行中")
        .setSmallIcon(R.mipmap.ic_launcher)
        .build()
}
