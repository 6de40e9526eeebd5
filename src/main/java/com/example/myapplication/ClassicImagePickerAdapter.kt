/*
 * Shows a grid of image Uris. Each cell has a thumbnail loaded by Glide and a check circle whose
 * background shows whether the Uri is in selectedImages. Tapping the circle passes the opposite
 * state to onImageToggle and then rebinds that cell. Tapping the thumbnail calls onImagePreview.
 * The adapter never edits selectedImages itself, so the circle only changes if the caller updates
 * that same list before the rebind reads it.
 */
package com.example.myapplication

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ClassicImagePickerAdapter(
    private val images: List<Uri>,
    private val selectedImages: List<Uri>,
    private val onImageToggle: (Uri, Boolean) -> Unit,
    private val onImagePreview: (Uri) -> Unit
) : RecyclerView.Adapter<ClassicImagePickerAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        val ivCheck: ImageView = itemView.findViewById(R.id.iv_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_image_picker, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = images[position]
        // `contains` scans the selection list on every bind.
        val isSelected = selectedImages.contains(uri)

        // 加载图片
        Glide.with(holder.itemView.context)
            .load(uri)
            .centerCrop()
            .into(holder.ivImage)

        // 设置选中状态 - 不透明度不变，只改变背景
        holder.ivCheck.setBackgroundResource(
            if (isSelected) R.drawable.bg_select_circle_checked
            else R.drawable.bg_select_circle_unchecked
        )

        // 点击选择框切换选中状态
        holder.ivCheck.setOnClickListener {
            // The state is read from the list at click time, not from isSelected at bind time.
            // Repeated taps therefore alternate, as long as the caller keeps the list current.
            val newState = !selectedImages.contains(uri)
            onImageToggle(uri, newState)
            // This uses the position captured when the cell was bound.
            notifyItemChanged(position)
        }

        // 点击图片查看大图
        holder.ivImage.setOnClickListener {
            onImagePreview(uri)
        }
    }

    override fun getItemCount() = images.size
}
