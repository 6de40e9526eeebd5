/*
 * Robolectric tests of the format-conversion tool. Each test picks images with a format filter and
 * sets the target format through the tool's dialogs. It then converts, checks the format labels on
 * the save screen, saves everything and checks the saved file names and their real MIME types.
 * choose and convertAndSave hold the steps both tests share. The saved files come back keyed by
 * name, so the checks need no fixed order.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.ClassicImageTestSupport.click
import com.example.myapplication.ClassicImageTestSupport.image
import com.example.myapplication.ClassicImageTestSupport.nextStarted
import com.example.myapplication.ClassicImageTestSupport.open
import com.example.myapplication.ClassicImageTestSupport.pick
import com.example.myapplication.ClassicImageTestSupport.rows
import com.example.myapplication.ClassicImageTestSupport.saved
import com.example.myapplication.ClassicImageTestSupport.toast
import com.example.myapplication.ClassicImageTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClassicImageFormatConvertTest {

    @Before
    fun setUp() = ClassicImageTestSupport.setUp()

    /** Chooses [format] in the open "选择目标格式" list. */
    private fun choose(format: String) {
        // Finds the option by matching adapter items to the text and clicks it. It then idles the
        // main looper so the click handler runs before the next assertion.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == format }
        list.performItemClick(null, index, index.toLong())
        ClassicImageTestSupport.idle()
    }

    /**
     * Reads only the header to learn the encoded type, independent of the file extension.
     */
    private fun mime(file: File): String =
        BitmapFactory.Options().also { it.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.path, it) }.outMimeType

    /** Starts the conversion, checks the save screen's labels, saves; returns the saved files by name. */
    private fun convertAndSave(screen: Activity, labels: List<String>): Map<String, File> {
        click(screen, R.id.btn_start_convert)
        val result: Intent = nextStarted(screen)
        assertEquals(ClassicFormatConvertSaveActivity::class.java.name, result.component!!.className)
        val save = open(result)
        val shown = rows(save.findViewById(R.id.rv_save_images)).map { it.findViewById<TextView>(R.id.tv_format_label).text.toString() }
        // The labels are sorted before the comparison because the row order is not checked.
        assertEquals(labels, shown.sorted())
        click(save, R.id.btn_save_all)
        toast("已保存 ${labels.size} 张图片到：极速压图/经典级布局/图片格式转换/")
        return saved("Pictures/极速压图/经典级布局/图片格式转换").associateBy { it.name }
    }

    @Test
    fun convertsJpgsToOneChosenTargetAndSaves() {
        // The JPG filter leaves a.jpg and b.jpg; c.png is never picked.
        image("a.jpg"); image("b.jpg"); image("c.png")
        val screen = open(pick("format_convert", filter = "JPG").second!!)
        val target = screen.findViewById<TextView>(R.id.tv_target_format)
        // The source format label fills in asynchronously, so the test polls for it.
        waitUntil("the source format") { screen.findViewById<TextView>(R.id.tv_source_format).text == "JPG" }
        // PNG is the default target shown for JPG sources.
        assertEquals("PNG", target.text)
        target.performClick()
        choose("WEBP")
        assertEquals("WEBP", target.text)

        val files = convertAndSave(screen, listOf("JPG → WEBP", "JPG → WEBP"))
        // The base name is kept, and only the extension follows the target.
        assertEquals(setOf("a.webp", "b.webp"), files.keys)
        files.values.forEach { assertEquals("image/webp", mime(it)) }
    }

    @Test
    fun convertsEachSourceFormatToItsOwnTargetAndSaves() {
        image("a.jpg"); image("b.png")
        val screen = open(pick("format_convert", filter = "全部").second!!)
        // With mixed sources the tool shows the mixed-formats row and its preview text instead.
        waitUntil("the mixed formats row") { screen.findViewById<View>(R.id.ll_mixed_format).visibility == View.VISIBLE &&
            screen.findViewById<TextView>(R.id.tv_mixed_format_preview).text.isNotEmpty() }
        click(screen, R.id.tv_more_formats)
        val settings = ShadowDialog.getLatestDialog()
        val rows = rows(settings.findViewById<RecyclerView>(R.id.rv_format_settings))
        // Finds the settings row for one source format and returns its target label.
        fun target(source: String) = rows.first { it.findViewById<TextView>(R.id.tv_source_format).text == source }
            .findViewById<TextView>(R.id.tv_target_format)
        assertEquals("PNG", target("JPG").text)
        target("PNG").performClick()
        choose("WEBP")
        settings.findViewById<View>(R.id.btn_confirm).performClick()

        // Only the PNG source was changed, so JPG still converts to its default PNG.
        val files = convertAndSave(screen, listOf("JPG → PNG", "PNG → WEBP"))
        assertEquals(setOf("a.png", "b.webp"), files.keys)
        assertEquals("image/png", mime(files.getValue("a.png")))
        assertEquals("image/webp", mime(files.getValue("b.webp")))
    }
}
