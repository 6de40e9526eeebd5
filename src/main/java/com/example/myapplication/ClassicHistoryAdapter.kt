package com.example.myapplication

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 经典模式首页历史记录适配器（三列网格的卡片）
 * A long press on any card enters delete mode, which shows a delete button on every card. In
 * delete mode the button reports the record through onItemDelete, and a tap on a card leaves the
 * mode; otherwise a tap reports the record through onItemClick.
 */
class ClassicHistoryAdapter(
    private val records: List<ClassicHistoryRecord>,
    private val onItemClick: (ClassicHistoryRecord) -> Unit,
    private val onItemDelete: (ClassicHistoryRecord) -> Unit,
    private val onCancelDeleteMode: () -> Unit
) : RecyclerView.Adapter<ClassicHistoryAdapter.ViewHolder>() {

    private var deleteMode = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
        val tvType: TextView = itemView.findViewById(R.id.tv_type)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    }

    fun isInDeleteMode(): Boolean = deleteMode

    fun exitDeleteMode() {
        if (!deleteMode) return
        deleteMode = false
        notifyDataSetChanged()
        onCancelDeleteMode()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        val context = holder.itemView.context
        val isDarkMode = ThemeUtils.isDarkMode(context)
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")

        // 未完成的任务在类型后显示进度，例如 "图片压缩 2/5"
        holder.tvType.text = if (record.status != ClassicHistoryRecord.Status.COMPLETED && record.totalCount > 0) {
            "${record.getTypeText()} ${record.completedCount}/${record.totalCount}"
        } else {
            record.getTypeText()
        }
        holder.tvType.setTextColor(textColor)
        holder.tvDate.text = record.getFormattedDate()
        holder.tvDate.setTextColor(textColor)

        val placeholder = if (isDarkMode) R.drawable.image_placeholder_dark else R.drawable.image_placeholder_light
        Glide.with(context)
            .load(record.coverImageUri.ifEmpty { null })
            .placeholder(placeholder)
            .error(placeholder)
            .centerCrop()
            .into(holder.ivCover)

        holder.ivDelete.visibility = if (deleteMode) View.VISIBLE else View.GONE
        holder.ivDelete.setOnClickListener { onItemDelete(record) }

        holder.itemView.setOnClickListener {
            if (deleteMode) exitDeleteMode() else onItemClick(record)
        }
        holder.itemView.setOnLongClickListener {
            if (!deleteMode) {
                deleteMode = true
                notifyDataSetChanged()
            }
            true
        }
    }

    override fun getItemCount(): Int = records.size
}
