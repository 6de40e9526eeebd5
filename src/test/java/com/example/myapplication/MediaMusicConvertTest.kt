/*
 * Exercises MusicFormatConverterActivity on tone files from MediaTestSupport. open builds the
 * screen on one or more Uris, chooseAndConvert taps a format button and then the convert button,
 * and confirm() must follow before the conversion runs and AudioProcessResultActivity opens. Each
 * converted file costs 2 chances from the 20 one ad gives: one file leaves 18, a batch of two
 * leaves 16, and a failed conversion returns them. The result screen's save copies the file into
 * the media store's Music folder.
 */
package com.example.myapplication

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.example.myapplication.MediaTestSupport.app
import com.example.myapplication.MediaTestSupport.byText
import com.example.myapplication.MediaTestSupport.confirm
import com.example.myapplication.MediaTestSupport.freshMediaStore
import com.example.myapplication.MediaTestSupport.latestDialog
import com.example.myapplication.MediaTestSupport.mediaUri
import com.example.myapplication.MediaTestSupport.probe
import com.example.myapplication.MediaTestSupport.tone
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

/** MusicFormatConverterActivity: MP3 to WAV and FLAC, single and batch, its refusals and refund; AudioProcessResultActivity's save. */
@RunWith(RobolectricTestRunner::class)
class MediaMusicConvertTest {
    private val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var folder: File

    @Before
    fun setUp() {
        folder = freshMediaStore(tmp.root)
    }

    private fun open(vararg names: String): MusicFormatConverterActivity {
        // Each name becomes a tone file in the media store folder and yields its content Uri as a
        // string.
        val uris = names.map { tone(folder, it); mediaUri(audio, it).toString() }
        val intent = Intent(app, MusicFormatConverterActivity::class.java)
        // One file goes under music_uri as a string; several go under music_uris as an array.
        if (uris.size == 1) intent.putExtra("music_uri", uris[0]) else intent.putExtra("music_uris", uris.toTypedArray())
        return Robolectric.buildActivity(MusicFormatConverterActivity::class.java, intent).setup().get()
    }

    /** Taps the target button with that label, then the convert button. */
    private fun chooseAndConvert(a: MusicFormatConverterActivity, label: String) {
        // Format buttons are tagged label|..., so only the part before the first | is compared,
        // e.g. WAV or WMA Lossless.
        views(a.findViewById<LinearLayout>(R.id.ll_format_options), Button::class.java)
            .first { (it.tag as String).substringBefore('|') == label }.performClick()
        a.btnConvert.performClick()
    }

    @Test
    fun singleMp3ToWavOpensResultThatSavesToMusic() {
        ChanceManager.addChanceFromAd(app)
        val a = open("tone.mp3")
        chooseAndConvert(a, "WAV")
        confirm()
        val result = waitForStart(a, AudioProcessResultActivity::class.java)
        val out = File(result.getStringExtra("converted_file_path")!!)
        // The probe text is the assertion message, so a failure shows what was produced.
        assertTrue(probe(out), probe(out).startsWith("wav|pcm_s16le"))
        assertEquals("tone.wav", result.getStringExtra("converted_file_name"))
        assertEquals(18, ChanceManager.getChanceCount(app))

        val r = Robolectric.buildActivity(AudioProcessResultActivity::class.java, result).setup().get()
        r.findViewById<Button>(R.id.btn_save).performClick()
        val saved = File(folder, "Music/极速压图/tone.wav")
        // The saved copy has the converted file's length.
        assertEquals(out.length(), saved.length())
        assertEquals(app.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun batchOfTwoConvertsEachToItsOwnFormat() {
        ChanceManager.addChanceFromAd(app)
        val a = open("a.mp3", "b.mp3")
        chooseAndConvert(a, "FLAC") // first file: "next step"
        // After the first file's choice the button switches to convert_now, so the next choice is
        // for the last file and starts the batch.
        assertEquals(app.getString(R.string.convert_now), a.btnConvert.text.toString())
        chooseAndConvert(a, "WAV")
        confirm()
        val result = waitForStart(a, AudioProcessResultActivity::class.java)
        // One map per file, in input order, with name and path keys.
        val files = (result.getSerializableExtra("converted_files") as Array<*>).map { it as Map<*, *> }
        assertEquals(listOf("a.flac", "b.wav"), files.map { it["name"] })
        assertTrue(probe(File(files[0]["path"] as String)).startsWith("flac|flac"))
        assertTrue(probe(File(files[1]["path"] as String)).startsWith("wav|pcm_s16le"))
        assertEquals(2, result.getIntExtra("converted_count", 0))
        // Worked: 20 - 2 x 2 = 16, two chances per converted file.
        assertEquals(16, ChanceManager.getChanceCount(app))
    }

    @Test
    fun refusesWithoutFormatWithSameFormatAndWithoutChances() {
        val a = open("tone.mp3")
        a.btnConvert.performClick()
        assertEquals(app.getString(R.string.please_select_format), ShadowToast.getTextOfLatestToast())
        // The screen offers no MP3 button for an MP3; the activity's own field holds the choice.
        a.selectedFormat = "mp3"
        a.btnConvert.performClick()
        assertEquals(app.getString(R.string.same_format_no_convert), ShadowToast.getTextOfLatestToast())

        // No ad was added in this test, so with a balance of 0 the confirm leads to the no-chance
        // dialog instead of a conversion.
        chooseAndConvert(a, "WAV")
        confirm()
        val dialog = latestDialog()
        byText(dialog.window!!.decorView, app.getString(R.string.no_chance_dialog_title))
        assertEquals(0, ChanceManager.getChanceCount(app))
        // The convert button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, a.btnConvert.visibility)
        // Accepting the no-chance dialog opens ChanceAcquisitionActivity.
        confirm()
        assertEquals(ChanceAcquisitionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedConversionRefundsItsChances() {
        ChanceManager.addChanceFromAd(app)
        val a = open("tone.mp3")
        chooseAndConvert(a, "WMA Lossless") // Debian's ffmpeg has no WMA Lossless encoder
        confirm()
        // The refund shows as a history entry of type music_format_convert_failed, which is
        // awaited before the balance is read.
        waitFor("refund") { ChanceManager.getHistory(app).any { it.type == "music_format_convert_failed" } }
        assertEquals(20, ChanceManager.getChanceCount(app))
        assertEquals(app.getString(R.string.conversion_failed), ShadowToast.getTextOfLatestToast())
        // A failed conversion opens no result screen.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
