/*
 * Robolectric tests of how the main screen's history relates to tool runs. Records are written
 * straight into ClassicHistoryManager, and the main activity is laid out so its history list shows
 * cards. Clicking a card either resumes an interrupted flip from its next image or, for a finished
 * compress, shows a completed notice and closes. A second test checks that opening a tool adds an
 * in-progress record, and that this record disappears if the tool is destroyed without starting.
 */
package com.example.myapplication

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.ClassicHistoryRecord.Status
import com.example.myapplication.ClassicHistoryRecord.Type
import com.example.myapplication.ClassicImageTestSupport.app
import com.example.myapplication.ClassicImageTestSupport.click
import com.example.myapplication.ClassicImageTestSupport.idle
import com.example.myapplication.ClassicImageTestSupport.image
import com.example.myapplication.ClassicImageTestSupport.nextStarted
import com.example.myapplication.ClassicImageTestSupport.open
import com.example.myapplication.ClassicImageTestSupport.pick
import com.example.myapplication.ClassicImageTestSupport.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClassicImageHistoryTest {

    @Before
    fun setUp() = ClassicImageTestSupport.setUp()

    /**
     * Decoded width of a source image, used to match flipped outputs to their sources.
     */
    private fun width(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use {
        BitmapFactory.decodeStream(it).width
    }

    @Test
    fun aHistoryCardResumesAnInterruptedTaskWhereItStoppedAndAFinishedOneSaysSo() {
        // Distinct widths of 100, 120 and 140 let each output be traced back to its input.
        image("h1.png", 100, 80); image("h2.png", 120, 80); image("h3.png", 140, 80)
        // The picker only supplies media-store URIs here; the flip tool is not opened.
        val uris = pick("flip_horizontal").second!!.getStringArrayExtra("image_uris")!!.toList()
        // What a flip run leaves when it stops after its first image, and a finished compress task.
        ClassicHistoryManager.addRecord(app, ClassicHistoryRecord(type = Type.COMPRESS, imageUris = uris,
            coverImageUri = uris[0], status = Status.COMPLETED, completedCount = 3, totalCount = 3, targetKb = 50))
        // This record is added after the compress record and is expected as the first card below.
        ClassicHistoryManager.addRecord(app, ClassicHistoryRecord(type = Type.IMAGE_FLIP, imageUris = uris,
            coverImageUri = uris[0], status = Status.INTERRUPTED, completedCount = 1, totalCount = 3))

        // Measuring and laying out the decor view at phone size makes the history RecyclerView
        // create its cards.
        val main = Robolectric.buildActivity(ClassicMainActivity::class.java).setup().get()
        val decor = main.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2200)
        idle()
        val cards = rows(main.findViewById(R.id.rv_history))
        // Only the interrupted card shows its progress, as completed/total.
        assertEquals(listOf("图片水平翻转 1/3", "图片压缩"), cards.map { it.findViewById<TextView>(R.id.tv_type).text.toString() })

        cards[0].performClick()
        val flip = open(nextStarted(main))
        assertTrue(flip is ClassicImageFlipActivity)
        click(flip, R.id.btn_start_convert)
        val result = nextStarted(flip)
        // Only the two images after the finished one are processed, so widths 120 and 140 come
        // back.
        assertEquals(2, result.getIntExtra("count", 0))
        val widths = (0 until 2).map { BitmapFactory.decodeFile(result.getStringExtra("result_path_$it")).width }
        assertEquals(uris.drop(1).map(::width), widths)
        val flipRecord = ClassicHistoryManager.getHistory(app).first { it.type == Type.IMAGE_FLIP }
        // The record's counts continue from 1 and end at 3 of 3.
        assertEquals(Triple(Status.COMPLETED, 3, 3), Triple(flipRecord.status, flipRecord.completedCount, flipRecord.totalCount))

        cards[1].performClick()
        val compress = open(nextStarted(main))
        assertTrue(compress is ClassicCompressActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("该任务已完成，如需重新压缩，请选择新图片。", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the notice finishes the compress screen.
        assertTrue(compress.isFinishing)
    }

    @Test
    fun aToolClosedBeforeStartingLeavesNoHistoryCard() {
        image("x.jpg")
        val controller = Robolectric.buildActivity(ClassicCompressActivity::class.java, pick(null).second!!).setup()
        // Building the tool alone already records an in-progress task.
        assertEquals(Status.IN_PROGRESS, ClassicHistoryManager.getHistory(app).single().status)
        controller.pause().stop().destroy()
        assertEquals(emptyList<ClassicHistoryRecord>(), ClassicHistoryManager.getHistory(app))
    }
}
