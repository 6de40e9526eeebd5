/*
 * Shows one row per source format with a tappable target-format label, backed by a map of chosen
 * targets keyed by source format. Binding a row shows the stored choice or a fallback, and a tap
 * opens a dialog whose pick updates the map, the label and the caller's callback. formatMappings
 * reads a copy of the map or replaces it and rebinds every row.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

/**
 * 格式转换设置适配器
 * 用于RecyclerView中显示每个源格式对应的目标格式选择
 */
class FormatConvertSettingAdapter(
    private val sourceFormats: List<String>,  // 要转换的源格式列表
    private val availableTargets: List<String>? = null,  // 全局可用目标格式（可为null）
    private val onTargetFormatSelected: (sourceFormat: String, targetFormat: String) -> Unit,
    private val getTargetFormatsForSource: ((String) -> List<String>)? = null  // 根据源格式获取对应目标格式的函数
) : RecyclerView.Adapter<FormatConvertSettingAdapter.ViewHolder>() {

    // 存储每个源格式对应的目标格式
    private val targetFormats = mutableMapOf<String, String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_format_convert_setting, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Candidates come from the per-source function first, then the global list, then a fixed
        // three-format list.
        val sourceFormat = sourceFormats[position]
        // 获取该源格式对应的目标格式列表
        val targetsForSource = getTargetFormatsForSource?.invoke(sourceFormat) 
            ?: availableTargets 
            ?: listOf("JPG", "PNG", "WEBP")
        // A fallback shown here is not written to the map, so formatMappings omits that source
        // until the user picks one. Example: source "PNG" with no stored choice and the fixed list
        // shows "JPG".
        val targetFormat = targetFormats[sourceFormat] ?: targetsForSource.firstOrNull() ?: "JPG"

        val context = holder.itemView.context
        val isDarkMode = ThemeUtils.isDarkMode(context)

        holder.tvSourceFormat.text = sourceFormat
        holder.tvTargetFormat.text = targetFormat
        val textColor = if (isDarkMode) Color.WHITE else Color.BLACK
        val blueColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")  // 浅色模式：蓝色，深色模式：白色
        holder.tvSourceFormat.setTextColor(textColor)
        holder.tvTargetFormat.setTextColor(blueColor)
        holder.tvArrow.setTextColor(textColor)

        // 点击目标格式标签，弹出格式选择对话框
        holder.tvTargetFormat.setOnClickListener {
            // Storing the pick before updating the label means a later rebind of this row shows
            // the same choice.
            showFormatSelector(context, sourceFormat, targetsForSource) { selectedFormat ->
                targetFormats[sourceFormat] = selectedFormat
                holder.tvTargetFormat.text = selectedFormat
                onTargetFormatSelected(sourceFormat, selectedFormat)
            }
        }
    }

    /**
     * Duplicate source formats get separate rows but share one map entry.
     */
    override fun getItemCount(): Int = sourceFormats.size

    /**
     * 获取所有格式映射
     */
    var formatMappings: Map<String, String>
        get() = targetFormats.toMap()

    /**
     * 设置格式映射
     */
        set(mappings) {
        // Sources missing from the new mappings fall back to their first candidate when rebound.
        targetFormats.clear()
        targetFormats.putAll(mappings)
        notifyDataSetChanged()
    }

    /**
     * 显示格式选择对话框
     * @param targetList 该源格式对应的可选目标格式列表
     */
    private fun showFormatSelector(
        context: Context, 
        sourceFormat: String,
        targetList: List<String>,
        onSelected: (String) -> Unit
    ) {
        // 过滤掉源格式本身
        val availableTargets = targetList.filter { it != sourceFormat }.toTypedArray()

        // The item index points into the filtered array. Example: candidates JPG, PNG, WEBP for
        // source PNG list JPG, WEBP, so index 1 picks WEBP.
        AlertDialog.Builder(context)
            .setTitle("选择目标格式")
            .setItems(availableTargets) { _, which ->
                onSelected(availableTargets[which])
            }
            .show()
    }

    /**
     * Looks up the three labels once per holder, so the row layout must define all three IDs.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSourceFormat: TextView = itemView.findViewById(R.id.tv_source_format)
        val tvTargetFormat: TextView = itemView.findViewById(R.id.tv_target_format)
        val tvArrow: TextView = itemView.findViewById(R.id.tv_arrow)
    }
}
