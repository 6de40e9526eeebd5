/*
 * Binds a list of picked media items into cells for one category: music, video or other files. The
 * category is fixed at construction and selects one of three bind routines that fill the thumbnail
 * and the labels. Selection is read from selectedItems on every bind. A tap on the check circle
 * only reports the requested state through onItemToggle and then rebinds that row, so the circle
 * changes only once the caller's update shows up in that list. Image taps either open the item
 * through the system chooser or hand it to onItemPreview, and long presses always go to the
 * chooser.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 经典应用更多格式选择器Adapter
 */
class ClassicMoreFormatPickerAdapter(
    private val items: List<ClassicMoreFormatPickerActivity.ClassicMoreFormatItem>,
    private val selectedItems: List<Uri>,
    private val category: Int, // 0=音乐, 1=视频, 2=文件
    private val onItemToggle: (Uri, Boolean) -> Unit,
    private val onItemPreview: (ClassicMoreFormatPickerActivity.ClassicMoreFormatItem) -> Unit // 预览回调
) : RecyclerView.Adapter<ClassicMoreFormatPickerAdapter.ViewHolder>() {

    /**
     * tvLabel and tvFormat are nullable, so the bind routines use safe calls and skip either view
     * when the layout does not provide it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val ivCheck: ImageView = itemView.findViewById(R.id.iv_check)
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
        val uri = item.uri
        // The row counts as selected when its uri is in selectedItems, checked fresh on each bind.
        val isSelected = selectedItems.contains(uri)
        val context = holder.itemView.context
        val isDarkMode = ThemeUtils.isDarkMode(context)
        
        // Any category outside 0 to 2 fills no content, but the check circle and click listeners
        // below are still set.
        when (category) {
            0 -> bindMusic(holder, item, isSelected, isDarkMode)
            1 -> bindVideo(holder, item, isSelected, isDarkMode)
            2 -> bindFile(holder, item, isSelected, isDarkMode)
        }
        
        // 选择框（未选中时仍显示）
        holder.ivCheck.setBackgroundResource(
            if (isSelected) 
                R.drawable.bg_select_circle_checked
            else 
                R.drawable.bg_select_circle_unchecked
        )
        holder.ivCheck.setOnClickListener {
            // The requested state is the opposite of current membership at click time. For
            // example, a uri already in the list sends false. The adapter never edits
            // selectedItems itself.
            onItemToggle(uri, !selectedItems.contains(uri))
            notifyItemChanged(position)
        }
        
        holder.ivImage.setOnClickListener {
            // Music and video open externally. Files go to the caller's preview callback, and any
            // other category does nothing on tap.
            when (category) {
                0, 1 -> {
                    // 音乐和视频：使用系统默认应用打开
                    openFileWithSystemChooser(context, item.uri, item.mimeType)
                }
                2 -> {
                    // 文件：预览
                    onItemPreview(item)
                }
            }
        }
        
        // 长按整个条目：使用系统选择器打开文件
        holder.itemView.setOnLongClickListener {
            // The long press is always reported as consumed by returning true, even for a category
            // that opens nothing.
            when (category) {
                0, 1, 2 -> openFileWithSystemChooser(context, item.uri, item.mimeType)
            }
            true
        }
    }
    
    /**
     * 使用系统选择器打开文件
     */
    private fun openFileWithSystemChooser(context: Context, fileUri: Uri, mimeType: String?) {
        // Any exception while building or starting the intent becomes a short toast showing its
        // message instead of a crash.
        try {
            val activity = context as? Activity
            
            // 创建系统选择器Intent
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                // A missing MIME type becomes the wildcard, so the chooser may offer any viewer
                // app.
                setDataAndType(fileUri, mimeType ?: "*/*")
                // The read grant lets the chosen app open a content uri that belongs to this app's
                // access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets startActivity work when the context is not an Activity, and it is
                // set on both the inner intent and the chooser.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // 创建系统选择器，让用户选择使用哪个应用打开
            val chooserIntent = Intent.createChooser(viewIntent, "选择应用打开文件").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // When nothing can handle the chooser, a toast is shown instead of starting it.
            if (chooserIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(chooserIntent)
            } else {
                Toast.makeText(context, "没有可用的应用打开此文件", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开文件: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun bindMusic(holder: ViewHolder, item: ClassicMoreFormatPickerActivity.ClassicMoreFormatItem, isSelected: Boolean, isDarkMode: Boolean) {
        val context = holder.itemView.context
        
        // 显示标签（暗黑模式使用白色字体，日间模式使用黑色字体）
        holder.tvLabel?.apply {
            visibility = View.VISIBLE
            text = "音乐"
            setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        // 尝试获取音乐封面
        val albumId = getAlbumId(context, item.uri)
        val placeholderRes = if (isDarkMode) R.drawable.music_cover_placeholder_dark_list else R.drawable.music_cover_placeholder_light
        // A null id (failed lookup) or an id of 0 or less skips the album-art request and shows
        // only the themed placeholder.
        if (albumId != null && albumId > 0) {
            val albumArtUri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"), albumId.toString())
            Glide.with(context)
                .load(albumArtUri)
                .centerCrop()
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .fallback(placeholderRes)
                .into(holder.ivImage)
        } else {
            // 没有封面，显示封面背景（根据模式选择）
            Glide.with(context)
                .load(placeholderRes)
                .centerCrop()
                .into(holder.ivImage)
        }
    }
    
    private fun bindVideo(holder: ViewHolder, item: ClassicMoreFormatPickerActivity.ClassicMoreFormatItem, isSelected: Boolean, isDarkMode: Boolean) {
        val context = holder.itemView.context
        
        // 显示标签（暗黑模式使用白色字体，日间模式使用黑色字体）
        holder.tvLabel?.apply {
            visibility = View.VISIBLE
            text = "视频"
            setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        }
        holder.tvFormat?.visibility = View.GONE
        
        // 显示视频缩略图（根据模式选择背景）
        val placeholderRes = if (isDarkMode) R.drawable.video_placeholder_dark else R.drawable.video_placeholder_light
        // Glide is given the video uri itself to produce a thumbnail, and the themed placeholder
        // covers both loading and failure.
        Glide.with(context)
            .load(item.uri)
            .centerCrop()
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .into(holder.ivImage)
    }
    
    private fun bindFile(holder: ViewHolder, item: ClassicMoreFormatPickerActivity.ClassicMoreFormatItem, isSelected: Boolean, isDarkMode: Boolean) {
        val context = holder.itemView.context
        
        // 隐藏标签（其他文件格式不显示标签）
        holder.tvLabel?.visibility = View.GONE
        
        // 显示格式标签
        val mimeType = item.mimeType
        // The extension label is uppercased, so "pdf" shows as "PDF". A null format shows "?".
        val format = item.format?.uppercase() ?: "?"
        
        // Image MIME types show the picture itself and hide the format label. Every other type
        // shows the label over a flat background.
        if (mimeType?.startsWith("image/") == true) {
            // 图片文件，显示图片
            holder.tvFormat?.visibility = View.GONE
            Glide.with(context)
                .load(item.uri)
                .centerCrop()
                .into(holder.ivImage)
        } else {
            // 其他文件，显示带背景色和格式标签的图标
            holder.tvFormat?.apply {
                visibility = View.VISIBLE
                text = format
                setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
            }
            
            // 设置背景色（根据模式调整）
            val bgColor = if (isDarkMode) {
                Color.parseColor("#2A2A2A") // 暗黑模式 - 更暗的灰色背景
            } else {
                Color.parseColor("#F5F5F5") // 白天模式 - 更淡的灰色背景
            }
            
            holder.ivImage.setBackgroundColor(bgColor)
            // Clearing cancels any Glide request still bound to this recycled view, so an earlier
            // image cannot land after the icon is reset. The drawable is then removed so only the
            // background color shows.
            Glide.with(context).clear(holder.ivImage)
            holder.ivImage.setImageDrawable(null)
        }
        
        // 长按图标打开文件（使用系统选择器）
        holder.ivImage.setOnLongClickListener {
            // This listener on the image itself also opens the file through the chooser.
            openFileWithSystemChooser(context, item.uri, item.mimeType)
            true
        }
    }
    
    // 查询音频的专辑ID，查询失败时返回null
    private fun getAlbumId(context: Context, uri: Uri): Long? {
        // Queries only the ALBUM_ID column for the item's uri. It returns null for a null cursor,
        // no rows, a missing column or any exception, and use closes the cursor.
        return try {
            val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                    if (albumIdIndex >= 0) {
                        cursor.getLong(albumIdIndex)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * The row count is the size of the item list given at construction.
     */
    override fun getItemCount(): Int = items.size
}
