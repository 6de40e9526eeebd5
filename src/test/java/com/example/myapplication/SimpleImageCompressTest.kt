/*
 * Robolectric tests cover the simple layout's compress flow on images placed in a test media
 * store. Each test opens CompressActivity with one uri or several, sets a target size with the
 * seek bar and taps compress. It reads the result intent's paths, names and sizes. It then checks
 * the stored chance count, the compression history and the bytes saved to the gallery folder. Two
 * more tests check that compressing is refused with no chance left and that renaming to a
 * non-image extension is refused.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Simple layout, compress: CompressActivity → compressImage / CompressBatchTask → CompressResultActivity → gallery. */
@RunWith(RobolectricTestRunner::class)
class SimpleImageCompressTest : SimpleImageTestSupport() {
    /**
     * The saved copies are expected in this folder, relative to the media root.
     */
    private val folder = "Pictures/极速压图/压缩图片"

    /**
     * Each test starts with a fresh test media store.
     */
    @Before
    fun setUp() = setUpMediaStore()

    @Test
    fun oneImageIsCompressedUnderItsTargetAndSaved() {
        // One compression leaves 19 chances and three leave 17, so each compressed image uses one
        // chance.
        giveChances()
        val uri = mediaImage("single.jpg")
        // The source is over 50 KB, so meeting the target requires real shrinking.
        assertTrue(File(media, "Pictures/single.jpg").length() > 50 * 1024)
        val activity = open(CompressActivity::class.java, Intent().putExtra("image_uri", uri.toString()))
        // Progress p stands for (p + 1) × 10 KB, so 4 gives 50 KB and 1 gives 20 KB.
        activity.findViewById<SeekBar>(R.id.seekbar).progress = 4 // 50 KB
        activity.findViewById<Button>(R.id.btn_compress).performClick()

        val result = nextStarted(activity, CompressResultActivity::class.java)
        val out = File(result.getStringExtra("only_path")!!)
        // The output must be non-empty and no larger than 50 × 1024 bytes.
        assertTrue("${out.length()} bytes", out.length() in 1..50 * 1024)
        assertEquals(out.length().toInt(), result.getIntExtra("only_size", -1))
        assertEquals(19, ChanceManager.getChanceCount(app))

        open(CompressResultActivity::class.java, result).findViewById<Button>(R.id.btn_save_under).performClick()
        // The gallery copy must match the compressed file byte for byte.
        assertArrayEquals(out.readBytes(), saved(folder, "single.jpg").readBytes())
    }

    @Test
    fun compressingTheSameNameTwiceKeepsBothResults() {
        giveChances()
        val uri = mediaImage("twice.jpg")
        // The same source is compressed twice, first to a 20 KB target and then to 50 KB.
        val outs = listOf(1, 4).map { progress -> // 20 KB, then 50 KB
            val activity = open(CompressActivity::class.java, Intent().putExtra("image_uri", uri.toString()))
            activity.findViewById<SeekBar>(R.id.seekbar).progress = progress
            activity.findViewById<Button>(R.id.btn_compress).performClick()
            val result = nextStarted(activity, CompressResultActivity::class.java)
            File(result.getStringExtra("only_path")!!) to result.getIntExtra("only_size", -1).toLong()
        }
        // Both results keep the source's name, yet each file still matches its own reported size.
        assertEquals(listOf("twice.jpg", "twice.jpg"), outs.map { it.first.name })
        outs.forEach { (file, size) -> assertEquals(size, file.length()) }
        // The history lists the newest entry first, so it holds the two output paths in reverse
        // order.
        assertEquals(outs.map { it.first.path }.reversed(), CompressionHistoryManager.getHistory(app).map { it.compressedPath })
    }

