package com.example.myapplication

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

/**
 * 轮播图（ClassicToolsFragment 顶部）
 * Shows the given images in a swipeable pager with one dot per image, and moves to the next image
 * every few seconds while attached to a window. Items are "file:///android_asset/..." addresses or
 * "drawable://<resId>". The height follows the width (a 2:1 banner inside 24dp side margins); with
 * no images the view is gone.
 */
class BannerCarouselView(context: Context) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    private val viewPager = ViewPager2(context)
    private val dotsLayout = LinearLayout(context)
    private var images: List<String> = emptyList()

    private val autoScroll = object : Runnable {
        override fun run() {
            if (images.size > 1) {
                viewPager.currentItem = (viewPager.currentItem + 1) % images.size
            }
            postDelayed(this, AUTO_SCROLL_DELAY_MS)
        }
    }

    init {
        val margin = (24 * density).toInt()
        setPadding(margin, 0, margin, (16 * density).toInt())
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        dotsLayout.orientation = LinearLayout.HORIZONTAL
        addView(dotsLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = (8 * density).toInt()
        })
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
            }
        })
        visibility = View.GONE
    }

    fun setImages(images: List<String>) {
        this.images = images
        viewPager.adapter = BannerAdapter(images)
        dotsLayout.removeAllViews()
        if (images.size > 1) {
            images.indices.forEach { _ ->
                dotsLayout.addView(View(context), LinearLayout.LayoutParams((8 * density).toInt(), (8 * density).toInt()).apply {
                    leftMargin = (4 * density).toInt()
                    rightMargin = (4 * density).toInt()
                })
            }
        }
        updateDots(0)
        visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateDots(selected: Int) {
        for (i in 0 until dotsLayout.childCount) {
            dotsLayout.getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == selected) Color.WHITE else Color.parseColor("#80FFFFFF"))
                setStroke(1, Color.parseColor("#0A36FF"))
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = (width - paddingLeft - paddingRight) / 2 + paddingTop + paddingBottom
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(autoScroll)
        postDelayed(autoScroll, AUTO_SCROLL_DELAY_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoScroll)
        super.onDetachedFromWindow()
    }

    private class BannerAdapter(private val images: List<String>) : RecyclerView.Adapter<BannerAdapter.ViewHolder>() {
        class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageView(parent.context).apply {
                // ViewPager2 requires pages that fill it.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return ViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = images[position]
            val request = Glide.with(holder.imageView)
            if (item.startsWith("drawable://")) {
                request.load(item.removePrefix("drawable://").toIntOrNull()).centerCrop().into(holder.imageView)
            } else {
                request.load(Uri.parse(item)).centerCrop().into(holder.imageView)
            }
        }

        override fun getItemCount(): Int = images.size
    }

    companion object {
        private const val AUTO_SCROLL_DELAY_MS = 3000L
    }
}
