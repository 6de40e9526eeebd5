/*
 * Robolectric tests of the image picker. With minutes available, confirming a selection starts the
 * tool named by the target action and hands over the chosen URIs. With no minutes, a dialog sends
 * the user to time acquisition instead.
 */
package com.example.myapplication

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.ClassicImageTestSupport.app
import com.example.myapplication.ClassicImageTestSupport.image
import com.example.myapplication.ClassicImageTestSupport.nextStarted
import com.example.myapplication.ClassicImageTestSupport.open
import com.example.myapplication.ClassicImageTestSupport.pick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClassicImagePickerTest {

    /**
     * Reads the display name through the content resolver, so picked URIs can be compared by file
     * name.
     */
    private fun nameOf(uri: String): String =
        app.contentResolver.query(Uri.parse(uri), arrayOf("_display_name"), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }

    @Test
    fun picksFromTheMediaStoreWithAFormatFilterAndConfirmsIntoEachTool() {
        // There is no @Before here, so each test calls setUp itself to choose whether minutes are
        // granted.
        ClassicImageTestSupport.setUp()
        image("a.jpg"); image("b.png"); image("c.webp")

        // Only b.png passes the PNG filter.
        val (_, convert) = pick("format_convert", filter = "PNG")
        assertEquals(ClassicFormatConvertActivity::class.java.name, convert!!.component!!.className)
        assertEquals(listOf("b.png"), convert.getStringArrayExtra("image_uris")!!.map(::nameOf))

        // A null action selects the compress tool.
        val tools = mapOf(
            null to ClassicCompressActivity::class.java,
            "quality_compress" to ClassicQualityCompressActivity::class.java,
            "flip_horizontal" to ClassicImageFlipActivity::class.java,
            "remove_background" to ClassicImageRemoveBackgroundActivity::class.java,
            "image_to_pdf" to ClassicImageToPdfActivity::class.java,
        )
        for ((action, tool) in tools) {
            val (picker, next) = pick(action)
            assertEquals(tool.name, next!!.component!!.className)
            // The names are sorted because the test does not fix the order in which URIs are
            // handed over.
            assertEquals(listOf("a.jpg", "b.png", "c.webp"), next.getStringArrayExtra("image_uris")!!.map(::nameOf).sorted())
            assertTrue(picker.isFinishing)
            val screen = open(next)
            // The tool name is the failure message; the tool must accept the URIs and stay open.
            assertFalse(tool.simpleName, screen.isFinishing)
            assertEquals(3, screen.findViewById<RecyclerView>(R.id.rv_selected_images).adapter!!.itemCount)
        }
    }

    @Test
    fun withNoMinutesLeftConfirmShowsTheTimeDialogInsteadOfTheTool() {
        // No minutes are granted, so confirming must be blocked.
        ClassicImageTestSupport.setUp(minutes = false)
        image("a.jpg")

        val (picker, next) = pick("flip_horizontal")
        assertNull(next)
        assertFalse(picker.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请观看广告获得时间", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The positive button leads to the time acquisition screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(ClassicTimeAcquisitionActivity::class.java.name, nextStarted(picker).component!!.className)
    }
}
