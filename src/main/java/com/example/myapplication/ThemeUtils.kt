/*
 * Decides between light and dark for screens that colour themselves in code. It combines the
 * AppCompat default night mode with the night bits of the current configuration.
 */
package com.example.myapplication

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

/**
 * 主题判断工具类
 * 用于统一判断 App 当前是否应该使用深色模式
 */
object ThemeUtils {
    
    /**
     * 检查 App 当前是否应该使用深色模式
     * 优先检查 AppCompatDelegate 的主题设置，然后检查系统设置
     * 
     * @param context 上下文，用于获取系统配置
     * @return true 表示应该使用深色模式，false 表示应该使用浅色模式
     */
    fun isDarkMode(context: Context): Boolean {
        val savedThemeMode = AppCompatDelegate.getDefaultNightMode()
        // Worked cases: MODE_NIGHT_NO gives false even on a dark system, and MODE_NIGHT_YES gives
        // true. Any other fixed mode, such as auto-battery, falls through to the uiMode check, the
        // same as follow-system.
        if (savedThemeMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && 
            savedThemeMode != AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
            // 固定浅色返回 false，固定深色返回 true，其他模式检查系统配置
            return savedThemeMode != AppCompatDelegate.MODE_NIGHT_NO &&
                (savedThemeMode == AppCompatDelegate.MODE_NIGHT_YES ||
                    (context.resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES)
        }
        // 如果是"跟随系统"模式，检查系统配置
        return (context.resources.configuration.uiMode and 
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
}
