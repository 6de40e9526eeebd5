/*
 * Binds one video page's root FrameLayout and keeps its TextureView as a public property.
 */
package com.example.myapplication

import android.view.TextureView
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class VideoViewHolder(
    val textureView: TextureView,
    layout: FrameLayout
) : RecyclerView.ViewHolder(layout)
