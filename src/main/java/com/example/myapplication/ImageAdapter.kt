/*
 * Feeds a list of image Uris to a RecyclerView, one black-backed full-size ImageView per item,
 * with Glide loading each Uri when its position is bound.
 */
package com.example.myapplication

import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ImageAdapter(private val images: List<Uri>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setBackgroundColor(android.graphics.Color.BLACK)
        return ImageViewHolder(imageView)
    }
    override fun getItemCount(): Int = images.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Glide ties the request to the item view. The cast holds because onCreateViewHolder only
        // ever creates ImageView items.
        Glide.with(holder.itemView).load(images[position]).into(holder.itemView as ImageView)
    }
}
