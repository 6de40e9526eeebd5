/*
 * Shows a list of video URIs as thumbnails, each tagged with a "视频" label, and reports taps
 * through the onVideoClick callback given to the constructor. Glide loads each thumbnail, using a
 * placeholder that matches the current dark or light theme.
 */
package com.example.myapplication

import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 经典主题 - 视频格式转换 RecyclerView Adapter
 * 用于显示视频文件
 * 功能：
 * - 显示视频封面（使用 Glide）
 * - 点击后回调 onVideoClick
 */
class ClassicVideoFormatConvertAdapter(
    private val uris: List<Uri>,
    private val onVideoClick: (Uri) -> Unit
) : RecyclerView.Adapter<ClassicVideoFormatConvertAdapter.ViewHolder>() {
    
    /**
     * Looks up the item views once per holder, so binding only sets their content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_video_image)
        val tvLabel: TextView = itemView.findViewById(R.id.tv_video_label)
        val flBorder: FrameLayout = itemView.findViewById(R.id.fl_video_border)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_video_format_convert, parent, false)
        return ViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = uris[position]
        val context = holder.itemView.context
        
        val isNightMode = ThemeUtils.isDarkMode(context)
        
        // 设置"视频"标签
        holder.tvLabel.visibility = View.VISIBLE
        holder.tvLabel.text = "视频"
        // The color is set on every bind because a recycled holder keeps whatever the previous
        // bind left.
        holder.tvLabel.setTextColor(if (isNightMode) Color.WHITE else Color.BLACK)
        
        // 加载视频封面（使用 Glide）
        // 夜间模式与白天模式使用不同的占位图
        val placeholderRes = if (isNightMode) {
            R.drawable.video_placeholder_dark
        } else {
            R.drawable.video_placeholder_light
        }
        // One placeholder serves both while loading and on failure, so an unreadable URI still
        // shows it.
        Glide.with(context)
            .load(uri)
            .centerCrop()
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .into(holder.ivImage)
        
        // 按背景轮廓裁剪图片
        holder.ivImage.post {
            // Applied from a posted task, after the current UI pass, so the image is clipped to
            // its background's outline.
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
        
        // 点击事件
        holder.ivImage.setOnClickListener {
            // The listener is replaced on each bind, so it captures this position's uri; only the
            // image responds to taps.
            onVideoClick(uri)
        }
    }
    
    override fun getItemCount(): Int = uris.size
}
