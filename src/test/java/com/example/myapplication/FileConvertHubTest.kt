/*
 * Tests for MoreFormatConverterActivity, the simple layout's hub, which routes a picked file to a
 * converter by its kind. setUp installs a MediaStore and builds a fresh hub for each test.
 * pickOther takes the other choice through the system chooser, and assertRoute checks the target
 * screen and the URI extra. An unsupported type starts nothing and shows a dialog. The file choice
 * instead opens a bottom sheet listing documents only. The last test checks that each picker sheet
 * is gone after the hub is recreated.
 */
package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.FileConvertTestSupport as S
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MoreFormatConverterActivity, the simple layout's hub, sends each picked file to its converter. */
@RunWith(RobolectricTestRunner::class)
class FileConvertHubTest {
    /**
     * Rebuilt in setUp, so no sheet or started intent carries over between tests.
     */
    private lateinit var hub: MoreFormatConverterActivity

    @Before
    fun setUp() {
        S.installMediaStore()
        hub = Robolectric.buildActivity(MoreFormatConverterActivity::class.java).setup().get()
    }

    /** Picks a file through the "other" choice (the system chooser) and returns what the hub starts. */
    private fun pickOther(uri: Uri): Intent? {
        hub.findViewById<View>(R.id.tv_option_other).performClick()
        hub.findViewById<View>(R.id.btn_select_image).performClick()
        // The hub's request for the other choice is a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, S.answerRequest(hub, Intent().setData(uri)).action)
        return shadowOf(hub).nextStartedActivity
    }

    /**
     * Checks both the target screen and that the URI is passed as a string under the given key.
     */
    private fun assertRoute(started: Intent?, target: Class<*>, key: String, uri: Uri) {
        assertEquals(target.name, started?.component?.className)
        assertEquals(uri.toString(), started?.getStringExtra(key))
    }

    @Test
    fun otherChoiceRoutesImageAudioVideoAndRefusesUnsupported() {
        val image = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "pic.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        // Ten zero bytes are enough for audio and video, since only the route is checked, not the
        // content.
        val audio = S.putMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "song.mp3", "audio/mpeg", ByteArray(10))
        val video = S.putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "clip.mp4", "video/mp4", ByteArray(10))
        val unknown = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "data.xyz", "application/octet-stream", ByteArray(10))

        assertRoute(pickOther(image), FileFormatConverterActivity::class.java, "file_uri", image)
        assertRoute(pickOther(audio), MusicFormatConverterActivity::class.java, "music_uri", audio)
        assertRoute(pickOther(video), VideoFormatConverterActivity::class.java, "video_uri", video)
        // An unknown type starts nothing; the hub shows the unsupported-format dialog instead.
        assertNull(pickOther(unknown))
        assertTrue(S.texts(S.latestDialog().window!!.decorView).contains(hub.getString(R.string.unsupported_format_title)))
    }

    @Test
    fun fileChoiceListsDocumentsInTheSheetAndOpensTheConverter() {
        S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "pic.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "report.pdf", "application/pdf", ByteArray(10))
        hub.findViewById<View>(R.id.tv_option_file).performClick()
        hub.findViewById<View>(R.id.btn_select_image).performClick()
        // Runs pending work so the sheet fragment is attached before it is looked up.
        S.idle()
        val sheet = hub.supportFragmentManager.findFragmentByTag("FilePickerBottomSheet") as FilePickerBottomSheet

        lateinit var grid: RecyclerView
        // grid is reassigned on every try, because the sheet's view and adapter may not exist yet
        // on early attempts.
        S.waitFor {
            grid = sheet.requireView().findViewById(R.id.rv_images)
            (grid.adapter?.itemCount ?: 0) > 1 && grid.findViewHolderForAdapterPosition(1) != null
        }
        // the add cell, then the PDF once (found in the files and the downloads collections); no image
        assertEquals(2, grid.adapter!!.itemCount)
        // Position 0 is the add cell, so the PDF sits at position 1.
        val cell = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(S.texts(cell).contains("PDF"))
        cell.performClick()

        val started = shadowOf(hub).nextStartedActivity
        assertEquals(FileFormatConverterActivity::class.java.name, started?.component?.className)
        // The converter receives a MediaStore content URI for the PDF.
        assertTrue(started!!.getStringExtra("file_uri")!!.startsWith("content://media/external/"))
    }

    @Test
    fun anOpenPickerSheetClosesWhenTheHubIsRecreated() {
        // Grants audio and video read permission, so the music and video options open their
        // sheets.
        shadowOf(S.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        // Each option is paired with the fragment tag its sheet is shown under.
        mapOf(R.id.tv_option_music to "MusicPickerBottomSheet", R.id.tv_option_video to "VideoPickerBottomSheet",
            R.id.tv_option_file to "FilePickerBottomSheet").forEach { (option, tag) ->
            val controller = Robolectric.buildActivity(MoreFormatConverterActivity::class.java).setup()
            controller.get().findViewById<View>(option).performClick()
            controller.get().findViewById<View>(R.id.btn_select_image).performClick()
            S.idle()
            assertNotNull(tag, controller.get().supportFragmentManager.findFragmentByTag(tag))
            // recreate destroys the activity and builds a new one; the sheet must not be restored
            // into it.
            controller.recreate()
            S.idle()
            assertNull(tag, controller.get().supportFragmentManager.findFragmentByTag(tag))
        }
    }
}
