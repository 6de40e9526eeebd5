/*
 * Tests for both batch-rename pickers, which both start ClassicBatchRenamePreviewActivity. The
 * simple picker rejects more than 30 files with a dialog and forwards the URIs otherwise. The
 * classic picker finishes at once until ClassicTimeManager has time credited. With time, it
 * forwards the picked URIs as an array extra and as clip data with a read grant, then finishes.
 * The preview is only created, not fully set up, and is used to check the list size and that a
 * name with no dot is saved unchanged.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.FileConvertTestSupport as S
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Batch rename, simple and classic: both pickers hand the files to ClassicBatchRenamePreviewActivity. The preview
 * stops once its list binds (a blank colour literal where its text was hidden), so only its onCreate is run here.
 */
@RunWith(RobolectricTestRunner::class)
class FileConvertBatchRenameTest {
    /**
     * The first URI seeds the ClipData and the rest are added as items in order, so uris must not
     * be empty.
     */
    private fun clip(uris: List<Uri>) =
        ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }

    @Test
    fun simplePickerRefusesMoreThan30FilesAndOpensThePreviewOtherwise() {
        val screen = Robolectric.buildActivity(BatchRenameExtensionActivity::class.java).setup().get()
        // Each call taps select and checks that the pending request is OPEN_DOCUMENT. It answers
        // with count made-up download URIs and returns whatever activity was started, or null.
        fun pick(count: Int): Intent? {
            screen.findViewById<View>(R.id.btn_select_image).performClick()
            val uris = (1..count).map { Uri.parse("content://media/external/downloads/$it") }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, S.answerRequest(screen, Intent().apply { clipData = clip(uris) }).action)
            return shadowOf(screen).nextStartedActivity
        }
        // 31 is over the cap, so nothing starts and the limit dialog is shown.
        assertNull(pick(31))
        assertTrue(S.texts(S.latestDialog().window!!.decorView).contains("选择数量超限"))

        // 30 is accepted, so the cap is inclusive.
        val started = pick(30)
        assertEquals(ClassicBatchRenamePreviewActivity::class.java.name, started?.component?.className)
        assertEquals(30, started!!.getStringArrayExtra("uris")!!.size)
    }

    @Test
    fun classicPickerIsGatedByMinutesAndHandsPickedFilesToThePreview() {
        // With no time credited, the screen finishes at once and never sends a picker request.
        val refused = Robolectric.buildActivity(ClassicBatchRenameExtensionActivity::class.java).setup().get()
        assertTrue(refused.isFinishing)
        assertNull(shadowOf(refused).nextStartedActivityForResult)

        S.installMediaStore()
        val files = listOf("a.txt", "b.txt").map {
            S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", it, "text/plain", "text".toByteArray())
        }
        // Credits time through the ad path, so the next launch passes the gate.
        ClassicTimeManager.addTimeFromAd(S.app, 1)
        val screen = Robolectric.buildActivity(ClassicBatchRenameExtensionActivity::class.java).setup().get()
        val request = S.answerRequest(screen, Intent().apply { clipData = clip(files) })
        // The request must allow picking several files.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ClassicBatchRenamePreviewActivity::class.java.name, started.component?.className)
        // The URIs reach the preview in the order they were picked.
        assertEquals(files.map { it.toString() }, started.getStringArrayExtra("uris")!!.toList())
        assertEquals(2, started.clipData!!.itemCount)
        // Bitwise check that the read grant flag is set, so the preview can open the URIs.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(screen.isFinishing)

        // Only create() is run, as the class comment explains.
        val preview = Robolectric.buildActivity(ClassicBatchRenamePreviewActivity::class.java, started).create().get()
        assertEquals(2, preview.findViewById<RecyclerView>(R.id.rv_files).adapter!!.itemCount)
        // a name without a dot is saved as it is, with no placeholder for its missing extension
        val readme = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "README", "text/plain", "text".toByteArray())
        val single = Robolectric.buildActivity(ClassicBatchRenamePreviewActivity::class.java,
            Intent().putExtra("uris", arrayOf(readme.toString()))).create().get()
        single.findViewById<View>(R.id.btn_save_all).performClick()
        S.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("保存完成") == true }
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "极速压图/经典级布局/批量改后缀")
        // Exactly one file is saved, named README, with nothing appended.
        assertEquals(listOf("README"), S.filesUnder(folder).map { it.name })
    }
}
