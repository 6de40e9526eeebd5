/*
 * Shows the saved compression history as a list with a stats row, building the whole screen in
 * code instead of from a layout resource. onCreate picks light or dark colours through ThemeUtils
 * and stacks a toolbar, a divider, the stats row, a RecyclerView and an empty-state label in a
 * vertical LinearLayout, then setupRecyclerView loads records from CompressionHistoryManager.
 * Deleting one record through the adapter callback, or clearing everything through the confirm
 * dialog, writes to the manager first and then calls refreshData. refreshData reloads the list,
 * swaps list and label visibility and rebuilds the stats labels, so it depends on the lateinit
 * fields that onCreate assigns.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CompressionHistoryActivity : AppCompatActivity() {

    /**
     * This field and emptyView are toggled together so that exactly one of them is visible, both
     * in setupRecyclerView and in refreshData.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Created once in setupRecyclerView; refreshData only pushes new lists through updateData, so
     * setupRecyclerView must have run first.
     */
    private lateinit var adapter: HistoryAdapter
    private lateinit var emptyView: TextView
    /**
     * Kept as a field so refreshData can empty it and refill it with new labels.
     */
    private lateinit var statsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用代码设置布局
        val scale = resources.displayMetrics.density

        // 检测深色模式
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // The density held in scale turns dp into pixels below: at density 2.5, scale * 16 gives
        // 40 px, while toInt truncates 2.5 * 1 for the divider to 2 px.
        val backgroundColor = if (isDarkMode) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        // Used for the title, the stats labels and the empty label; refreshData repeats this same
        // choice rather than reading this value.
        val primaryTextColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")

        // 设置状态栏颜色
        window.statusBarColor = backgroundColor
        // The light-status-bar flag draws dark icons so they stay visible on the white light-mode
        // bar, and dark mode clears it; assigning the whole value also drops any other flags set
        // earlier.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            android.view.View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 主容器
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }

        // 顶部工具栏
        val toolbar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding((scale * 16).toInt(), (scale * 16).toInt(), (scale * 16).toInt(), (scale * 16).toInt())
        }

        // 返回按钮
        val backButton = ImageView(this).apply {
            setImageResource(R.drawable.ic_arrow_back)
            setColorFilter(if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
            setPadding((scale * 8).toInt(), (scale * 8).toInt(), (scale * 8).toInt(), (scale * 8).toInt())
            setOnClickListener { finish() }
        }

        // 标题
        val titleText = TextView(this).apply {
            text = getString(R.string.compression_history)
            setTextColor(primaryTextColor)
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            // Zero width with weight 1 gives the title all the room left between the back and
            // clear buttons, so its text centres in that gap.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        // 清空按钮
        val clearButton = TextView(this).apply {
            text = getString(R.string.clear_all_history)
            setTextColor(android.graphics.Color.parseColor("#FF5722"))
            textSize = 14f
            setPadding((scale * 8).toInt(), (scale * 4).toInt(), (scale * 8).toInt(), (scale * 4).toInt())
            // Clearing is not done here; the dialog asks first, and only its positive button
            // deletes anything.
            setOnClickListener { showClearConfirmDialog() }
        }

        // The order of these calls fixes the left-to-right order: back, title, clear.
        toolbar.addView(backButton)
        toolbar.addView(titleText)
        toolbar.addView(clearButton)
        rootLayout.addView(toolbar)

        // 分隔线
        val divider = android.view.View(this).apply {
            setBackgroundColor(if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (scale * 1).toInt()
            )
        }
        rootLayout.addView(divider)

        // 统计信息卡片
        statsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((scale * 16).toInt(), (scale * 16).toInt(), (scale * 16).toInt(), (scale * 16).toInt())
            gravity = android.view.Gravity.CENTER

            // Both values are read straight from stored history; every manager call parses the
            // whole JSON again, so this block parses it twice and setupRecyclerView parses it once
            // more.
            val spaceSaved = CompressionHistoryManager.getTotalSpaceSaved(this@CompressionHistoryActivity)
            val totalCompressed = CompressionHistoryManager.getHistory(this@CompressionHistoryActivity).size

            val spaceSavedText = TextView(this@CompressionHistoryActivity).apply {
                text = "${getString(R.string.space_saved)}: ${ImageFormatConverter.formatFileSize(spaceSaved)}"
                setTextColor(primaryTextColor)
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                // Both labels use zero width with weight 1, so they split the row into equal
                // halves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                gravity = android.view.Gravity.CENTER
            }

            val totalText = TextView(this@CompressionHistoryActivity).apply {
                text = "${getString(R.string.total_compressed)}: $totalCompressed"
                setTextColor(primaryTextColor)
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                gravity = android.view.Gravity.CENTER
            }

            addView(spaceSavedText)
            addView(totalText)
        }
        rootLayout.addView(statsLayout)

        // RecyclerView
        recyclerView = RecyclerView(this).apply {
            // MATCH_PARENT height lets the list take all the vertical space left below the stats
            // row.
            layoutManager = LinearLayoutManager(this@CompressionHistoryActivity)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        // 空视图
        emptyView = TextView(this).apply {
            text = getString(R.string.no_history)
            setTextColor(primaryTextColor)
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setPadding(0, (scale * 32).toInt(), 0, 0)
            // Starts hidden; setupRecyclerView decides which of the list and this label is shown.
            visibility = android.view.View.GONE
        }

        rootLayout.addView(recyclerView)
        // Added after the list, so when the list is GONE the label takes its place under the stats
        // row.
        rootLayout.addView(emptyView)

        setContentView(rootLayout)

        // Must come after recyclerView and emptyView are assigned, since it sets their visibility.
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val records = CompressionHistoryManager.getHistory(this)
        // The adapter hands back the tapped record; it is deleted by id, which also removes its
        // compressed file, and then the screen reloads from storage.
        adapter = HistoryAdapter(records) { record ->
            CompressionHistoryManager.deleteRecord(this, record.id)
            refreshData()
        }

        recyclerView.adapter = adapter

        // 检查是否为空
        if (records.isEmpty()) {
            // With no records the list is hidden and the label shown, e.g. on first launch before
            // anything has been compressed.
            recyclerView.visibility = android.view.View.GONE
            emptyView.visibility = android.view.View.VISIBLE
        } else {
            recyclerView.visibility = android.view.View.VISIBLE
            emptyView.visibility = android.view.View.GONE
        }
    }

    /**
     * Reloads from storage instead of editing the adapter's list in place, so the screen always
     * matches what the manager saved.
     */
    private fun refreshData() {
        val records = CompressionHistoryManager.getHistory(this)
        adapter.updateData(records)

        if (records.isEmpty()) {
            recyclerView.visibility = android.view.View.GONE
            emptyView.visibility = android.view.View.VISIBLE
        } else {
            recyclerView.visibility = android.view.View.VISIBLE
            emptyView.visibility = android.view.View.GONE
        }

        // 更新统计信息
        val spaceSaved = CompressionHistoryManager.getTotalSpaceSaved(this)
        // The count comes from the freshly loaded list, while space saved is a separate read of
        // storage.
        val totalCompressed = records.size

        // Old labels are removed first; otherwise each refresh would append two more labels to the
        // row.
        statsLayout.removeAllViews()

        val spaceSavedText = TextView(this).apply {
            text = "${getString(R.string.space_saved)}: ${ImageFormatConverter.formatFileSize(spaceSaved)}"
            // The colour is worked out again here because the onCreate value is not kept in a
            // field.
            setTextColor(if (ThemeUtils.isDarkMode(context)) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            gravity = android.view.Gravity.CENTER
        }

        val totalText = TextView(this).apply {
            text = "${getString(R.string.total_compressed)}: $totalCompressed"
            setTextColor(if (ThemeUtils.isDarkMode(context)) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            gravity = android.view.Gravity.CENTER
        }

        statsLayout.addView(spaceSavedText)
        statsLayout.addView(totalText)
    }

    private fun showClearConfirmDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("确定要清空所有压缩历史记录吗？此操作不可恢复。")
            .setPositiveButton("确定") { _, _ ->
                CompressionHistoryManager.clearHistory(this)
                // After clearing, the stored list is empty, so the label shows and both totals
                // read zero, since summing an empty list gives 0.
                refreshData()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
