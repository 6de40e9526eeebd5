/*
 * Shows each PDF in the list as a row with a label and a thumbnail of its first page. Binding
 * rounds the preview's corners with an outline, then starts a background coroutine that opens the
 * file read-only, renders page 0 into a 200x200 bitmap and passes it back on the main thread. The
 * image view's tag holds the file it currently expects. A result that arrives after the row was
 * rebound to another file is dropped, and a failed load leaves the gallery placeholder shown.
 */
package com.example.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 经典模式PDF预览适配器
 * 用于显示PDF文件列表
 */
class ClassicPdfPreviewAdapter(
    private val pdfFiles: List<File>
) : RecyclerView.Adapter<ClassicPdfPreviewAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPreview: ImageView = itemView.findViewById(R.id.iv_pdf_preview)
        val tvLabel: TextView = itemView.findViewById(R.id.tv_pdf_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_pdf_preview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pdfFile = pdfFiles[position]
        val context = holder.itemView.context

        // 设置圆角裁剪
        holder.ivPreview.apply {
            // 16dp in pixels, e.g. a density of 2.75 gives a radius of 44 px.
            val radius = 16 * context.resources.displayMetrics.density  // 圆角半径16dp转换为像素
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Before layout the width and height are 0, so the measured size is used
                    // instead; if both are 0 the outline stays empty for that pass.
                    val actualWidth = if (view.width > 0) view.width else view.measuredWidth
                    val actualHeight = if (view.height > 0) view.height else view.measuredHeight
                    if (actualWidth > 0 && actualHeight > 0) {
                        outline.setRoundRect(0, 0, actualWidth, actualHeight, radius)
                    }
                }
            }
            clipToOutline = true

            // Assigning the provider again in a posted message makes the view ask for its outline
            // anew, by which time it has usually been laid out and has a real size.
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

        // 显示标签
        holder.tvLabel.visibility = View.VISIBLE

        // 加载PDF第一页的缩略图
        loadPdfThumbnail(context, pdfFile, holder.ivPreview)
    }
    
    /**
     * 使用CoroutineScope异步加载PDF第一页缩略图
     */
    private fun loadPdfThumbnail(context: Context, pdfFile: File, imageView: ImageView) {
        // 设置默认图标
        imageView.setImageResource(android.R.drawable.ic_menu_gallery)
        // Compared at both result paths below, so a recycled holder ignores loads started for the
        // file it showed before.
        imageView.tag = pdfFile
        
        // 在后台线程提取PDF第一页
        val scope = CoroutineScope(Dispatchers.IO)
        // Each bind launches on a new IO scope not tied to the view, so earlier loads keep running
        // after a rebind and only the tag check filters them.
        scope.launch {
            try {
                // The page is drawn into a fixed 200x200 bitmap whatever the page's aspect ratio.
                val bitmap = extractPdfFirstPage(pdfFile, 200, 200)
                
                // 在主线程更新UI
                withContext(Dispatchers.Main) {
                    if (imageView.tag != pdfFile) return@withContext
                    // Null means the PDF has no pages or extraction failed and already logged.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        imageView.setImageResource(android.R.drawable.ic_menu_gallery)
                    }
                }
            } catch (e: Exception) {
                // extractPdfFirstPage catches its own exceptions, so this mainly covers failures
                // while updating the view.
                Log.e("ClassicPdfPreview", "加载PDF缩略图失败", e)
                withContext(Dispatchers.Main) {
                    if (imageView.tag != pdfFile) return@withContext
                    imageView.setImageResource(android.R.drawable.ic_menu_gallery)
                }
            }
        }
    }
    
    /**
     * 提取PDF文件的第一页并转换为Bitmap
     */
    private fun extractPdfFirstPage(pdfFile: File, width: Int, height: Int): Bitmap? {
        // Nullable so the finally block can close whatever was opened before a failure.
        var renderer: PdfRenderer? = null
        var fileDescriptor: ParcelFileDescriptor? = null
        var page: PdfRenderer.Page? = null
        
        return try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(fileDescriptor)
            
            // A zero-page document gives null rather than an exception.
            if (renderer.pageCount > 0) {
                // The page is closed before the renderer in finally, because the renderer must not
                // be closed while a page is still open.
                page = renderer.openPage(0)
                
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // With no clip or transform the page is scaled to fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                
                bitmap
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("ClassicPdfPreview", "提取PDF第一页失败", e)
            null
        } finally {
            page?.close()
            renderer?.close()
            // An error while closing the descriptor is swallowed so it cannot replace the returned
            // result.
            try {
                fileDescriptor?.close()
            } catch (e: Exception) {
            }
        }
    }

    override fun getItemCount(): Int = pdfFiles.size
}
