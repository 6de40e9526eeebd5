/*
 * Robolectric tests that drive three classic image tools, image to PDF, horizontal flip and
 * background removal, from the tool's screen to its save screen. Each test seeds pictures with
 * image(), opens the screen from the intent pick() returns, taps start and catches the intent that
 * screen starts next. It then checks that intent's extras, the decoded output and the single
 * history record. Finally it opens the save screen, taps save all and checks the toast and the
 * files under Download. setUp resets the shared support state before each test, so every test
 * begins with an empty history and no pictures from earlier tests.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.ClassicImageTestSupport.app
import com.example.myapplication.ClassicImageTestSupport.click
import com.example.myapplication.ClassicImageTestSupport.image
import com.example.myapplication.ClassicImageTestSupport.nextStarted
import com.example.myapplication.ClassicImageTestSupport.open
import com.example.myapplication.ClassicImageTestSupport.pick
import com.example.myapplication.ClassicImageTestSupport.rows
import com.example.myapplication.ClassicImageTestSupport.saved
import com.example.myapplication.ClassicImageTestSupport.toast
import com.example.myapplication.ClassicImageTestSupport.waitUntil
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Random

/** Image to PDF, flip and remove background: each from the picker to its save screen. */
@RunWith(RobolectricTestRunner::class)
class ClassicImageToolsTest {

    @Before
    fun setUp() = ClassicImageTestSupport.setUp()

    /**
     * single() throws when the history holds zero records or more than one, so each test must end
     * with exactly one job record.
     */
    private fun record() = ClassicHistoryManager.getHistory(app).single()

    @Test
    fun convertsImagesToPdfsShowsTheirPagesAndSaves() {
        // One landscape and one portrait picture, so the count extra and the saved PDFs must both
        // come to 2.
        image("d1.jpg", 400, 300); image("d2.png", 300, 400)
        // pick returns a pair whose second value is the intent for the tool's screen; !! fails the
        // test if it is null.
        val screen = open(pick("image_to_pdf").second!!)
        click(screen, R.id.btn_start_convert)
        val result = nextStarted(screen)
        assertEquals(ClassicPdfSaveActivity::class.java.name, result.component!!.className)
        assertEquals(2, result.getIntExtra("count", 0))
        assertEquals(ClassicHistoryRecord.Status.COMPLETED, record().status)

        val save = open(result)
        val thumbs = rows(save.findViewById(R.id.rv_save_pdfs)).map { it.findViewById<ImageView>(R.id.iv_pdf_preview) }
        assertEquals(2, thumbs.size)
        // The first page, rendered to 200 x 200, replaces the placeholder and shows the picture.
        waitUntil("the PDF thumbnails") { thumbs.all { (it.drawable as? BitmapDrawable)?.bitmap?.width == 200 } }
        for (t in thumbs) {
            val page = (t.drawable as BitmapDrawable).bitmap
            // Copies the whole 200 x 200 thumbnail into one array, using a row stride of 200.
            val px = IntArray(200 * 200).also { page.getPixels(it, 0, 200, 0, 0, 200, 200) }
            // A pixel counts as dark when its channel sum is under 600, while white sums to 765.
            // More than 1000 such pixels out of 40000 shows the picture was drawn onto the page
            // rather than left blank.
            assertTrue(px.count { Color.red(it) + Color.green(it) + Color.blue(it) < 600 } > 1000)
        }
        click(save, R.id.btn_save_all)
        toast("已保存 2 个PDF到：极速压图/经典级布局/图片转PDF/")
        val pdfs = saved("Download/极速压图/经典级布局/图片转PDF")
        assertEquals(2, pdfs.size)
        // use closes each loaded document after its checks, even when an assertion fails.
        for (pdf in pdfs) Loader.loadPDF(pdf).use { doc ->
            assertEquals(1, doc.numberOfPages)
            val box = doc.getPage(0).mediaBox
            // Both pages get the same 595 x 842 point box, the A4 size in PDF points, whatever the
            // picture's orientation.
            assertEquals(595f to 842f, box.width to box.height)
        }
    }

