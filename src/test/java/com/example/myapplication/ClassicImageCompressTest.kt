/*
 * Robolectric tests that run the compress and quality-compress tools end to end. Each test picks
 * fresh media-store images through ClassicImageTestSupport.pick, opens the tool, sets its options
 * and starts it. It then waits for the save screen's intent and checks the files and extras that
 * intent carries. Finally it opens that screen, saves everything and compares the saved bytes with
 * the outputs. setUp gives every test a new folder and new minutes, so the history and the saved
 * folders hold only that test's work.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.ClassicImageTestSupport.app
import com.example.myapplication.ClassicImageTestSupport.click
import com.example.myapplication.ClassicImageTestSupport.image
import com.example.myapplication.ClassicImageTestSupport.nextStarted
import com.example.myapplication.ClassicImageTestSupport.open
import com.example.myapplication.ClassicImageTestSupport.pick
import com.example.myapplication.ClassicImageTestSupport.saved
import com.example.myapplication.ClassicImageTestSupport.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClassicImageCompressTest {

    @Before
    fun setUp() = ClassicImageTestSupport.setUp()

    private fun source(uri: String): Bitmap =
        app.contentResolver.openInputStream(Uri.parse(uri))!!.use { BitmapFactory.decodeStream(it) }

    /**
     * Byte size of an in-memory JPEG encode at the given quality, used as the yardstick for output
     * sizes.
     */
    private fun jpegSize(bmp: Bitmap, quality: Int): Int =
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.size()

    @Test
    fun compressesSeveralImagesToTheChosenShareAndSavesThem() {
        image("p1.jpg", 640, 480); image("p2.jpg", 480, 640); image("p3.png", 500, 500)
        // A null action opens the picker's default tool, the compress screen, with all three
        // images ticked.
        val picked = pick(null).second!!
        val uris = picked.getStringArrayExtra("image_uris")!!
        val screen = open(picked)
        // Progress 2 is the 30 % step. The record's targetKb is expected to hold the same 30.
        screen.findViewById<SeekBar>(R.id.seekbar_compress).progress = 2
        assertEquals("压缩比例：30%", screen.findViewById<TextView>(R.id.tv_target_label).text)
        click(screen, R.id.btn_start_compress)

        val result = nextStarted(screen)
        assertEquals(ClassicSaveActivity::class.java.name, result.component!!.className)
        assertEquals(3, result.getIntExtra("count", 0))
        val outputs = (0 until 3).map { File(result.getStringExtra("only_path_$it")!!) }
        // Three different byte contents, so no output was written twice or reused.
        assertEquals(3, outputs.map { it.readBytes().toList() }.distinct().size)
        outputs.forEachIndexed { i, out ->
            // At most 30 % of the source re-encoded at quality 100 (20 KB floor), and a JPEG.
            val goal = maxOf(jpegSize(source(uris[i]), 100) * 0.3, 20 * 1024.0)
            assertTrue("${out.length()} > $goal", out.length() <= goal)
            assertEquals(out.length().toInt(), result.getIntExtra("only_size_$i", 0))
            // inJustDecodeBounds reads only the header, which is enough for outMimeType.
            assertEquals("image/jpeg", BitmapFactory.Options().also { o -> o.inJustDecodeBounds = true
                BitmapFactory.decodeFile(out.path, o) }.outMimeType)
        }
        // Exactly one history record, finished with all three images.
        val record = ClassicHistoryManager.getHistory(app).single()
        assertEquals(ClassicHistoryRecord.Status.COMPLETED, record.status)
        assertEquals(3 to 3, record.completedCount to record.totalCount)
        assertEquals(30, record.targetKb)

        val save = open(result)
        click(save, R.id.btn_save_all)
        toast("已保存 3 张图片到：极速压图/经典级布局/压图/")
        val files = saved("Pictures/极速压图/经典级布局/压图")
        // Comparing sets of byte lists makes the check independent of file names and order.
        assertEquals(outputs.map { it.readBytes().toList() }.toSet(), files.map { it.readBytes().toList() }.toSet())
    }

    @Test
    fun qualityCompressAsksForParametersThenAppliesThemAndSaves() {
        image("q1.jpg", 800, 600); image("q2.png", 600, 800)
        val picked = pick("quality_compress").second!!
        val uris = picked.getStringArrayExtra("image_uris")!!
        val screen = open(picked)
        click(screen, R.id.btn_start_compress)
        // Starting before the parameters are set only shows a refusal dialog.
        val refused = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请先调整参数", refused.findViewById<TextView>(android.R.id.message)!!.text)
        refused.dismiss()

        click(screen, R.id.btn_adjust_params)
        val params = ShadowDialog.getLatestDialog()
        params.findViewById<View>(R.id.btn_resolution_720).performClick()
        params.findViewById<SeekBar>(R.id.seekbar_clarity).progress = 60
        params.findViewById<SeekBar>(R.id.seekbar_quality).progress = 40
        // The clarity label follows the seek bar as it moves.
        assertEquals("60", params.findViewById<TextView>(R.id.tv_clarity_value).text)
        params.findViewById<View>(R.id.btn_confirm).performClick()
        click(screen, R.id.btn_start_compress)

        val result = nextStarted(screen)
        assertEquals(ClassicQualityCompressSaveActivity::class.java.name, result.component!!.className)
        assertEquals(2, result.getIntExtra("count", 0))
        val outputs = (0 until 2).map { File(result.getStringExtra("compressed_path_$it")!!) }
        // Each output keeps its source's format, so the sorted extensions are one jpg and one png.
        assertEquals(listOf("jpg", "png"), outputs.map { it.extension }.sorted())
        outputs.forEachIndexed { i, out ->
            val bmp = BitmapFactory.decodeFile(out.path)
            // 720p bounds the sides at 1280 and 720 and never enlarges: both keep size and shape.
            val original = source(uris[i])
            assertEquals(original.width to original.height, bmp.width to bmp.height)
            // Clarity 60 caps the JPEG quality at 64.
            if (out.extension == "jpg") assertTrue(out.length() <= jpegSize(original, 64))
        }

        val save = open(result)
        click(save, R.id.btn_save_all)
        toast("已保存 2 张图片到：极速压图/经典级布局/质量压缩/")
        val files = saved("Pictures/极速压图/经典级布局/质量压缩")
        assertEquals(outputs.map { it.readBytes().toList() }.toSet(), files.map { it.readBytes().toList() }.toSet())
    }
}
