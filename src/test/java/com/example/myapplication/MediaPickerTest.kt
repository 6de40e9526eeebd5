/*
 * Runs the hub screen against a fresh media-store folder, writes real audio and video files with
 * ffmpeg, and checks two things: that the matching picker sheet lists them, and that a tap starts
 * the right converter with the file's media-store Uri. setUp redirects the store and grants the
 * read permissions before any screen is built. pickFirst drives the whole path: it clicks the
 * option and then the select button, waits for the sheet by tag, waits for its list to bind, taps
 * position 1 and reads the started intent's extra.
 */
package com.example.myapplication

import android.Manifest
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.MediaTestSupport.app
import com.example.myapplication.MediaTestSupport.clip
import com.example.myapplication.MediaTestSupport.freshMediaStore
import com.example.myapplication.MediaTestSupport.mediaUri
import com.example.myapplication.MediaTestSupport.tone
import com.example.myapplication.MediaTestSupport.waitFor
import com.example.myapplication.MediaTestSupport.waitForStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The hub's music and video pickers list what lies in the media store and hand a tapped item to its converter. */
@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
    /**
     * Each test gets its own empty directory, so files written in one test never appear in another
     * test's listing.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var folder: File

    @Before
    fun setUp() {
        // The store is set up here before any activity exists, so the pickers' queries see only
        // this test's files.
        folder = freshMediaStore(tmp.root)
        // Both media read permissions are granted on the shadow application up front, so
        // permission checks pass for either picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** In the hub, picks the category, opens its picker, sees [files] listed, taps the first; returns the started intent's Uri. */
    private fun pickFirst(option: Int, tag: String, converter: Class<*>, extra: String, files: Int = 1): String? {
        val hub = Robolectric.buildActivity(MoreFormatConverterActivity::class.java).setup().get()
        hub.findViewById<View>(option).performClick()
        hub.findViewById<View>(R.id.btn_select_image).performClick()
        // The sheet appears only after the looper runs, so the test polls for the fragment under
        // that tag instead of looking it up at once.
        waitFor("picker") { hub.supportFragmentManager.findFragmentByTag(tag) != null }
        val sheet = hub.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        val rv = sheet.requireView().findViewById<RecyclerView>(R.id.rv_images)
        // Position 0 is the add tile, so a holder at position 1 means at least one file has been
        // listed and bound.
        waitFor("listed item") { rv.findViewHolderForAdapterPosition(1) != null }
        // For example, the video test writes two clips, so files = 2 and itemCount must be 3.
        assertEquals(files + 1, rv.adapter!!.itemCount) // the add tile and the files
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_image).performClick()
        // waitForStart fails unless the next started activity is exactly the converter class; the
        // Uri string is then read from the named extra.
        return waitForStart(hub, converter).getStringExtra(extra)
    }

    @Test
    fun musicPickerListsMusicFolderFile() {
        // tone writes the file under the store folder's Music directory.
        tone(folder, "song.mp3")
        // The expected Uri comes from querying the store by display name, so the test does not
        // depend on the id the store assigns.
        assertEquals(mediaUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3").toString(),
            pickFirst(R.id.tv_option_music, "MusicPickerBottomSheet", MusicFormatConverterActivity::class.java, "music_uri"))
    }

    @Test
    fun videoPickerListsMoviesFolderFilesMkvIncluded() {
        val names = listOf("clip.mp4", "clip.mkv")
        names.forEach { clip(folder, it) }
        val picked = pickFirst(R.id.tv_option_video, "VideoPickerBottomSheet", VideoFormatConverterActivity::class.java, "video_uri", files = 2)
        // The test does not fix which clip is listed first, so the Uri of either clip is accepted.
        assertTrue(picked in names.map { mediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it).toString() })
    }
}
