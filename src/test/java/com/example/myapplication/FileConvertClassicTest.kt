/*
 * Tests for the classic layout's conversion flows. ClassicMoreFormatPickerActivity refuses without
 * credited time; with time, its file tab forwards the chosen document, and its other tab forwards
 * the system pick to ClassicFileFormatConvertActivity. The mixed converter receives four parallel
 * lists and needs a target per item before start. The file converter detects the source format and
 * lets the target be changed. Each converter starts a save screen, and the tests check the toast,
 * saved names, JPEG header bytes, the rendered PDF page and byte-for-byte copies. A MediaStore is
 * installed before each test, and pdfBytes supplies a one-page green PDF as input.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.FileConvertTestSupport as S
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Classic layout: ClassicMoreFormatPickerActivity, mixed conversion and file conversion, each with its save screen. */
@RunWith(RobolectricTestRunner::class)
class FileConvertClassicTest {
    @Before
    fun setUp() {
        S.installMediaStore()
    }

    /**
     * Builds a 100 x 50 point page filled green and returns the encoded PDF.
     */
    private fun pdfBytes(): ByteArray {
        val document = PdfDocument()
        val page = document.startPage(PdfDocument.PageInfo.Builder(100, 50, 1).create())
        page.canvas.drawColor(Color.GREEN)
        document.finishPage(page)
        // Writes the document before closing it, since writing needs an open document.
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray().also { document.close() }
    }

    private fun openPicker(): ClassicMoreFormatPickerActivity {
        val picker = Robolectric.buildActivity(ClassicMoreFormatPickerActivity::class.java).setup().get()
        S.waitFor { picker.findViewById<RecyclerView>(R.id.rv_items).adapter != null } // the music tab has loaded
        return picker
    }

    @Test
    fun pickerRefusesWithoutMinutes() {
        val picker = Robolectric.buildActivity(ClassicMoreFormatPickerActivity::class.java).setup().get()
        assertTrue(picker.isFinishing)
        // No time was credited in this test, so the picker shows the ad prompt and finishes.
        assertTrue(S.texts(S.latestDialog().window!!.decorView).contains("请观看广告获得时间"))
    }

    @Test
    fun pickerHandsPickedDocumentToMixedConversion() {
        ClassicTimeManager.addTimeFromAd(S.app, 1)
        S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "pic.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        val pdf = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "doc.pdf", "application/pdf", pdfBytes())
        val picker = openPicker()
        // Switches to the file tab by its label text.
        S.clickText(picker.window.decorView, "文件")
        val grid = picker.findViewById<RecyclerView>(R.id.rv_items)
        S.waitFor { grid.adapter?.itemCount == 1 && grid.findViewHolderForAdapterPosition(0) != null } // the image is not listed
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_check).performClick()
        picker.findViewById<View>(R.id.btn_confirm).performClick()

        val next = shadowOf(picker).nextStartedActivity
        assertEquals(ClassicMixedFormatConvertActivity::class.java.name, next.component?.className)
        // Only the last path segment is compared, so the check does not depend on the rest of the
        // URI's form.
        assertEquals(listOf(pdf.lastPathSegment), next.getStringArrayListExtra("selected_uris")!!.map { it.substringAfterLast('/') })
        assertEquals(listOf("file"), next.getStringArrayListExtra("selected_types"))
        assertEquals(listOf("PDF"), next.getStringArrayListExtra("selected_formats"))
        // The display name comes from the MediaStore entry.
        assertEquals(listOf("doc.pdf"), next.getStringArrayListExtra("selected_display_names"))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun mixedBatchConvertsImageAndPdfThenSaves() {
        val image = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "pic.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        val pdf = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "doc.pdf", "application/pdf", pdfBytes())
        // the lists as the picker's confirm builds them
        val intent = Intent(S.app, ClassicMixedFormatConvertActivity::class.java)
            .putStringArrayListExtra("selected_uris", arrayListOf(image.toString(), pdf.toString()))
            .putStringArrayListExtra("selected_types", arrayListOf("file", "file"))
            .putStringArrayListExtra("selected_formats", arrayListOf("PNG", "PDF"))
            .putStringArrayListExtra("selected_display_names", arrayListOf("pic.png", "doc.pdf"))
        // With two items and no targets chosen yet, start only shows a toast.
        val screen = Robolectric.buildActivity(ClassicMixedFormatConvertActivity::class.java, intent).setup().get()
        val start = screen.findViewById<View>(R.id.btn_start_convert)
        start.performClick()
        assertEquals("请先设置转换格式", ShadowToast.getTextOfLatestToast()) // no target chosen yet

        screen.findViewById<View>(R.id.tv_more_formats).performClick()
        val settings = S.latestDialog()
        val rows = settings.findViewById<RecyclerView>(R.id.rv_format_settings)!!
        // Waits until row 1 is bound, so both rows exist before they are clicked.
        S.waitFor { rows.findViewHolderForAdapterPosition(1) != null }
        // Row 0, the PNG picture, gets JPG, and row 1, the PDF, gets PNG; the preview text below
        // lists them in that order.
        listOf("JPG", "PNG").forEachIndexed { i, target ->
            rows.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.tv_target_format).performClick()
            S.pickItem(target)
        }
        settings.findViewById<View>(R.id.btn_confirm)!!.performClick()
        assertEquals("PNG → JPG, PDF → PNG", screen.findViewById<TextView>(R.id.tv_mixed_format_preview).text.toString())
        start.performClick()

