package com.example.myapplication

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

/**
 * 经典主题 - 图片格式转换预览 Adapter
 * 显示转换后的图片和格式标签（原格式 → 目标格式）
 */
class ClassicFormatConvertPreviewAdapter(
    private val items: List<PreviewItem>
) : RecyclerView.Adapter<ClassicFormatConvertPreviewAdapter.ViewHolder>() {

    /**
     * One converted image and the two format names shown on its label.
     */
    data class PreviewItem(
        val file: File,
        val sourceFormat: String,
        val targetFormat: String
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val tvFormatLabel: TextView = itemView.findViewById(R.id.tv_format_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_format_convert_preview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        Glide.with(holder.itemView.context)
            .load(Uri.fromFile(item.file))
            .centerCrop()
            .into(holder.ivImage)

        // 按背景轮廓裁剪图片
        holder.ivImage.post {
            holder.ivImage.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }

        holder.tvFormatLabel.text = "${item.sourceFormat} → ${item.targetFormat}"
        holder.tvFormatLabel.visibility = View.VISIBLE
    }

    override fun getItemCount(): Int = items.size
}
