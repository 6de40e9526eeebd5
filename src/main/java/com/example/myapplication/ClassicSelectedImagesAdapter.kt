/*
 * Shows selected image URIs as rounded thumbnails. Binding applies the same two-step corner clip
 * as the PDF preview rows, then hands the URI to Glide, which loads the image off the main thread,
 * center-crops it to the view and sets it.
 */
package com.example.myapplication

import android.graphics.Outline
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 经典模式已选择图片适配器
 * 用于显示选中的图片列表
 */
class ClassicSelectedImagesAdapter(
    private val uris: List<Uri>
) : RecyclerView.Adapter<ClassicSelectedImagesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_selected_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_selected_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = uris[position]
        val context = holder.itemView.context

        // 设置圆角裁剪
        holder.ivImage.apply {
            // 16dp in pixels, e.g. a density of 3 gives 48 px.
            val radius = 16 * context.resources.displayMetrics.density  // 圆角半径16dp转换为像素
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Falls back to the measured size before layout; with no size the outline is
                    // left empty.
                    val actualWidth = if (view.width > 0) view.width else view.measuredWidth
                    val actualHeight = if (view.height > 0) view.height else view.measuredHeight
                    if (actualWidth > 0 && actualHeight > 0) {
                        outline.setRoundRect(0, 0, actualWidth, actualHeight, radius)
                    }
                }
            }
            clipToOutline = true

            // Re-assigning the provider after layout makes the outline be computed again with the
            // final size.
            post {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        val actualWidth = if (view.width > 0) view.width else view.measuredWidth
                        val actualHeight = if (view.height > 0) view.height else view.measuredHeight
                        if (actualWidth > 0 && actualHeight > 0) {
                            outline.setRoundRect(0, 0, actualWidth, actualHeight, radius)
                        }
                    }
                }
                clipToOutline = true
            }
        }

        // Glide ties the request to the image view and replaces any earlier request on it, so a
        // recycled row does not show the previous image.
        Glide.with(context)
            .load(uri)
            .centerCrop()
            .into(holder.ivImage)
    }

    override fun getItemCount(): Int = uris.size
}
