package com.example.myapplication

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File

/**
 * 图片转PDF：一张图片写成一页PDF。convertImageToPdf 会阻塞，调用方自行选择线程。
 */
object ImageToPdfConverter {

    /**
     * Page sizes in PDF points (1/72 inch).
     */
    enum class PageSize(val width: Int, val height: Int) {
        A4(595, 842)
    }

    /**
     * Writes one page of pageSize with the image centred on it. With fitToPage the image is scaled,
     * keeping its aspect ratio, to fill the page in one direction; otherwise it is drawn at one
     * point per pixel. Returns false if the image cannot be decoded or the PDF cannot be written.
     */
    fun convertImageToPdf(
        context: Context,
        imageUri: Uri,
        outputPdfFile: File,
        pageSize: PageSize = PageSize.A4,
        fitToPage: Boolean = true
    ): Boolean {
        val bitmap = try {
            context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return false
        val document = PdfDocument()
        return try {
            val page = document.startPage(PdfDocument.PageInfo.Builder(pageSize.width, pageSize.height, 1).create())
            val scale = if (fitToPage) {
                minOf(pageSize.width.toFloat() / bitmap.width, pageSize.height.toFloat() / bitmap.height)
            } else 1f
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            val left = (pageSize.width - width) / 2
            val top = (pageSize.height - height) / 2
            page.canvas.drawBitmap(bitmap, null, RectF(left, top, left + width, top + height), Paint(Paint.FILTER_BITMAP_FLAG))
            document.finishPage(page)
            outputPdfFile.outputStream().use { document.writeTo(it) }
            true
        } catch (e: Exception) {
            false
        } finally {
            document.close()
            bitmap.recycle()
        }
    }
}
