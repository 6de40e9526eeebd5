package com.example.myapplication

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * 应用图标长按快捷操作（动态快捷方式）
 * While quick actions are on (quick_action_prefs / quick_action_enabled, default true) the three
 * shortcuts tutorial, clear cache and settings are published; otherwise they are removed. Each
 * opens ShortcutHandlerActivity with its shortcut_action extra. Labels follow the current locale,
 * so publishing again after a language or cache change refreshes them.
 */
object AppShortcutManager {

    private val shortcuts = listOf(
        Triple("shortcut_tutorial", R.string.shortcut_tutorial_label to R.string.shortcut_tutorial_long_label, R.drawable.ic_history),
        Triple("shortcut_clear_cache", R.string.shortcut_clear_cache_label to R.string.shortcut_clear_cache_long_label, R.drawable.ic_delete),
        Triple("shortcut_settings", R.string.shortcut_settings_label to R.string.shortcut_settings_long_label, R.drawable.ic_palette)
    )

    fun refreshShortcuts(context: Context) {
        val enabled = context.getSharedPreferences("quick_action_prefs", Context.MODE_PRIVATE)
            .getBoolean("quick_action_enabled", true)
        try {
            if (enabled) {
                val infos = shortcuts.map { (action, labels, icon) ->
                    val intent = Intent(context, ShortcutHandlerActivity::class.java).apply {
                        // Shortcut intents must carry an action.
                        this.action = Intent.ACTION_VIEW
                        putExtra("shortcut_action", action)
                    }
                    ShortcutInfoCompat.Builder(context, action)
                        .setShortLabel(context.getString(labels.first))
                        .setLongLabel(context.getString(labels.second))
                        .setIcon(IconCompat.createWithResource(context, icon))
                        .setIntent(intent)
                        .build()
                }
                ShortcutManagerCompat.setDynamicShortcuts(context, infos)
            } else {
                ShortcutManagerCompat.removeAllDynamicShortcuts(context)
            }
        } catch (e: Exception) {
            // The launcher may refuse (rate limit, no shortcut support); the app keeps working.
            android.util.Log.e("AppShortcutManager", "更新快捷操作失败", e)
        }
    }

    /** Same as refreshShortcuts; InfoActivity calls it after clearing the cache. */
    fun updateShortcuts(context: Context) = refreshShortcuts(context)
}
