/*
 * Lists converted music files with the same placeholder cover and "音乐" label as the selection
 * adapter, plus a label naming each file's source and target format. The adapter reads only the
 * items list given at construction and binds rows by position.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * 经典主题 - 音乐格式转换预览 Adapter
 * 用于显示转换后的音乐文件：音乐占位封面、"音乐"label、格式标签（原格式 → 目标格式）
 */
class ClassicMusicFormatConvertPreviewAdapter(
    private val items: List<PreviewItem>
) : RecyclerView.Adapter<ClassicMusicFormatConvertPreviewAdapter.ViewHolder>() {

    /**
     * One converted file and the two format names shown on its label.
     */
    data class PreviewItem(
        val file: File,
        val sourceFormat: String,
        val targetFormat: String
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val tvMusicLabel: TextView = itemView.findViewById(R.id.tv_music_label)
        val tvFormatLabel: TextView = itemView.findViewById(R.id.tv_format_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_music_format_convert_preview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val isNightMode = ThemeUtils.isDarkMode(holder.itemView.context)

        // Set again on each bind because holders are reused.
        holder.tvMusicLabel.visibility = View.VISIBLE
        holder.tvMusicLabel.text = "音乐"

        holder.ivImage.setImageResource(
            if (isNightMode) R.drawable.music_cover_placeholder_dark else R.drawable.music_cover_placeholder_light
        )
        // Runs in a posted runnable after the bind returns; the BACKGROUND outline clips the cover
        // to the shape of its background.
        holder.ivImage.post {
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }

        // For example, sourceFormat "MP3" and targetFormat "WAV" show "MP3 → WAV"; the strings
        // appear as given, with no change of case.
        holder.tvFormatLabel.text = "${item.sourceFormat} → ${item.targetFormat}"
        holder.tvFormatLabel.visibility = View.VISIBLE
    }

    /**
     * One row for each item; an empty list shows nothing.
     */
    override fun getItemCount(): Int = items.size
}