    @Test
    fun flipsAnImageHorizontallyAndSaves() {
        // The canvas starts red, and x 100 to 200 is then painted blue, so the left half is red
        // and the right half blue.
        image("f.png", 200, 100) { c ->
            c.drawColor(Color.RED)
            c.drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE })
        }
        val screen = open(pick("flip_horizontal").second!!)
        click(screen, R.id.btn_start_convert)
        val result = nextStarted(screen)
        assertEquals(ClassicImageFlipSaveActivity::class.java.name, result.component!!.className)
        assertEquals(1, result.getIntExtra("count", 0))
        val out = File(result.getStringExtra("result_path_0")!!)
        assertEquals("png", out.extension)
        // The size extra must equal the output file's length on disk.
        assertEquals(out.length().toInt(), result.getIntExtra("result_size_0", 0))
        val flipped = BitmapFactory.decodeFile(out.path)
        assertEquals(200 to 100, flipped.width to flipped.height)
        // After a mirror, x 10 shows what was at x 189, the blue half, and x 190 shows the old red
        // left half.
        assertEquals(Color.BLUE, flipped.getPixel(10, 50))
        assertEquals(Color.RED, flipped.getPixel(190, 50))
        assertEquals(ClassicHistoryRecord.Type.IMAGE_FLIP to ClassicHistoryRecord.Status.COMPLETED, record().type to record().status)

        val save = open(result)
        click(save, R.id.btn_save_all)
        toast("已保存 1 张图片到：极速压图/经典级布局/图片水平翻转/")
        // Comparing lists of byte lists checks that exactly one file was saved and that its bytes
        // match the converted output.
        assertEquals(listOf(out.readBytes().toList()), saved("Download/极速压图/经典级布局/图片水平翻转").map { it.readBytes().toList() })
    }

    /**
     * A red disc of radius 50 centred at (100, 100), covering 50 to 150 on both axes, drawn on top
     * of each background.
     */
    private fun subject(c: Canvas) = c.drawCircle(100f, 100f, 50f, Paint().apply { color = Color.RED })

    @Test
    fun removesPlainAndBusyBackgroundsKeepingTheSubjectAndSaves() {
        image("plain.png", 200, 200) { c -> c.drawColor(Color.WHITE); subject(c) }
        // Ten-pixel horizontal bands: those starting at y 0, 20, 40 and so on are blue, the others
        // green.
        image("stripes.png", 200, 200) { c ->
            for (y in 0 until 200 step 10) c.drawRect(0f, y.toFloat(), 200f, y + 10f,
                Paint().apply { color = if (y % 20 == 0) Color.BLUE else Color.rgb(0, 160, 0) })
            subject(c)
        }
        image("noise.png", 200, 200) { c ->
            val r = Random(7)
            val p = Paint()
            // Fills the picture with 2 x 2 blocks of random colour.
            for (y in 0 until 200 step 2) for (x in 0 until 200 step 2) {
                p.color = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256))
                c.drawRect(x.toFloat(), y.toFloat(), x + 2f, y + 2f, p)
            }
            subject(c)
        }
        val screen = open(pick("remove_background").second!!)
        click(screen, R.id.btn_start_convert)
        val result = nextStarted(screen)
        assertEquals(ClassicImageRemoveBackgroundSaveActivity::class.java.name, result.component!!.className)
        assertEquals(3, result.getIntExtra("count", 0))
        // The tool's screen finishes once it hands off to the save screen.
        assertTrue(screen.isFinishing)
        for (i in 0 until 3) {
            val out = BitmapFactory.decodeFile(result.getStringExtra("result_path_$i"))
            // Every output must be fully transparent at points 2 px in from each corner, which lie
            // outside the disc.
            for ((x, y) in listOf(2 to 2, 197 to 2, 2 to 197, 197 to 197)) {
                assertEquals("result $i at $x,$y", 0, Color.alpha(out.getPixel(x, y)))
            }
            assertEquals("result $i", Color.RED, out.getPixel(100, 100))
            // (100, 70) is 30 px above the centre, inside the radius of 50, so the kept subject
            // must stay opaque red.
            assertEquals("result $i", Color.RED, out.getPixel(100, 70))
        }
        assertEquals(ClassicHistoryRecord.Status.COMPLETED, record().status)

        val save = open(result)
        click(save, R.id.btn_save_all)
        toast("已保存 3 张图片到：极速压图/经典级布局/图片去背景/")
        assertEquals(3, saved("Download/极速压图/经典级布局/图片去背景").size)
    }

    @Test
    fun aRemoveBackgroundRunThatReadsNoImageEndsInTheErrorDialog() {
        // Text bytes under a .png name in Pictures, so the file is listed as a picture but cannot
        // be decoded.
        File(ClassicImageTestSupport.folder, "Pictures/broken.png").apply { parentFile!!.mkdirs() }.writeText("not an image")
        val screen = open(pick("remove_background").second!!)
        click(screen, R.id.btn_start_convert)
        // Polls, because the dialog only appears once the run has tried the file and failed.
        waitUntil("the error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("去背景过程中发生错误"))
        // A failed run leaves its record INTERRUPTED, not COMPLETED.
        assertEquals(ClassicHistoryRecord.Status.INTERRUPTED, record().status)
        // Nothing was done, so resuming the record runs the images again.
        assertEquals(0, record().completedCount)
    }
}
