/*
 * Builds a tutorial menu screen entirely in code: a top bar with a back arrow, a title, a hidden
 * search field and a search icon sits above a scrolling list of top-level tutorial rows. Colors
 * and density are worked out once in onCreate and passed as parameters to every helper, because
 * the helpers keep no fields. Each keystroke in the search field clears the list and refills it
 * with matching top-level rows, then with matching second-level entries labelled with their
 * parent. Tapping a row opens TutorialDetailActivity with key and title extras. Collapsing the
 * search, by the icon or by an outside tap while the field is empty, animates the field away and
 * restores the full list.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.ranges.coerceAtMost

class HistoryActivity : AppCompatActivity() {
    /**
     * subKey is sent as the "key" extra when the row is tapped and is also stored as the row's
     * tag; a SubItem's parentKey must equal one of these values for that SubItem to appear in
     * search results.
     */
    data class Item(val title: String, val subKey: String)
    data class SubItem(val title: String, val subKey: String, val parentKey: String, val parentTitle: String)
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Every size is multiplied by this density to turn dp into pixels; with a density of 2.0,
         * 16 * dp gives 32 px.
         */
        val dp = resources.displayMetrics.density
        val isDark = ThemeUtils.isDarkMode(this)
        val bgColor = if (isDark) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDark) Color.WHITE else Color.parseColor("#0A36FF")
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(bgColor)
        }
        // TopBar
        val topBar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setBackgroundColor(bgColor)
            // The top inset is a fixed 24dp whatever the real status bar height is, so with a
            // density of 3.0 it is 72 px.
            val statusBarHeight = ((24 * dp).toInt())
            setPadding(0, statusBarHeight, 0, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val backButton = TextView(this).apply {
            text = "<"
            setTextColor(textColor)
            textSize = 32f
            setPadding((16 * dp).toInt(), 0, (8 * dp).toInt(), 0)
            setOnClickListener { finish() }
        }
        val titleText = TextView(this).apply {
            text = getString(R.string.tutorial)
            setTextColor(textColor)
            textSize = 28f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding((8 * dp).toInt(), 0, 0, 0)
            // A width of 0 with weight 1 makes the title take all spare width, which pushes the
            // search field and the icon to the right end.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val searchIcon = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_search)
            setColorFilter(textColor)
            setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
        }
        val searchEdit = EditText(this).apply {
            hint = getString(R.string.search)
            setTextColor(textColor)
            // The AND keeps the RGB bits and caps alpha at 0x55, so white becomes 0x55FFFFFF and
            // an opaque text color becomes its RGB at about one third opacity.
            setHintTextColor(textColor and 0x55FFFFFF)
            setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
            background = this.resources.getDrawable(R.drawable.bg_search_capsule, this@HistoryActivity.theme)
            // The field starts hidden; only the search icon makes it visible, and collapseSearch
            // hides it again.
            visibility = android.view.View.GONE
            maxLines = 1
            // Limit search input to 10 characters
            filters = arrayOf(object : InputFilter {
                // The result length is the old text minus the replaced range plus the incoming
                // text. Returning null accepts the edit unchanged, and returning a shorter
                // sequence keeps only what fits.
                override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
                    // Example: with 8 characters present and nothing selected, pasting 3 gives
                    // kept 8 and incoming 3; 11 is over 10, so keep is 2 and only the first 2
                    // pasted characters are inserted.
                    val kept = (dest?.length ?: 0) - (dend - dstart)
                    val incoming = end - start
                    if (kept + incoming > 10) {
                        // The toast is posted 100 ms later on the main looper rather than shown
                        // inside filter, and one toast fires for every edit that overflows.
                        Handler(Looper.getMainLooper()).postDelayed({
                            Toast.makeText(this@HistoryActivity, "搜索文字最多只能输入10个字", Toast.LENGTH_SHORT).show()
                        }, 100)
                        val keep = 10 - kept
                        if (keep > 0 && source != null) return source.subSequence(0, keep.coerceAtMost(incoming))
                        // An empty result rejects the whole insertion, which happens once the text
                        // already holds 10 characters.
                        return ""
                    }
                    return null
                }
            })
        }
        topBar.addView(backButton)
        topBar.addView(titleText)
        /**
         * Child order sets the on-screen order, so the field opens just to the left of the icon.
         */
        topBar.addView(searchEdit)
        topBar.addView(searchIcon)
        root.addView(topBar)
        // Divider
        val divider = android.view.View(this).apply {
            setBackgroundColor(if (isDark) Color.WHITE else Color.parseColor("#0A36FF"))
            val params = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, (2 * dp).toInt())
            params.leftMargin = (16 * dp).toInt()
            params.rightMargin = (16 * dp).toInt()
            layoutParams = params
        }
        root.addView(divider)
        // ScrollView
        val scrollView = ScrollView(this)
        val contentLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
                setPadding(0, (8 * dp).toInt(), 0, (24 * dp).toInt())
        }
        /**
         * A ScrollView takes a single child, so every row goes into contentLayout and never
         * straight into the ScrollView.
         */
        scrollView.addView(contentLayout)
        root.addView(scrollView)
        setContentView(root)
        // 状态栏颜色自适应
        this.window.statusBarColor = bgColor
        val decorView = this.window.decorView
        /**
         * In light mode the light-status-bar flag asks for dark status icons on the white
         * background; in dark mode 0 clears every flag.
         */
        decorView.systemUiVisibility = if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // 教程内容
        val items = listOf(
            Item(getString(R.string.tutorial_basic), "basic"),
            Item(getString(R.string.tutorial_compress), "compress"),
            Item(getString(R.string.tutorial_convert), "convert"),
            Item(getString(R.string.tutorial_batch_ext), "batch_ext"),
            Item(getString(R.string.tutorial_quality_compress), "quality_compress"),
            Item(getString(R.string.tutorial_switch_layout), "switch_layout")
        )
        // 二级菜单数据（只覆盖基础功能、压缩图片、图片格式转换三个有二级内容的模块）
        val subItems = listOf(
            // 基础功能
            SubItem(getString(R.string.tutorial_basic_appearance), "basic_appearance", "basic", getString(R.string.tutorial_basic)),
            SubItem(getString(R.string.tutorial_basic_language), "basic_language", "basic", getString(R.string.tutorial_basic)),
            SubItem(getString(R.string.tutorial_basic_clear_cache), "basic_clear_cache", "basic", getString(R.string.tutorial_basic)),
            SubItem(getString(R.string.tutorial_basic_feedback), "basic_feedback", "basic", getString(R.string.tutorial_basic)),
            SubItem(getString(R.string.tutorial_basic_more), "basic_more", "basic", getString(R.string.tutorial_basic)),
            SubItem(getString(R.string.tutorial_basic_viewer), "basic_viewer", "basic", getString(R.string.tutorial_basic)),
            // 压缩图片
            SubItem(getString(R.string.tutorial_compress_single), "compress_single", "compress", getString(R.string.tutorial_compress)),
            SubItem(getString(R.string.tutorial_compress_multi), "compress_multi", "compress", getString(R.string.tutorial_compress)),
            // 图片格式转换
            SubItem(getString(R.string.tutorial_convert_open), "convert_open", "convert", getString(R.string.tutorial_convert)),
            SubItem(getString(R.string.tutorial_convert_single), "convert_single", "convert", getString(R.string.tutorial_convert)),
            SubItem(getString(R.string.tutorial_convert_multi), "convert_multi", "convert", getString(R.string.tutorial_convert))
        )
        // Add rows
        items.forEach { addRow(this, contentLayout, isDark, bgColor, dp, textColor, it) }
        // Search logic
        searchIcon.setOnClickListener {
            // The icon works as a toggle: it opens the field when hidden and clears and collapses
            // it when shown.
            if (searchEdit.visibility == android.view.View.GONE) {
                searchEdit.visibility = android.view.View.VISIBLE
                searchEdit.alpha = 0f
                // The field starts transparent and 60 px to the right, then slides in over 200 ms;
                // collapseSearch plays the same movement in reverse.
                searchEdit.translationX = 60f
                searchEdit.animate().alpha(1f).translationX(0f).setDuration(200).setInterpolator(android.view.animation.AccelerateDecelerateInterpolator()).start()
                // Focus must come before showSoftInput, because the keyboard attaches to the
                // focused view.
                searchEdit.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.showSoftInput(searchEdit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            } else {
                // Clearing the text fires onTextChanged, which rebuilds the full list at once;
                // collapseSearch rebuilds it again when its animation ends.
                searchEdit.setText("")
                collapseSearch(searchEdit, contentLayout, items, this, isDark, bgColor, dp, textColor)
            }
        }
        searchEdit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The keyword is trimmed, so input made only of spaces restores the full list
                // instead of searching.
                val keyword = s?.toString()?.trim() ?: ""
                // Every change rebuilds the list from scratch; no earlier rows are kept or
                // compared.
                contentLayout.removeAllViews()
                if (keyword.isEmpty()) { items.forEach { addRow(this@HistoryActivity, contentLayout, isDark, bgColor, dp, textColor, it) } }
                else {
                    // The match is a case-insensitive substring test on the displayed title.
                    val matched = items.filter { it.title.contains(keyword, true) }
                    matched.forEach { addSearchRow(this@HistoryActivity, contentLayout, dp, textColor, it) }
                    // Also match secondary items
                    subItems.filter { it.title.contains(keyword, true) }.forEach { sub ->
                        val parent = items.find { it.subKey == sub.parentKey }
                        // A sub-item whose parentKey matches no Item is dropped. Sub-item rows
                        // always come after all top-level matches, so one parent can show twice:
                        // once alone and once as a prefix.
                        if (parent != null) addSearchRow(this@HistoryActivity, contentLayout, dp, textColor, parent, sub)
                    }
                    // When nothing matched, one plain TextView is added so the list is not left
                    // blank.
                    if (contentLayout.childCount == 0) {
                        contentLayout.addView(TextView(this@HistoryActivity).apply {
                            text = getString(R.string.search); setTextColor(textColor); setPadding((24 * dp).toInt(), (16 * dp).toInt(), 0, 0)
                        })
                    }
                }
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        // Touch to collapse
        root.setOnTouchListener { _, _ -> handleOutsideTap(searchEdit, this, contentLayout, items, isDark, bgColor, dp, textColor); false }
        /**
         * Both listeners return false, so touches still reach scrolling and the rows. They run for
         * every motion event, which means the keyboard-hide call repeats while the user scrolls.
         */
        scrollView.setOnTouchListener { _, _ -> handleOutsideTap(searchEdit, this, contentLayout, items, isDark, bgColor, dp, textColor); false }
    }

    /**
     * Builds one top-level row and appends it to layout. A tap starts TutorialDetailActivity with
     * the item's subKey as "key" and its title as "title".
     */
    private fun addRow(activity: HistoryActivity, layout: android.widget.LinearLayout, isDark: Boolean, bgColor: Int, dp: Float, textColor: Int, item: Item, highlightSubKey: String? = null) {
        val row = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding((24 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
            gravity = android.view.Gravity.CENTER_VERTICAL
            isClickable = true
            // The selector is set as the foreground, so press feedback shows without replacing the
            // background color set on the row.
            foreground = activity.getDrawable(android.R.drawable.list_selector_background)
            // The tag holds the same subKey that the click sends as "key".
            tag = item.subKey // 用于高亮定位
        }

        val leftText = TextView(activity).apply {
            text = item.title
            setTextColor(textColor)
            textSize = 18f
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val arrow = TextView(activity).apply {
            text = ">"
            setTextColor(textColor)
            textSize = 18f
        }
        row.addView(leftText)
        row.addView(arrow)
        row.setOnClickListener {
            val intent = android.content.Intent(activity, TutorialDetailActivity::class.java).apply {
                putExtra("key", item.subKey)
                putExtra("title", item.title)
                if (highlightSubKey != null) putExtra("highlightKey", highlightSubKey)
            }
            activity.startActivity(intent)
        }
        layout.addView(row)
        // 如果是高亮目标，延迟闪烁
        if (highlightSubKey == item.subKey) {
            val flashColor = if (isDark) Color.parseColor("#FFFF00") else Color.parseColor("#FFD700")
            var flashCount = 0
            fun flash(c1: Int, c2: Int) {
                row.setBackgroundColor(c1)
                row.postDelayed({
                    row.setBackgroundColor(c2)
                    flashCount++
                    if (flashCount < 2) row.postDelayed({ flash(c1, c2) }, 300)
                }, 300)
            }
            row.postDelayed({ flash(flashColor, bgColor) }, 200)
        }
    }
    /**
     * Does nothing when the field is already GONE. The list rebuild runs in the end action, 180 ms
     * later, so until then the old rows stay on screen.
     */
    private fun collapseSearch(editText: EditText, layout: android.widget.LinearLayout, items: List<Item>, activity: HistoryActivity, isDark: Boolean, bgColor: Int, dp: Float, textColor: Int) {
        if (editText.visibility == android.view.View.VISIBLE) {
            editText.animate().alpha(0f).translationX(60f).setDuration(180).setInterpolator(android.view.animation.AccelerateDecelerateInterpolator()).withEndAction {
                editText.visibility = android.view.View.GONE
                layout.removeAllViews() // 先清空
                // Removing the rows first stops the full list from being appended after leftover
                // search rows.
                items.forEach { addRow(activity, layout, isDark, bgColor, dp, textColor, it) } // 再重新加载一级菜单
            }.start()
        }
    }
    /**
     * Builds a search-result row. Unlike addRow, it sets no tag, and its label and target depend
     * on whether a sub-item is given.
     */
    private fun addSearchRow(activity: HistoryActivity, layout: android.widget.LinearLayout, dp: Float, textColor: Int, item: Item, sub: SubItem? = null, highlightSubKey: String? = null) {
        val row = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding((24 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
            gravity = android.view.Gravity.CENTER_VERTICAL
            isClickable = true
            foreground = activity.getDrawable(android.R.drawable.list_selector_background)
        }
        val leftText = TextView(activity).apply {
            // With a sub-item the label is the parent title, an em dash and the sub title, for
            // example "Compress — Single"; without one it is just the item title.
            text = sub?.let { "${it.parentTitle} — ${it.title}" } ?: item.title
            setTextColor(textColor)
            textSize = 18f
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val arrow = TextView(activity).apply {
            text = ">"
            setTextColor(textColor)
            textSize = 18f
        }
        row.addView(leftText)
        row.addView(arrow)
        row.setOnClickListener {
            // A sub-item opens its parent's page, using the parent key and title, and passes the
            // sub-item's own key as "highlightKey".
            if (sub != null) {
                val intent = android.content.Intent(activity, TutorialDetailActivity::class.java).apply {
                    putExtra("key", sub.parentKey)
                    putExtra("title", sub.parentTitle)
                    putExtra("highlightKey", sub.subKey)
                }
                activity.startActivity(intent)
            } else {
                // A plain top-level result sends the same extras as a row built by addRow.
                val intent = android.content.Intent(activity, TutorialDetailActivity::class.java).apply {
                    putExtra("key", item.subKey)
                    putExtra("title", item.title)
                }
                activity.startActivity(intent)
            }
        }
        layout.addView(row)
    }
    /**
     * Hides the keyboard on every call, but collapses the field only when it is visible and empty,
     * so typed text is never lost by tapping elsewhere.
     */
    private fun handleOutsideTap(editText: EditText, activity: HistoryActivity, layout: android.widget.LinearLayout, items: List<Item>, isDark: Boolean, bgColor: Int, dp: Float, textColor: Int) {
        // 隐藏键盘
        val isEmpty = editText.text?.length == 0
        val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // The window token of the field picks the window whose keyboard is hidden; a flag of 0
        // sets no extra hide conditions.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        // 只有输入框有内容时不收起
        if (editText.visibility == android.view.View.VISIBLE && isEmpty) {
            collapseSearch(editText, layout, items, activity, isDark, bgColor, dp, textColor)
        }
    }
}
