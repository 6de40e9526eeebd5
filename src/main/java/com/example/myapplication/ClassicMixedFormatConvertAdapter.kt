/*
 * Binds a fixed list of selected items into thumbnail cells for a RecyclerView. onBindViewHolder
 * first undoes state a recycled cell may carry, such as a visible check mark or a replaced
 * background. It then dispatches on the item's type to bindVideo, bindMusic or bindFile. Each of
 * these sets the label or format text, loads the thumbnail with Glide or shows a plain box, and
 * clips the image to its background outline after layout. Music thumbnails come from the album art
 * found by a MediaStore query on the item's uri.
 */
package com.example.myapplication

import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ClassicMixedFormatConvertAdapter(
    private val items: List<ClassicMixedFormatConvertActivity.SelectedItem>
) : RecyclerView.Adapter<ClassicMixedFormatConvertAdapter.ViewHolder>() {
    
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        /**
         * The layout's background is captured once per holder so each bind can restore it after
         * bindFile has swapped in a solid color.
         */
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
        val isDarkMode = ThemeUtils.isDarkMode(context)
        
        // 隐藏选中标记
        holder.itemView.findViewById<ImageView>(R.id.iv_check)?.visibility = View.GONE
        // Without this reset, a recycled cell that last showed a non-image file would keep its
        // grey box behind a video or music thumbnail.
        holder.ivImage.background = holder.defaultImageBackground
        
        // Types match exact strings only; any other type keeps the texts and image left from the
        // cell's previous binding.
        when (item.type) {
            "video" -> {
                bindVideo(holder, item, isDarkMode)
            }
            "music" -> {
                bindMusic(holder, item, isDarkMode)
            }
            "file" -> {
                bindFile(holder, item, isDarkMode)
            }
        }
    }
    
    private fun bindMusic(holder: ViewHolder, item: ClassicMixedFormatConvertActivity.SelectedItem, isDarkMode: Boolean) {
        val context = holder.itemView.context
        
        holder.tvLabel?.apply {
            visibility = View.VISIBLE
            text = "音乐" 
            setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        // 尝试获取专辑 ID
        val albumId = getAlbumId(context, item.uri)
        
        val placeholderRes = if (isDarkMode) {
            R.drawable.music_cover_placeholder_dark_list
        } else {
            R.drawable.music_cover_placeholder_light
        }
        
        // A null id, as from a failed query or an empty cursor, or a non-positive id skips the
        // artwork lookup and loads the placeholder directly.
        if (albumId != null && albumId > 0) {
            val artworkUri = Uri.parse("content://media/external/audio/albumart")
            val albumUri = Uri.withAppendedPath(artworkUri, albumId.toString())
            Glide.with(context)
                .load(albumUri)
                .fallback(placeholderRes)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(holder.ivImage)
        } else {
            // 无专辑封面，直接使用占位图
            Glide.with(context)
                .load(placeholderRes)
                .into(holder.ivImage)
        }
        
        // Posting defers the outline setup to the view's message queue, and clipping to the
        // BACKGROUND outline makes the image follow the background's shape.
        holder.ivImage.post {
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }
    
    private fun getAlbumId(context: android.content.Context, uri: android.net.Uri): Long? {
        // Any exception during the query, such as a missing permission or an unreadable uri,
        // yields null, so the music cell falls back to its placeholder.
        return try {
            // 使用 MediaStore 查询专辑 ID
            val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Throws if the cursor lacks the column; the surrounding catch turns that into
                    // null.
                    val albumIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                    cursor.getLong(albumIdIndex)
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    private fun bindVideo(holder: ViewHolder, item: ClassicMixedFormatConvertActivity.SelectedItem, isDarkMode: Boolean) {
        val context = holder.itemView.context
        
        holder.tvLabel?.apply {
            visibility = View.VISIBLE
            text = "视频"
            setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        val placeholderRes = if (isDarkMode) {
            R.drawable.video_placeholder_dark
        } else {
            R.drawable.video_placeholder_light
        }
        
        // The placeholder shows while loading, error covers a failed load and fallback covers a
        // null uri.
        Glide.with(context)
            .load(item.uri)
            .fallback(placeholderRes)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .into(holder.ivImage)
            
        holder.ivImage.post {
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }

    private fun bindFile(holder: ViewHolder, item: ClassicMixedFormatConvertActivity.SelectedItem, isDarkMode: Boolean) {
        val context = holder.itemView.context
        holder.tvLabel?.visibility = View.GONE
        
        // 尝试判断是否是图片格式
        val imageFormats = listOf("PNG", "JPG", "JPEG", "WEBP", "GIF", "BMP")
        // The comparison ignores case: "jpg" becomes "JPG" and gets a preview, while "HEIC" shows
        // its format text instead.
        if (imageFormats.contains(item.format.uppercase())) {
             // 尝试加载图片预览
             holder.tvFormat?.visibility = View.GONE
             Glide.with(context).load(item.uri).into(holder.ivImage)
        } else {
             holder.tvFormat?.apply {
                 visibility = View.VISIBLE
                 text = item.format
                 setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
             }
             // This replaces the saved background drawable; the reset in onBindViewHolder restores
             // it on the cell's next binding.
             holder.ivImage.setBackgroundColor(if (isDarkMode) Color.parseColor("#2A2A2A") else Color.parseColor("#F5F5F5"))
             // Clearing cancels any pending load on a recycled view, so a late image cannot land
             // in the text-only box.
             Glide.with(context).clear(holder.ivImage)
             holder.ivImage.setImageDrawable(null)
        }
        
        holder.ivImage.post {
            holder.ivImage.outlineProvider = ViewOutlineProvider.BACKGROUND
            holder.ivImage.clipToOutline = true
        }
    }
    
    /**
     * The list is never changed by this adapter, so the count is fixed for its lifetime.
     */
    override fun getItemCount(): Int = items.size
}
