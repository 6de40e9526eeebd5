/*
 * Builds the classic theme's tools screen in code: a vertical root holds a ScrollView whose single
 * vertical child stacks a banner carousel above one row per tool. Banner sources come from
 * loadBannerImages, which prefers image files in the banner_images asset folder and falls back to
 * drawable resources. Each row is built by createToolRow. A tap passes its navigation through
 * ClassicTimeChecker.checkTimeAndShowDialog, which chooses the target screen by comparing the row
 * title with the localized tool names. Colors are chosen once per view creation, from
 * ThemeUtils.isDarkMode.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * 经典主题的"工具"Fragment
 * 功能：
 * - 显示轮播图
 * - 显示工具列表
 */
class ClassicToolsFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // Density converts dp to pixels throughout; with a density of 3.0, for example, the 24dp
        // top padding becomes 72 px.
        val density = resources.displayMetrics.density
        // Dark mode is read once here, so the colors handed to the rows stay fixed until the view
        // is created again.
        val isDarkMode = ThemeUtils.isDarkMode(requireContext())
        
        val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF") // 深色模式使用白色
        
        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
        }
        
        // A ScrollView takes only one direct child, so the carousel and the rows go into
        // toolsLayout, which becomes that child.
        val scrollView = ScrollView(context)
        
        val toolsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (24 * density).toInt(), 0, 0)
        }
        
        // 轮播图
        val carousel = BannerCarouselView(context)
        // The list may be empty if neither asset images nor the fallback drawables are found.
        carousel.setImages(loadBannerImages())
        toolsLayout.addView(carousel)
        
        // 工具列表
        val tools = listOf(
            Pair(getString(com.example.myapplication.R.string.format_converter), null),
            Pair(getString(com.example.myapplication.R.string.batch_rename_extension), ClassicBatchRenameExtensionActivity::class.java),
            Pair(getString(com.example.myapplication.R.string.quality_compress), null),  // 优质压缩
            Pair(getString(com.example.myapplication.R.string.more_format_converter), null), // 更多格式转化器
            Pair(getString(com.example.myapplication.R.string.image_to_pdf), null), // 图片转换为PDF
            Pair(getString(com.example.myapplication.R.string.image_remove_background), null), // 抠图
            Pair(getString(com.example.myapplication.R.string.image_flip_horizontal), null) // 左右翻转图片
        )
        
        tools.forEach { (title, targetClass) ->
            val row = createToolRow(title, density, textColor)
            
            row.setOnClickListener {
                // Navigation sits inside the callback given to checkTimeAndShowDialog, so nothing
                // starts unless that call invokes it.
                ClassicTimeChecker.checkTimeAndShowDialog(context) {
                    // Cases are picked by displayed title, not by position; five tools open
                    // ClassicImagePickerActivity and differ only in the extras they send.
                    when {
                        // 图片转换为PDF - 统一跳转到ClassicImagePickerActivity（选择图片）
                        title == getString(com.example.myapplication.R.string.image_to_pdf) -> {
                            val intent = Intent(context, ClassicImagePickerActivity::class.java)
                            intent.putExtra("target_action", "image_to_pdf")
                            startActivity(intent)
                        }
                        // 格式转化器: 跳转到ClassicImagePickerActivity（选择图片）
                        title == getString(com.example.myapplication.R.string.format_converter) -> {
                            val intent = Intent(context, ClassicImagePickerActivity::class.java)
                            intent.putExtra("target_action", "format_convert")
                            intent.putExtra("enable_format_filter", true)
                            startActivity(intent)
                        }
                        // 图片优质压缩: 跳转到ClassicImagePickerActivity（选择图片）
                        title == getString(com.example.myapplication.R.string.quality_compress) -> {
                            val intent = Intent(context, ClassicImagePickerActivity::class.java)
                            intent.putExtra("target_action", "quality_compress")
                            startActivity(intent)
                        }
                        // 更多格式转化器: 跳转到ClassicMoreFormatPickerActivity
                        title == getString(com.example.myapplication.R.string.more_format_converter) -> {
                            val intent = Intent(context, ClassicMoreFormatPickerActivity::class.java)
                            startActivity(intent)
                        }
                        // 抠图: 跳转到ClassicImagePickerActivity（选择图片）
                        title == getString(com.example.myapplication.R.string.image_remove_background) -> {
                            val intent = Intent(context, ClassicImagePickerActivity::class.java)
                            intent.putExtra("target_action", "remove_background")
                            startActivity(intent)
                        }
                        // 左右翻转图片: 跳转到ClassicImagePickerActivity（选择图片）
                        title == getString(com.example.myapplication.R.string.image_flip_horizontal) -> {
                            val intent = Intent(context, ClassicImagePickerActivity::class.java)
                            intent.putExtra("target_action", "flip_horizontal")
                            startActivity(intent)
                        }
                        else -> {
                            // Only the batch rename row reaches this branch; its class is launched
                            // with no extras, and a null class would make the tap do nothing.
                            targetClass?.let {
                                startActivity(Intent(context, it))
                            }
                        }
                    }
                }
            }
            
            toolsLayout.addView(row)
        }
        
        scrollView.addView(toolsLayout)
        rootLayout.addView(scrollView)
        
        return rootLayout
    }
    
    /**
     * A title with zero width and weight 1 takes all the leftover width, which pushes the ">"
     * marker to the right edge of the full-width row.
     */
    private fun createToolRow(title: String, density: Float, textColor: Int): LinearLayout {
        val context = requireContext()
        
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            isClickable = true
            // The selector drawn as foreground gives press feedback, while the transparent
            // background lets the fragment's color show through.
            foreground = context.getDrawable(android.R.drawable.list_selector_background)
            background = ColorDrawable(Color.TRANSPARENT) // 透明
            
            // 标题文本
            addView(TextView(context).apply {
                text = title
                setTextColor(textColor)
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.NORMAL)  // 默认字重
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            })
            
            // 箭头
            addView(TextView(context).apply {
                text = ">"
                setTextColor(textColor)
                textSize = 18f
            })
        }
    }
    
    /**
     * Returns up to four image locations: asset files ending in .jpg, .jpeg, .png or .webp in any
     * letter case are sorted by name, and the first four become android_asset URLs. For example,
     * a.PNG, b.jpg, c.txt, d.webp, e.jpeg and f.png yield a.PNG, b.jpg, d.webp and e.jpeg.
     */
    private fun loadBannerImages(): List<String> {
        val list = mutableListOf<String>()
        
        try {
            val assetFiles = requireContext().assets.list("banner_images")
            if (assetFiles != null) {
                assetFiles.filter { fileName ->
                    fileName.endsWith(".jpg", ignoreCase = true) || 
                    fileName.endsWith(".jpeg", ignoreCase = true) ||
                    fileName.endsWith(".png", ignoreCase = true) ||
                    fileName.endsWith(".webp", ignoreCase = true)
                }.sorted() // 按文件名排序
                .take(4) // 最多4张
                .forEach { fileName ->
                    list.add("file:///android_asset/banner_images/$fileName")
                }
            }
        } catch (e: Exception) {
            // A failure while listing is only logged, which leaves the list empty so the drawable
            // fallback runs.
            e.printStackTrace()
        }
        
        // The fallback looks up banner_1 to banner_4 by name. getIdentifier returns 0 for a
        // missing name, and those are skipped, so the result may hold fewer than four entries or
        // none.
        if (list.isEmpty()) {
            listOf("banner_1", "banner_2", "banner_3", "banner_4")
                .take(4)
                .forEach { photoName ->
                    val resId = resources.getIdentifier(photoName, "drawable", requireContext().packageName)
                    if (resId != 0) {
                        list.add("drawable://$resId")
                    }
                }
        }
        return list
    }
}
