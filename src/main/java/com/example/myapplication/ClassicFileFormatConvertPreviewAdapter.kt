/*
 * Previews converted output files, each with a "source → target" caption. A thumbnail is loaded
 * only when the target format is one of six image formats and the output file exists on disk;
 * otherwise the target format text is shown on a dark-mode-aware background. The image choice
 * comes from the target format string, not from inspecting the file contents.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

// 格式转换预览适配器（只显示格式转换，无序号）
class ClassicFileFormatConvertPreviewAdapter(
    private val items: List<PreviewItem>
) : RecyclerView.Adapter<ClassicFileFormatConvertPreviewAdapter.ViewHolder>() {

    /**
     * One converted file; both formats are shown as given, and only targetFormat picks the
     * thumbnail branch.
     */
    data class PreviewItem(
        val file: File,
        val sourceFormat: String,
        val targetFormat: String
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val tvFormat: TextView = itemView.findViewById(R.id.tv_file_format)
        val tvFormatLabel: TextView = itemView.findViewById(R.id.tv_format_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_classic_file_format_convert_preview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        val isDarkMode = ThemeUtils.isDarkMode(context)
        
        val imageFormats = listOf("JPG", "JPEG", "PNG", "WEBP", "GIF", "BMP")
        // Uppercasing lets "webp" match "WEBP"; for example "mp4" becomes "MP4", which is not
        // listed, so the text branch is taken.
        val targetFormat = item.targetFormat.uppercase()
        val isImageFormat = imageFormats.contains(targetFormat)
        
        // 设置图片显示
        if (isImageFormat && item.file.exists()) {
            // Reached only if the output also exists, so an image target whose file is missing
            // still falls back to text.
            holder.tvFormat.visibility = View.GONE
            holder.ivImage.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            Glide.with(context)
                .load(android.net.Uri.fromFile(item.file))
                .centerCrop()
                .into(holder.ivImage)
        } else {
            holder.tvFormat.visibility = View.VISIBLE
            holder.tvFormat.text = item.targetFormat
            holder.tvFormat.setTextColor(if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.BLACK)
            val bgColor = if (isDarkMode) android.graphics.Color.parseColor("#2A2A2A") else android.graphics.Color.parseColor("#F5F5F5")
            holder.ivImage.setBackgroundColor(bgColor)
            // Cancels a load left from an earlier image bind of this recycled holder so it cannot
            // replace the text cell.
            Glide.with(context).clear(holder.ivImage)
            holder.ivImage.setImageDrawable(null)
        }
        
        // 格式转换预览：显示 "MP4 → WEBP"（不显示序号）
        holder.tvFormatLabel.text = "${item.sourceFormat} → ${item.targetFormat}"
        // Set on every bind so the label shows whatever state the recycled holder was in.
        holder.tvFormatLabel.visibility = View.VISIBLE
    }

    override fun getItemCount() = items.size
}
