package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

// 压缩历史列表适配器：删除按钮把该条记录交回 onDelete
class HistoryAdapter(
    private var records: List<CompressionRecord>,
    private val onDelete: (CompressionRecord) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvFileName: TextView = itemView.findViewById(R.id.tv_file_name)
        val tvOriginalSize: TextView = itemView.findViewById(R.id.tv_original_size)
        val tvCompressedSize: TextView = itemView.findViewById(R.id.tv_compressed_size)
        val tvCompressionRatio: TextView = itemView.findViewById(R.id.tv_compression_ratio)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_compression_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        val context = holder.itemView.context
        val file = File(record.compressedPath)
        Glide.with(context).load(file).into(holder.ivCover)
        holder.tvFileName.text = file.name
        holder.tvOriginalSize.text = "${context.getString(R.string.original_size)}: ${ImageFormatConverter.formatFileSize(record.originalSize)}"
        holder.tvCompressedSize.text = "${context.getString(R.string.compressed_size)}: ${ImageFormatConverter.formatFileSize(record.compressedSize)}"
        holder.tvCompressionRatio.text = "${context.getString(R.string.compression_ratio)}: ${String.format("%.1f%%", record.getCompressionPercentage())}"
        holder.tvDate.text = record.getFormattedDate()
        holder.ivDelete.setOnClickListener { onDelete(record) }
    }

    override fun getItemCount() = records.size

    // 用新列表替换并整体刷新
    fun updateData(newRecords: List<CompressionRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }
}
