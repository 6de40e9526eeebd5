/*
 * Shows converted video files as thumbnails, each with a "视频" label and a caption giving source
 * and target format. Binding reads a PreviewItem and chooses between loading the file itself and
 * showing only the theme placeholder. No click handling is attached.
 */
package com.example.myapplication

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

/**
 * 经典主题 - 视频格式转换预览 Adapter
 * 用于显示转换后的视频文件
 * 功能：
 * - 显示视频封面
 * - 显示格式标签（原格式 → 目标格式）
 * - 显示"视频"label
 */
class ClassicVideoFormatConvertPreviewAdapter(
    private val items: List<PreviewItem>
) : RecyclerView.Adapter<ClassicVideoFormatConvertPreviewAdapter.ViewHolder>() {
    
    /**
     * Holds one converted file and the two format names for its caption, used exactly as given.
     */
    data class PreviewItem(
        val file: File,
        val sourceFormat: String,
        val targetFormat: String
    )
    
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val tvVideoLabel: TextView = itemView.findViewById(R.id.tv_video_label)
        val tvFormatLabel: TextView = itemView.findViewById(R.id.tv_format_label)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_video_format_convert_preview, parent, false)
        return ViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        
        // Here dark mode only decides which placeholder is used.
        val isNightMode = ThemeUtils.isDarkMode(context)
        
        // 显示"视频"label
        holder.tvVideoLabel.visibility = View.VISIBLE
        holder.tvVideoLabel.text = "视频"
        
        // 加载视频封面（使用 Glide）
        // 夜间模式与白天模式使用不同的占位图
        val placeholderRes = if (isNightMode) {
            R.drawable.video_placeholder_dark
        } else {
            R.drawable.video_placeholder_light
        }
        // There are three cases. An existing file loads through a file URI, with the placeholder
        // shown during loading and on error. If building that request throws, the placeholder is
        // loaded directly. A missing file also shows only the placeholder.
        if (item.file.exists()) {
            try {
                val uri = Uri.fromFile(item.file)
                Glide.with(context)
                    .load(uri)
                    .centerCrop()
                    .placeholder(placeholderRes)
                    .error(placeholderRes)
                    .into(holder.ivImage)
            } catch (e: Exception) {
                Glide.with(context)
                    .load(placeholderRes)
                    .centerCrop()
                    .into(holder.ivImage)
            }
        } else {
            Glide.with(context)
                .load(placeholderRes)
                .centerCrop()
                .into(holder.ivImage)
        }
        
        // 按背景轮廓裁剪图片
        holder.ivImage.post {
            // Set from a posted task after the current UI pass, so the image is clipped to its
            // background's outline.
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
        
        // 显示格式标签
        holder.tvFormatLabel.text = "${item.sourceFormat} → ${item.targetFormat}"
        holder.tvFormatLabel.visibility = View.VISIBLE
    }
    
    override fun getItemCount(): Int = items.size
}
