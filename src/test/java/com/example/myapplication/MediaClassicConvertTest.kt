/*
 * Runs the classic layout's single-file music and video converters and its mixed batch screen on
 * media files made by MediaTestSupport. Each run goes as far as the save activity the converter
 * starts. The single-file tests share convertAndSave: open the screen with one Uri, wait for the
 * detected source format, pick the target from a list dialog, start, check the started intent,
 * then save all and compare the file written under the app's external files folder. Outputs are
 * checked by the start or end of probe's text, written as container|codecs, such as flac|flac or
 * matroska,webm|mpeg4.
 */
package com.example.myapplication

import android.content.Intent
import android.provider.MediaStore
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.MediaTestSupport.app
import com.example.myapplication.MediaTestSupport.clip
import com.example.myapplication.MediaTestSupport.freshMediaStore
import com.example.myapplication.MediaTestSupport.latestDialog
import com.example.myapplication.MediaTestSupport.mediaUri
import com.example.myapplication.MediaTestSupport.pickItem
import com.example.myapplication.MediaTestSupport.probe
import com.example.myapplication.MediaTestSupport.tone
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

/** The classic layout's music and video conversions with their save screens, and the mixed audio + video batch. */
@RunWith(RobolectricTestRunner::class)
class MediaClassicConvertTest {
    /**
     * Per-test folder that the media store is rebuilt over, so files from other tests are not
     * listed.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var folder: File

    @Before
    fun setUp() {
        folder = freshMediaStore(tmp.root)
        ClassicTimeManager.addTimeFromAd(app, 1) // the classic picker that opens these screens asks for minutes
    }

    /**
     * Opens a classic screen on one file, picks the target on its single-format row, starts, and saves all with the
     * save screen it opens into its default folder; returns the saved file.
     */
    private fun convertAndSave(screen: Class<out android.app.Activity>, extra: String, uri: String, source: String,
                               target: String, save: Class<out android.app.Activity>, folderName: String): File {
        // The Uri goes in as a one-element array under the screen's own extra name, music_uris or
        // video_uris.
        val a = Robolectric.buildActivity(screen, Intent(app, screen).putExtra(extra, arrayOf(uri))).setup().get()
        // Format detection is asynchronous; the target row is tapped only after the source label
        // shows the expected format.
        waitFor("format detection") { a.findViewById<TextView>(R.id.tv_source_format).text.toString() == source }
        a.findViewById<TextView>(R.id.tv_target_format).performClick()
        // Picks the target by its visible text in the list dialog the tap opened.
        pickItem(target)
        a.findViewById<Button>(R.id.btn_start_convert).performClick()
        val next = waitForStart(a, save)
        assertEquals(1, next.getIntExtra("count", 0))
        // The converted name ends with the picked label as given, FLAC or MKV, case included.
        assertTrue(next.getStringExtra("converted_name_0")!!.endsWith(".$target"))

        val s = Robolectric.buildActivity(save, next).setup().get()
        s.findViewById<Button>(R.id.btn_save_all).performClick()
        // Saving runs in the background and the screen finishes when it is done.
        waitFor("save") { s.isFinishing }
        // Default destination under the app's external files directory, with one subfolder per
        // converter.
        val dir = File(app.getExternalFilesDir(null), "极速压图/经典级布局/更多格式转换/$folderName")
        val saved = dir.walk().filter { it.isFile }.toList()
        // Exactly one file is saved, under the name the converter reported and with the converted
        // file's length.
        assertEquals(listOf(next.getStringExtra("converted_name_0")), saved.map { it.name })
        assertEquals(File(next.getStringExtra("converted_path_0")!!).length(), saved[0].length())
        return saved[0]
    }

    @Test
    fun classicMusicConvertsAndSaves() {
        tone(folder, "tone.mp3")
        val uri = mediaUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "tone.mp3").toString()
        val saved = convertAndSave(ClassicMusicFormatConvertActivity::class.java, "music_uris", uri, "MP3", "FLAC",
            ClassicMusicFormatConvertSaveActivity::class.java, "音乐格式转换")
        assertTrue(probe(saved).startsWith("flac|flac"))
    }

    @Test
    fun classicVideoConvertsAndSaves() {
        clip(folder, "clip.mp4")
        val uri = mediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4").toString()
        val saved = convertAndSave(ClassicVideoFormatConvertActivity::class.java, "video_uris", uri, "MP4", "MKV",
            ClassicVideoFormatConvertSaveActivity::class.java, "视频格式转换")
        // The probe text is the assertion message, so a failure shows what was produced.
        assertTrue(probe(saved), probe(saved).startsWith("matroska,webm|mpeg4"))
    }

    @Test
    fun mixedBatchConvertsOneAudioAndOneVideo() {
        tone(folder, "tone.mp3")
        clip(folder, "clip.mp4")
        // The four lists are read by index: entry i of each describes the same file.
        val intent = Intent(app, ClassicMixedFormatConvertActivity::class.java)
            .putStringArrayListExtra("selected_uris", arrayListOf(
                mediaUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "tone.mp3").toString(),
                mediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4").toString()))
            .putStringArrayListExtra("selected_types", arrayListOf("music", "video"))
            .putStringArrayListExtra("selected_formats", arrayListOf("MP3", "MP4"))
            .putStringArrayListExtra("selected_display_names", arrayListOf("tone.mp3", "clip.mp4"))
        val a = Robolectric.buildActivity(ClassicMixedFormatConvertActivity::class.java, intent).setup().get()
        a.findViewById<Button>(R.id.btn_start_convert).performClick()
        // Starting before any target is set only toasts and opens nothing.
        assertEquals("请先设置转换格式", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        a.findViewById<TextView>(R.id.tv_more_formats).performClick()
        val settings = latestDialog()
        val rv = settings.findViewById<RecyclerView>(R.id.rv_format_settings)
        // The RecyclerView binds its rows after the dialog shows, so the loop waits until both
        // source rows exist.
        waitFor("format rows") { rv.childCount == 2 }
        for ((source, target) in listOf("MP3" to "WAV", "MP4" to "WEBM")) {
            // Rows are found by their source label, not by position.
            val row = (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tv_source_format).text == source }
            row.findViewById<TextView>(R.id.tv_target_format).performClick()
            pickItem(target)
        }
        // Confirm keeps the chosen targets; only then does the second start convert.
        settings.findViewById<Button>(R.id.btn_confirm).performClick()
        a.findViewById<Button>(R.id.btn_start_convert).performClick()

        val next = waitForStart(a, ClassicMixedFormatConvertSaveActivity::class.java)
        @Suppress("UNCHECKED_CAST")
        val files = next.getSerializableExtra("converted_files") as List<ClassicMixedFormatConvertActivity.ConvertedFile>
        assertEquals(listOf("tone.wav", "clip.webm"), files.map { it.displayName })
        assertTrue(probe(File(files[0].convertedPath)).startsWith("wav|pcm_s16le"))
        // The WebM output is checked by its codecs only: VP9 video and Opus audio.
        assertTrue(probe(File(files[1].convertedPath)).endsWith("|vp9,opus"))
    }
}