    @Test
    fun aCompressionIsListedInCompressionHistoryFromSettingsAndDeleted() {
        giveChances()
        val uri = mediaImage("kept.jpg")
        val activity = open(CompressActivity::class.java, Intent().putExtra("image_uri", uri.toString()))
        activity.findViewById<Button>(R.id.btn_compress).performClick()
        val out = File(nextStarted(activity, CompressResultActivity::class.java).getStringExtra("only_path")!!)

        val settings = open(SettingsActivity::class.java, Intent())
        (MediaTestSupport.byText(settings.window.decorView, settings.getString(R.string.compression_history)).parent as View).performClick()
        val history = open(CompressionHistoryActivity::class.java, nextStarted(settings, CompressionHistoryActivity::class.java))
        // Idling lets the RecyclerView lay out, so the holder for position 0 exists.
        shadowOf(Looper.getMainLooper()).idle()
        val list = MediaTestSupport.views(history.window.decorView, RecyclerView::class.java).single()
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("kept.jpg", item.findViewById<TextView>(R.id.tv_file_name).text.toString())
        val record = CompressionHistoryManager.getHistory(app).single()
        // The record stores the source uri string, the output path and both sizes in bytes.
        assertEquals(listOf(uri.toString(), out.path, File(media, "Pictures/kept.jpg").length(), out.length()),
            listOf(record.originalPath, record.compressedPath, record.originalSize, record.compressedSize))

        // Deleting must empty the list, hide it, clear the history and remove the output file.
        item.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.GONE, list.visibility)
        assertTrue(CompressionHistoryManager.getHistory(app).isEmpty())
        assertFalse(out.exists())
    }

    @Test
    fun threeImagesEachUnderTheirOwnTargetKeepTheirFullNames() {
        giveChances()
        // Both long names shorten to the same 12-character display form "holid...a.jpg".
        val names = listOf("holiday_photo_1_a.jpg", "holiday_photo_2_a.jpg", "plain.png")
        val uris = names.map { mediaImage(it, format = if (it.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG) }
        val activity = open(CompressActivity::class.java, Intent().putExtra("image_uris", uris.map { it.toString() }.toTypedArray()))
        val seekBar = activity.findViewById<SeekBar>(R.id.seekbar)
        val button = activity.findViewById<Button>(R.id.btn_compress)
        val targets = listOf(30, 60, 100)
        for (kb in targets) {
            // The formula maps each target to its seek-bar step: 30 → 2, 60 → 5, 100 → 9. The
            // button is pressed once per image, and the result screen is looked for only after the
            // third press.
            seekBar.progress = kb / 10 - 1
            button.performClick()
        }

        val result = nextStarted(activity, CompressResultActivity::class.java)
        assertEquals(3, result.getIntExtra("count", 0))
        // Three images used three chances.
        assertEquals(17, ChanceManager.getChanceCount(app))
        val outs = names.indices.map { i ->
            assertEquals(names[i], result.getStringExtra("only_name_$i"))
            File(result.getStringExtra("only_path_$i")!!).also {
                assertTrue("${names[i]}: ${it.length()} bytes", it.length() in 1..targets[i] * 1024L)
            }
        }

        assertEquals(outs.reversed().map { it.path }, CompressionHistoryManager.getHistory(app).map { it.compressedPath })

        val screen = open(CompressResultActivity::class.java, result)
        // The three save buttons are pressed, one for each image.
        listOf(R.id.btn_save_under, R.id.btn_save_over, R.id.btn_save_third).forEach { screen.findViewById<Button>(it).performClick() }
        names.indices.forEach { assertArrayEquals(outs[it].readBytes(), saved(folder, names[it]).readBytes()) }
    }

    @Test
    fun compressWithNoChanceLeftIsRefused() {
        // No chances were given here, so compressing must be refused.
        val uri = mediaImage("refused.jpg")
        val activity = open(CompressActivity::class.java, Intent().putExtra("image_uri", uri.toString()))
        activity.findViewById<Button>(R.id.btn_compress).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The refusal must happen before any output is written to the cache folder.
        assertFalse(File(activity.cacheDir, "refused.jpg").exists())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog's positive button must lead to ChanceAcquisitionActivity.
        assertEquals(ChanceAcquisitionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun renameToANonImageExtensionIsRefused() {
        val uris = listOf(mediaImage("a.jpg"), mediaImage("b.jpg"))
        val activity = open(CompressActivity::class.java, Intent().putExtra("image_uris", uris.map { it.toString() }.toTypedArray()))
        val name = activity.findViewById<TextView>(R.id.tv_file_name)
        name.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // .gif is expected to fail the image-extension check.
        dialog.findViewById<EditText>(R.id.et_ext).setText(".gif")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()

        // The dialog stays open with the invalid-extension error, and the shown name is unchanged.
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.ext_invalid), dialog.findViewById<TextView>(R.id.tv_error).text.toString())
        assertEquals("a.jpg", name.text.toString())
    }
}
