/*
 * Converts a real MP4 made with ffmpeg to MKV and to WEBM through the video converter screen and
 * checks the codecs of each output with ffprobe. It then saves each output from the result screen
 * into the store's Movies folder and checks the chance balance left afterwards. A second test
 * feeds in a file that cannot be decoded and checks the refund, the message and that no result
 * screen opens. convert is the shared driver: it builds the converter on the file's media-store
 * Uri, taps the target button by its tag, taps convert and confirms. Each caller then waits for
 * the result screen or for the refund.
 */
package com.example.myapplication

import android.content.Intent
import android.provider.MediaStore
import android.widget.Button
import com.example.myapplication.MediaTestSupport.app
import com.example.myapplication.MediaTestSupport.byText
import com.example.myapplication.MediaTestSupport.clip
import com.example.myapplication.MediaTestSupport.confirm
import com.example.myapplication.MediaTestSupport.freshMediaStore
import com.example.myapplication.MediaTestSupport.mediaUri
import com.example.myapplication.MediaTestSupport.probe
import com.example.myapplication.MediaTestSupport.views
import com.example.myapplication.MediaTestSupport.waitFor
import com.example.myapplication.MediaTestSupport.waitForStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** VideoFormatConverterActivity to MKV and WEBM, saved from VideoFormatConverterResultActivity; a failed run's refund. */
@RunWith(RobolectricTestRunner::class)
class MediaVideoConvertTest {
    /**
     * The collection used to look up the input's media-store Uri by display name.
     */
    private val video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var folder: File

    @Before
    fun setUp() {
        folder = freshMediaStore(tmp.root)
    }

    /** Opens the converter on that video, taps the target button and convert, and confirms. */
    private fun convert(name: String, ext: String): VideoFormatConverterActivity {
        // The converter takes its input from the "video_uri" extra, the same extra the hub passes
        // in the picker test.
        val intent = Intent(app, VideoFormatConverterActivity::class.java).putExtra("video_uri", mediaUri(video, name).toString())
        val a = Robolectric.buildActivity(VideoFormatConverterActivity::class.java, intent).setup().get()
        val root = a.window.decorView
        // Format buttons are found by their tag, which holds the target extension; first throws if
        // no button carries it.
        views(root, Button::class.java).first { it.tag == ext }.performClick()
        byText(root, app.getString(R.string.convert_now)).performClick()
        // Converting asks for confirmation first; confirm clicks the dialog's positive button and
        // idles the main looper.
        confirm()
        return a
    }

    @Test
    fun mp4ToMkvAndWebmSavedToMovies() {
        // One ad grant funds both conversions below.
        ChanceManager.addChanceFromAd(app)
        clip(folder, "clip.mp4")
        // Each target is paired with the codec list ffprobe should report after the container
        // name.
        for ((ext, codecs) in listOf("mkv" to "mpeg4,aac", "webm" to "vp9,opus")) {
            // waitFor idles the looper and sleeps between checks, for up to 60 s, which gives the
            // conversion time to finish.
            val result = waitForStart(convert("clip.mp4", ext), VideoFormatConverterResultActivity::class.java)
            val out = File(result.getStringExtra("converted_file_path")!!)
            assertEquals("clip.mp4", result.getStringExtra("original_file_name"))
            // probe returns "<format>|<codecs>"; passing it as the message shows the real result
            // on failure.
            assertTrue(probe(out), probe(out).endsWith("|$codecs"))

            // The result screen is built from the exact intent the converter started, so it sees
            // the same extras.
            val r = Robolectric.buildActivity(VideoFormatConverterResultActivity::class.java, result).setup().get()
            // Clearing old toasts first means the wait below ends only on the toast shown by this
            // save.
            ShadowToast.reset()
            byText(r.window.decorView, app.getString(R.string.save)).performClick()
            // The copy runs off the main thread; its toast tells that it is done.
            waitFor("save") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast())
            val saved = File(folder, "Movies/极速压图/${out.name}")
            // Equal lengths show the whole file was copied, and the probe shows the copy still
            // decodes.
            assertEquals(out.length(), saved.length())
            assertTrue(probe(saved).endsWith("|$codecs"))
        }
        // Worked number: one ad gives 20 chances and two conversions leave 16, so each conversion
        // cost 2.
        assertEquals(16, ChanceManager.getChanceCount(app))
    }

    @Test
    fun failedConversionRefundsAndNamesTheCause() {
        ChanceManager.addChanceFromAd(app)
        // The file is listed in the store under a video name but holds plain text, so conversion
        // must fail.
        File(folder, "Movies/broken.mp4").apply { parentFile.mkdirs(); writeText("not a video") }
        val a = convert("broken.mp4", "mkv")
        // A refund is logged under the operation type with "_failed" appended, so the test waits
        // for that entry to appear.
        waitFor("refund") { ChanceManager.getHistory(app).any { it.type == "video_format_convert_failed" } }
        // The balance is back at 20, so the whole charge was returned.
        assertEquals(20, ChanceManager.getChanceCount(app))
        assertEquals(app.getString(R.string.input_file_invalid), ShadowToast.getTextOfLatestToast())
        // A failed run must not open the result screen.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
