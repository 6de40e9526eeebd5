/*
 * Binds each Uri to a grid cell: entries typed "image" load the file itself through Glide, and all
 * others show their format string on a flat background that follows dark mode. Both maps are
 * looked up per Uri at bind time, so the lists and maps must stay in step with the Uris passed in.
 * Since holders are recycled, each branch resets what the other branch set: visibility, background
 * and drawable.
 */
package com.example.myapplication

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

// 文件格式转换适配器（支持全文件类型）
class ClassicFileFormatConvertAdapter(
    private val uris: List<Uri>,
    private val fileFormats: Map<Uri, String>,  // 文件格式
    private val fileTypes: Map<Uri, String>     // 文件类型
) : RecyclerView.Adapter<ClassicFileFormatConvertAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_file_image)
        val tvFormat: TextView = itemView.findViewById(R.id.tv_file_format)
        val flBorder: FrameLayout = itemView.findViewById(R.id.fl_file_border)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_classic_file_format_convert, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = uris[position]
        val context = holder.itemView.context
        val isDarkMode = ThemeUtils.isDarkMode(context)

        // A Uri missing from fileTypes counts as non-image and gets the text cell; one missing
        // from fileFormats shows "?".
        val fileType = fileTypes[uri] ?: "other"
        val format = fileFormats[uri] ?: "?"

        if (fileType == "image") {
            // 图片文件：显示原图
            holder.tvFormat.visibility = View.GONE
            // Clears the solid colour a recycled holder may still carry from an earlier non-image
            // bind.
            holder.ivImage.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            Glide.with(context)
                .load(uri)
                .centerCrop()
                .into(holder.ivImage)
        } else {
            // 非图片文件：显示格式文字
            holder.tvFormat.visibility = View.VISIBLE
            holder.tvFormat.text = format
            holder.tvFormat.setTextColor(if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.BLACK)
            val bgColor = if (isDarkMode) android.graphics.Color.parseColor("#2A2A2A") else android.graphics.Color.parseColor("#F5F5F5")
            holder.ivImage.setBackgroundColor(bgColor)
            // Cancels any pending Glide load this holder got as an image cell, so a late image
            // cannot land over the format text.
            Glide.with(context).clear(holder.ivImage)
            holder.ivImage.setImageDrawable(null)
        }
    }

    override fun getItemCount() = uris.size
}