        val next = S.nextStarted(screen)
        assertEquals(ClassicMixedFormatConvertSaveActivity::class.java.name, next.component?.className)
        val save = Robolectric.buildActivity(ClassicMixedFormatConvertSaveActivity::class.java, next).setup().get()
        save.findViewById<View>(R.id.btn_save_all).performClick()
        // The save screen finishes once all files are written, and the toast then reports the
        // counts.
        S.waitFor { save.isFinishing }
        assertEquals("保存完成（成功: 2, 失败: 0）", ShadowToast.getTextOfLatestToast())

        // Mixed results go to the public Downloads folder.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "极速压图/经典级布局/更多格式转换/文件格式转换")
        val saved = S.filesUnder(dir).associateBy { it.name }
        // Each saved name keeps its base name and takes the new extension.
        assertEquals(setOf("pic.jpg", "doc.png"), saved.keys)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.getValue("pic.jpg").readBytes().take(2))
        val page = BitmapFactory.decodeFile(saved.getValue("doc.png").path)
        assertEquals(200, page.width) // rendered at 2x
        // (100, 50) lies inside the 200 x 100 render, so it reads the page's green.
        assertEquals(Color.GREEN, page.getPixel(100, 50))
    }

    @Test
    fun aSinglePdfConvertsToItsShownDefaultWithoutTheDialog() {
        val pdf = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "doc.pdf", "application/pdf", pdfBytes())
        val intent = Intent(S.app, ClassicMixedFormatConvertActivity::class.java)
            .putStringArrayListExtra("selected_uris", arrayListOf(pdf.toString()))
            .putStringArrayListExtra("selected_types", arrayListOf("file"))
            .putStringArrayListExtra("selected_formats", arrayListOf("PDF"))
            .putStringArrayListExtra("selected_display_names", arrayListOf("doc.pdf"))
        val screen = Robolectric.buildActivity(ClassicMixedFormatConvertActivity::class.java, intent).setup().get()
        // With one PDF, the target shows a default of JPG, so start converts without opening the
        // format dialog.
        assertEquals("JPG", screen.findViewById<TextView>(R.id.tv_target_format).text.toString())
        screen.findViewById<View>(R.id.btn_start_convert).performClick()

        val next = S.nextStarted(screen)
        // The results travel as a serialized ArrayList of ConvertedFile.
        val converted = next.getSerializableExtra("converted_files") as ArrayList<*>
        val file = converted.single() as ClassicMixedFormatConvertActivity.ConvertedFile
        assertEquals("JPG", file.targetFormat)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), File(file.convertedPath).readBytes().take(2))
    }

    @Test
    fun fileConversionTurnsImageIntoPdfThenSaves() {
        ClassicTimeManager.addTimeFromAd(S.app, 1)
        val image = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "pic.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        val picker = openPicker()
        S.clickText(picker.window.decorView, "其他")
        // Answers the system pick with the picture's URI as the data.
        S.answerRequest(picker, Intent().setData(image))
        val toConvert = shadowOf(picker).nextStartedActivity
        assertEquals(ClassicFileFormatConvertActivity::class.java.name, toConvert.component?.className)

        val screen = Robolectric.buildActivity(ClassicFileFormatConvertActivity::class.java, toConvert).setup().get()
        val target = screen.findViewById<TextView>(R.id.tv_target_format)
        // The source format fills in asynchronously, so the test waits for PNG before reading the
        // default target.
        S.waitFor { screen.findViewById<TextView>(R.id.tv_source_format).text.toString() == "PNG" }
        assertEquals("JPG", target.text.toString())
        target.performClick()
        S.pickItem("PDF")
        screen.findViewById<View>(R.id.btn_start_convert).performClick()

        val next = S.nextStarted(screen)
        assertEquals(ClassicFileFormatConvertSaveActivity::class.java.name, next.component?.className)
        assertEquals(1, next.getIntExtra("count", 0))
        val converted = File(next.getStringExtra("converted_path_0")!!)
        // The picture becomes a one-page PDF.
        Loader.loadPDF(converted).use { assertEquals(1, it.numberOfPages) }

        val save = Robolectric.buildActivity(ClassicFileFormatConvertSaveActivity::class.java, next).setup().get()
        save.findViewById<View>(R.id.btn_save_all).performClick()
        S.waitFor { save.isFinishing }
        assertEquals("保存完成", ShadowToast.getTextOfLatestToast())
        // File conversion saves under the app's own external files folder, not under public
        // Downloads like the mixed flow.
        val saved = S.filesUnder(File(save.getExternalFilesDir(null), "极速压图/经典级布局/更多格式转换/文件格式转换")).single()
        // The save is a byte-for-byte copy of the converted file.
        assertArrayEquals(converted.readBytes(), saved.readBytes())
    }
}
