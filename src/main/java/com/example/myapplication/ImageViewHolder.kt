/*
 * Holds one ImageView item for ImageAdapter, with no extra state.
 */
package com.example.myapplication

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ImageViewHolder(view: ImageView) : RecyclerView.ViewHolder(view)
