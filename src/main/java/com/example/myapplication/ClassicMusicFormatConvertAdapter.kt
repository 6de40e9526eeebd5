/*
 * Shows a placeholder cover and the label "音乐" for each selected music URI. The URIs set only the
 * item count, so every row looks the same, and only the theme changes the placeholder and label
 * colour.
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

/**
 * 经典主题 - 音乐格式转换 RecyclerView Adapter
 * 用于显示已选音乐文件：音乐占位封面 + "音乐"标签（与视频版相同，但无点击回调）
 */
class ClassicMusicFormatConvertAdapter(
    private val uris: List<Uri>
) : RecyclerView.Adapter<ClassicMusicFormatConvertAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_music_image)
        val tvLabel: TextView = itemView.findViewById(R.id.tv_music_label)
        val flBorder: FrameLayout = itemView.findViewById(R.id.fl_music_border)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_music_format_convert, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The theme is read on every bind, so rows bound after a theme change use the matching
        // colour and placeholder.
        val isNightMode = ThemeUtils.isDarkMode(holder.itemView.context)

        // Visibility is set again on each bind because holders are reused.
        holder.tvLabel.visibility = View.VISIBLE
        holder.tvLabel.text = "音乐"
        holder.tvLabel.setTextColor(if (isNightMode) Color.WHITE else Color.BLACK)

        // 夜间模式与白天模式使用不同的占位封面
        holder.ivImage.setImageResource(
            if (isNightMode) R.drawable.music_cover_placeholder_dark else R.drawable.music_cover_placeholder_light
        )
        // Runs in a posted runnable on the main thread after the bind returns; the BACKGROUND
        // outline clips the image to the shape of its background.
        holder.ivImage.post {
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }

    /**
     * One row for each URI; an empty list shows nothing.
     */
    override fun getItemCount(): Int = uris.size
}
