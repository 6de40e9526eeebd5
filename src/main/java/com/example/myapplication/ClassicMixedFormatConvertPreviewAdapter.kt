/*
 * Fills a RecyclerView of conversion results, one preview cell per converted file.
 * onBindViewHolder hides the selection icon, restores the image view's inflated background, then
 * picks bindFile, bindVideo or bindMusic by the item's type string. Each binder sets the label
 * text and the visibility of the format tag, loads a cover through Glide or clears the image, and
 * posts outline clipping so the image follows the background's shape. Holders are recycled, so
 * each bind must set every view property that another bind path may have changed.
 */
package com.example.myapplication

import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

class ClassicMixedFormatConvertPreviewAdapter(
    private val items: List<ClassicMixedFormatConvertSaveActivity.ConvertedFile>
) : RecyclerView.Adapter<ClassicMixedFormatConvertPreviewAdapter.ViewHolder>() {
    
    /**
     * The image background is captured once, when the holder is built from the freshly inflated
     * layout, so later binds can put it back after setBackgroundColor has replaced it. Both text
     * views are nullable because findViewById returns null when the layout lacks that id, and
     * every use goes through a safe call.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val defaultImageBackground: android.graphics.drawable.Drawable? = ivImage.background
        val tvLabel: TextView? = itemView.findViewById(R.id.tv_label)
        val tvFormat: TextView? = itemView.findViewById(R.id.tv_format)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_more_format_picker, parent, false)
        return ViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        // The theme is read once per bind and passed to the binder, which uses it for text
        // colours, the empty-image colour and the choice of placeholder drawable.
        val isDark = ThemeUtils.isDarkMode(context)
        
        // 隐藏选择框（转换结果不需要选择）
        holder.itemView.findViewById<ImageView>(R.id.iv_check)?.visibility = View.GONE
        // bindFile replaces the background with a solid grey or white colour, so without this
        // reset a recycled cell would keep the colour from an earlier item.
        holder.ivImage.background = holder.defaultImageBackground
        
        // A type other than these three strings gets no binding, so the cell keeps the label and
        // image left by whatever item last used this holder.
        when (item.type) {
            "file" -> bindFile(holder, item, isDark)
            "video" -> bindVideo(holder, item, isDark)
            "music" -> bindMusic(holder, item, isDark)
        }
    }
    
    private fun bindFile(holder: ViewHolder, item: ClassicMixedFormatConvertSaveActivity.ConvertedFile, isDark: Boolean) {
        val context = holder.itemView.context
        
        // 检查转换后的格式是否是图片格式
        val imageFormats = listOf("PNG", "JPG", "JPEG", "WEBP", "GIF", "BMP")
        // The comparison is case-insensitive through uppercasing: a targetFormat of "jpeg" becomes
        // "JPEG", matches the list and takes the image branch.
        val convertedFormatUpper = item.targetFormat.uppercase()
        val isImageFormat = imageFormats.contains(convertedFormatUpper)
        
        if (isImageFormat) {
            // 隐藏格式标签，只显示标签
            holder.tvFormat?.visibility = View.GONE
            
            // 显示标签：格式→格式
            holder.tvLabel?.let { label ->
                label.visibility = View.VISIBLE
                label.text = "${item.sourceFormat}→${item.targetFormat}"
                label.setTextColor(Color.WHITE)
            }
            
            // 加载转换后的图片作为预览
            val convertedFile = File(item.convertedPath)
            // A zero-length output counts the same as a missing file and goes to the else branch,
            // so Glide is never asked to decode an empty file.
            if (convertedFile.exists() && convertedFile.length() > 0) {
                Glide.with(context)
                    .load(Uri.fromFile(convertedFile))
                    .centerCrop()
                    .into(holder.ivImage)
            } else {
                // 如果文件不存在或为空，设置背景
                holder.ivImage.setBackgroundColor(
                    if (isDark) Color.parseColor("#2A2A2A") else Color.parseColor("#F5F5F5")
                )
                // Clearing cancels any Glide request still pending on this recycled view, so a
                // load started for an earlier item cannot finish later and overwrite the empty
                // state.
                Glide.with(context).clear(holder.ivImage)
                holder.ivImage.setImageDrawable(null)
            }
            
            // 确保圆角效果生效
            holder.ivImage.post {
                // BACKGROUND takes the outline from the background drawable, so clipToOutline
                // crops the image to that shape, for example rounded corners.
                holder.ivImage.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                holder.ivImage.clipToOutline = true
            }
        } else {
            // 非图片格式，显示 格式 → 格式
            holder.tvLabel?.let { label ->
                label.visibility = View.VISIBLE
                // Unlike the image branch, this label puts spaces around the arrow, and its text
                // is black whatever the theme is.
                label.text = "${item.sourceFormat} → ${item.targetFormat}"
                label.setTextColor(Color.BLACK)
                label.setBackgroundColor(Color.TRANSPARENT) // 禁止浅色半透明底
            }
            // 更新格式标签（显示目标格式）
            holder.tvFormat?.let { formatLabel ->
                formatLabel.visibility = View.VISIBLE
                formatLabel.text = item.targetFormat
                formatLabel.setTextColor(Color.BLACK) // 纯黑
            }
            holder.ivImage.setBackgroundColor(Color.WHITE) // 白色背景
            Glide.with(context).clear(holder.ivImage)
            holder.ivImage.setImageDrawable(null)
            
            // 确保圆角效果生效
            holder.ivImage.post {
                holder.ivImage.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                holder.ivImage.clipToOutline = true
            }
        }
    }
    
    private fun bindVideo(holder: ViewHolder, item: ClassicMixedFormatConvertSaveActivity.ConvertedFile, isDark: Boolean) {
        val context = holder.itemView.context
        
        // 视频格式：显示 格式→格式
        holder.tvLabel?.let { label ->
            label.visibility = View.VISIBLE
            // The label is two lines: a fixed prefix, then source and target, for example
            // "MP4→AVI".
            label.text = "视频\n${item.sourceFormat}→${item.targetFormat}"
            label.setTextColor(if (isDark) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        val placeholderRes = if (isDark) R.drawable.video_placeholder_dark else R.drawable.video_placeholder_light
        
        // 加载视频封面
        val videoFile = File(item.convertedPath)
        // The converted file itself is the Glide model. The same placeholder shows while loading,
        // on a decode error, and when the model is null.
        if (videoFile.exists()) {
            Glide.with(context)
                .load(Uri.fromFile(videoFile))
                .fallback(placeholderRes)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(holder.ivImage)
        } else {
            Glide.with(context)
                .load(placeholderRes)
                .into(holder.ivImage)
        }
        
        // 确保圆角效果生效
        holder.ivImage.post {
            holder.ivImage.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }
    
    private fun bindMusic(holder: ViewHolder, item: ClassicMixedFormatConvertSaveActivity.ConvertedFile, isDark: Boolean) {
        val context = holder.itemView.context
        
        // 音频格式：显示 格式→格式
        holder.tvLabel?.let { label ->
            label.visibility = View.VISIBLE
            label.text = "音乐\n${item.sourceFormat}→${item.targetFormat}"
            label.setTextColor(if (isDark) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        // 尝试加载专辑封面（转换后的文件在缓存里，不在媒体库中，所以查原歌曲的媒体库记录）
        val convertedFile = File(item.convertedPath)
        // The album is looked up only when the converted file exists, and it is found through
        // originalUri rather than convertedPath.
        val albumId = if (convertedFile.exists()) {
            getAlbumId(context, Uri.parse(item.originalUri))
        } else {
            null
        }
        
        val placeholderRes = if (isDark) R.drawable.music_cover_placeholder_dark_list else R.drawable.music_cover_placeholder_light
        
        // An album id of zero or below is treated like a failed lookup, so the placeholder is
        // loaded.
        if (albumId != null && albumId > 0) {
            val albumArtUri = Uri.withAppendedPath(
                Uri.parse("content://media/external/audio/albumart"),
                albumId.toString()
            )
            Glide.with(context)
                .load(albumArtUri)
                .fallback(placeholderRes)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(holder.ivImage)
        } else {
            Glide.with(context)
                .load(placeholderRes)
                .into(holder.ivImage)
        }
        
        // 确保圆角效果生效
        holder.ivImage.post {
            holder.ivImage.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }
    
    /**
     * Returns the ALBUM_ID of the first row the resolver gives for this media store URI. Every
     * exception is caught and turned into null, so a failed lookup only means the placeholder
     * cover is shown.
     */
    private fun getAlbumId(context: android.content.Context, uri: Uri): Long? {
        return try {
            val projection = arrayOf(android.provider.MediaStore.Audio.Media.ALBUM_ID)
            // A null cursor skips the block and yields null, and use closes the cursor even if
            // reading it throws.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // This throws when the provider has no ALBUM_ID column, and the catch below
                    // turns that into null.
                    val albumIdColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID)
                    cursor.getLong(albumIdColumn)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * The count always equals the size of the list given to the constructor.
     */
    override fun getItemCount(): Int = items.size
}
