/*
 * Builds an about screen in code: a logo, a title, a version line and a bordered card of rows for
 * developer, version and cache clearing. The cache row shows the combined size of the app's cache,
 * files and shared_prefs folders. Tapping that row, or starting the activity with
 * EXTRA_AUTO_CLEAR_CACHE set to true, runs performClearCache. That method shows a spinner, calls
 * CacheManager.clearCacheSafe on a worker thread, then posts back to the main thread to update the
 * label, show a toast and refresh shortcuts. cacheSizeText and progressBar are assigned while
 * onCreate builds the cache row, and they must exist before performClearCache runs.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class InfoActivity : AppCompatActivity() {
    private lateinit var cacheRow: LinearLayout
    /**
     * Assigned from the cache row's second child in onCreate. performClearCache writes status or
     * size text into it, so any click or delayed auto-clear depends on onCreate having finished
     * that step.
     */
    private lateinit var cacheSizeText: TextView
    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes below are given in dp and multiplied by density; for example, 32 dp on a
        // 2.0-density screen gives a 64 px top margin.
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val isDark = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        window.statusBarColor = bgColor
        // In light mode the light-status-bar flag switches to dark icons so they stay readable on
        // the white bar.
        window.decorView.systemUiVisibility = if (isDark) View.SYSTEM_UI_FLAG_VISIBLE else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
        }
        // Logo ImageView
        val logo = ImageView(this).apply {
            // The logo is a square one third of the screen width; on a 1080 px wide screen that is
            // 360 by 360 px.
            val logoSize = (screenWidth / 3)
            layoutParams = LinearLayout.LayoutParams(logoSize, logoSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = (32 * density).toInt()
            }
            setImageResource(R.drawable.ic_app_info_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        root.addView(logo)
        // 标题“极速压图”
        val titleColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        val title = TextView(this).apply {
            text = "极速压图"
            setTextColor(titleColor)
            textSize = 28f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, (16 * density).toInt(), 0, 0)
        }
        root.addView(title)
        // 版本号
        val version = TextView(this).apply {
            text = getString(R.string.version) + ": 3.0.0"
            setTextColor(titleColor)
            textSize = 24f
            gravity = Gravity.CENTER
            setPadding(0, (8 * density).toInt(), 0, (24 * density).toInt())
        }
        root.addView(version)
        // 信息行卡片
        val rowBgColor = if (isDark) Color.parseColor("#222222") else Color.WHITE
        val rowStrokeColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        val rowCorner = 18 * density
        // These are dp values converted at each use. rowPadV is also reused as the card's side
        // margins and the right text's end padding.
        val rowPadH = 24
        val rowPadV = 16
        val infoRows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(rowBgColor)
                setStroke((2 * density).toInt(), rowStrokeColor)
                cornerRadius = rowCorner
            }
            setPadding(0, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins((rowPadV * density).toInt(), 0, (rowPadV * density).toInt(), 0)
            }
        }
        // The left label gets width 0 with weight 1, so it takes all spare width and pushes the
        // right text to the row's end. Children are added left then right, and the cache row
        // relies on that order.
        fun createInfoRow(leftText: String, rightText: String): LinearLayout {
            val isDark = ThemeUtils.isDarkMode(this)
            val textColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
            return LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val left = TextView(this@InfoActivity).apply {
                    text = leftText
                    setTextColor(textColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    setTypeface(null, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                val right = TextView(this@InfoActivity).apply {
                    text = rightText
                    setTextColor(textColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    setPadding(0, 0, (rowPadV * density).toInt(), 0)
                }
                addView(left)
                addView(right)
                setPadding(
                    (rowPadH * density).toInt(),
                    (rowPadV * density).toInt(),
                    (8 * density).toInt(),
                    (rowPadV * density).toInt()
                )
            }
        }
        fun createDivider(): View {
            val dividerColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
            return View(this).apply {
                setBackgroundColor(dividerColor)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (1 * density).toInt()
                )
            }
        }
        infoRows.addView(createInfoRow(getString(R.string.developer), "示例开发者"))
        infoRows.addView(createDivider())
        infoRows.addView(createInfoRow(getString(R.string.version), "3.0.0"))
        infoRows.addView(createDivider())
        // The initial size is computed here on the main thread by walking every folder, so large
        // folders delay the first draw.
        cacheRow = createInfoRow(getString(R.string.clear_cache), getTotalCacheSizeStr()).apply {
            // Index 1 is the right-hand TextView because createInfoRow adds the label first.
            // Reordering those addView calls would make this cast fail.
            getChildAt(1).let {
                cacheSizeText = it as TextView
            }
            // Added as the row's third child after the size text and kept GONE until clearing
            // starts. It is rowPadH dp square.
            progressBar = ProgressBar(this@InfoActivity).apply {
                isIndeterminate = true
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    (rowPadH * density).toInt(),
                    (rowPadH * density).toInt()
                )
            }
            addView(progressBar)
            setPadding(
                (rowPadH * density).toInt(),
                (rowPadV * density).toInt(),
                (8 * density).toInt(),
                (rowPadV * density).toInt()
            )
            // The whole row is the click target, so a tap on the label or the size starts
            // clearing.
            setOnClickListener { performClearCache() }
        }
        infoRows.addView(cacheRow)
        // 自动清理缓存逻辑
        val autoClear = intent.getBooleanExtra(EXTRA_AUTO_CLEAR_CACHE, false)
        if (autoClear) {
            // Posted to the main looper 300 ms later, so it runs after setContentView and after
            // cacheSizeText and progressBar are assigned.
            Handler(Looper.getMainLooper()).postDelayed({
                performClearCache()
            }, 300)
        }
        root.addView(infoRows)
        setContentView(root)
    }
    private fun getTotalCacheSizeStr(): String {
        val totalCacheSize = getTotalCacheSize(this)
        return formatSize(totalCacheSize)
    }
    /**
     * Adds five locations. Null external directories are skipped, and shared_prefs is located
     * under the app's data directory because no Context getter is used for it.
     */
    private fun getTotalCacheSize(context: Context): Long {
        var total = 0L
        total += getDirSize(context.cacheDir)
        context.externalCacheDir?.let { total += getDirSize(it) }
        total += getDirSize(context.filesDir)
        context.getExternalFilesDir(null)?.let { total += getDirSize(it) }
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        total += getDirSize(prefsDir)
        return total
    }
    /**
     * Recursively adds file lengths. A null or missing directory, or a listFiles result of null,
     * adds 0. The directory entries themselves add nothing.
     */
    private fun getDirSize(dir: File?): Long {
        var size = 0L
        if (dir != null && dir.exists()) {
            dir.listFiles()?.forEach {
                size += if (it.isDirectory) getDirSize(it) else it.length()
            }
        }
        return size
    }
    private fun clearAllCache(context: Context) {
        deleteDir(context.cacheDir)
        context.externalCacheDir?.let { deleteDir(it) }
        deleteDir(context.filesDir)
        context.getExternalFilesDir(null)?.let { deleteDir(it) }
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        deleteDir(prefsDir)
    }
    private fun deleteDir(dir: File?): Boolean {
        if (dir == null || !dir.exists()) return true
        dir.listFiles()?.forEach {
            if (it.isDirectory) deleteDir(it)
            else it.delete()
        }
        return dir.delete()
    }
    /**
     * Each unit step is 1024. For example, 1536 gives "1.5 KB", 5242880 gives "5.0 MB", and values
     * under 1024 print as whole bytes. String.format uses the default locale, so the decimal mark
     * may be a comma.
     */
    private fun formatSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> String.format("%.1f KB", size / 1024.0)
            size < 1024 * 1024 * 1024 -> String.format("%.1f MB", size / (1024.0 * 1024))
            else -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
        }
    }
    private fun performClearCache() {
        cacheSizeText.text = getString(R.string.clearing_cache)
        progressBar.visibility = View.VISIBLE
        // The clearing runs off the main thread so file work does not freeze the screen. Each
        // outcome is posted back to the main looper because views may only be changed there.
        Thread {
            try {
                CacheManager.clearCacheSafe(this)
                Handler(Looper.getMainLooper()).post {
                    // This sets a fixed label and does not measure the folders again after
                    // clearing.
                    cacheSizeText.text = "0.00KB"
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show()
                    // --- 快捷方式刷新 ---
                    AppShortcutManager.updateShortcuts(this)
                }
            } catch (e: Exception) {
                // On failure the size is measured again on the main thread, so the label shows
                // what remains after a partial clear.
                Log.e("InfoActivity", "清理缓存失败", e)
                Handler(Looper.getMainLooper()).post {
                    cacheSizeText.text = getTotalCacheSizeStr()
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.clear_cache_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    companion object {
        /**
         * Intent key read in onCreate. A missing extra defaults to false, so no clearing happens
         * on its own.
         */
        const val EXTRA_AUTO_CLEAR_CACHE = "auto_clear_cache"
    }
}
