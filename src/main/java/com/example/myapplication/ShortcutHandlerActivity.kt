/*
 * Receives launches from the app's shortcuts and forwards them to the matching screen. onCreate
 * reads the "shortcut_action" string extra, starts the target, then finishes right away without
 * showing any layout of its own. Each known action has a helper that starts its target with
 * NEW_TASK and CLEAR_TOP. If starting throws, the helper falls back to the main screen, and a
 * missing or unknown action goes straight to the main screen.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 快捷操作处理Activity
 * 处理从应用图标长按触发的快捷操作
 */
class ShortcutHandlerActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取快捷操作类型
        val shortcutAction = intent.getStringExtra("shortcut_action")
        
        // A missing extra gives null, which matches no string case and takes the else branch.
        when (shortcutAction) {
            "shortcut_tutorial" -> {
                // 直接打开使用教程
                openTutorial()
            }
            "shortcut_clear_cache" -> {
                // 打开应用详情页面并请求清除缓存
                clearCache()
            }
            "shortcut_settings" -> {
                // 直接打开应用设置
                openSettings()
            }
            else -> {
                // 默认打开主界面
                openMainActivity()
            }
        }
        
        // 关闭当前Activity
        finish()
    }
    
    /**
     * 打开使用教程
     */
    private fun openTutorial() {
        try {
            val intent = Intent(this, HistoryActivity::class.java)
            // CLEAR_TOP removes the activities above an existing instance of the target in its
            // task, so repeated shortcut use does not keep stacking the same screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("ShortcutHandler", "打开使用教程失败", e)
            // 如果打开失败，尝试打开主界面
            openMainActivity()
        }
    }
    
    /**
     * 打开应用详情页面清除缓存
     */
    private fun clearCache() {
        try {
            // 跳转到应用详情页面，由其执行清除缓存
            val intent = Intent(this, InfoActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The extra is the only thing that sets this launch apart from a normal InfoActivity
            // start; no cache is cleared in this class.
            intent.putExtra("auto_clear_cache", true) // 标记需要自动清除缓存
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("ShortcutHandler", "打开应用详情失败", e)
            // 如果打开失败，尝试打开主界面
            openMainActivity()
        }
    }
    
    /**
     * 打开应用设置
     */
    private fun openSettings() {
        try {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("ShortcutHandler", "打开应用设置失败", e)
            // 如果打开失败，尝试打开主界面
            openMainActivity()
        }
    }
    
    /**
     * 打开主界面
     */
    private fun openMainActivity() {
        // The layout mode is read on each call to choose between ClassicMainActivity and
        // MainActivity.
        val intent = Intent(this, if (LayoutModeManager.isClassicLayout(this)) ClassicMainActivity::class.java else MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
