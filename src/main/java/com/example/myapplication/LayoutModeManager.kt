/*
 * Keeps the chosen layout mode as a string in its own private preferences file, and reports
 * classic until setLayoutMode has written a value.
 */
package com.example.myapplication

import android.content.Context

object LayoutModeManager {
    private const val PREFS_NAME = "layout_prefs"
    private const val KEY_LAYOUT_MODE = "layout_mode"
    
    const val LAYOUT_SIMPLE = "simple"
    const val LAYOUT_CLASSIC = "classic"
    
    fun getLayoutMode(context: Context): String {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaultMode = LAYOUT_CLASSIC
        return sharedPrefs.getString(KEY_LAYOUT_MODE, defaultMode) ?: defaultMode
    }
    
    /**
     * The string is stored exactly as given, so a value other than the two constants makes both
     * isSimpleLayout and isClassicLayout return false.
     */
    fun setLayoutMode(context: Context, mode: String) {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPrefs.edit().putString(KEY_LAYOUT_MODE, mode).apply()
    }
    
    /**
     * Each check reads preferences anew, so it reflects the latest setLayoutMode call.
     */
    fun isSimpleLayout(context: Context): Boolean {
        return getLayoutMode(context) == LAYOUT_SIMPLE
    }
    
    fun isClassicLayout(context: Context): Boolean {
        return getLayoutMode(context) == LAYOUT_CLASSIC
    }
}
