/*
 * Robolectric tests cover the info screen's cache clearing, the tutorial list with its search and
 * detail screens, and the feedback, privacy, agreement and open-source text screens. Views are
 * found by their shown text through the shared helpers, and all collects every view of a class for
 * counts and lookups. The cache test seeds files and preference sets, clears the cache and polls
 * for the toast. It then checks which files and preferences are gone.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.example.myapplication.ShellTestSupport.app
import com.example.myapplication.ShellTestSupport.click
import com.example.myapplication.ShellTestSupport.content
import com.example.myapplication.ShellTestSupport.idle
import com.example.myapplication.ShellTestSupport.open
import com.example.myapplication.ShellTestSupport.started
import com.example.myapplication.ShellTestSupport.texts
import com.example.myapplication.ShellTestSupport.view
import com.example.myapplication.ShellTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The info, tutorial and text screens. */
@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {

    /**
     * Pre-order walk: the root comes first if it matches, then each child's subtree in order; it
     * is used to count ImageViews and to find the one EditText.
     */
    private fun <T : View> all(root: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(root)) listOf(cls.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), cls) } } ?: emptyList())

    @Test
    fun infoClearsTheCacheAndKeepsTheSettings() {
        // Each seeded file gets 2048 zero bytes, and its parent folders are made first so that
        // nested paths such as thumbnails/a.jpg can be written.
        fun file(dir: File, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        // These must be removed: a cached thumbnail, a converted_ output, a .tmp file and a temp_
        // database.
        val gone = listOf(file(app.cacheDir, "thumbnails/a.jpg"), file(app.filesDir, "converted_1.png"),
            file(app.filesDir, "b.tmp"), file(File(app.dataDir, "databases"), "temp_x.db"))
        // A live database keeps its write-ahead log and journal.
        val kept = listOf(file(app.filesDir, "photo.jpg"), file(File(app.dataDir, "databases"), "app.db"),
            file(File(app.dataDir, "databases"), "app.db-wal"), file(File(app.dataDir, "databases"), "app.db-journal"))
        // Each preference set is stored as <name>.xml in this folder, which is what the checks
        // below look for.
        val prefsDir = File(app.dataDir, "shared_prefs")
        val deletedPrefs = listOf("scratch_prefs")
        val keptPrefs = listOf("theme_prefs", "quick_action_prefs", "reward_ad_prefs", "compression_history",
            "classic_compression_history", "privacy_consent_prefs", "layout_prefs", "language_prefs", "classic_time_prefs")
        (deletedPrefs + keptPrefs).forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().putInt("x", 1).commit() }

        val info = open(InfoActivity::class.java)
        click(content(info), app.getString(R.string.clear_cache))
        // The clear finishes only later, so waitUntil idles and polls up to 600 times, 50 ms
        // apart, until the toast text matches.
        waitUntil("the cache cleared toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cache_cleared) }

        gone.forEach { assertFalse("$it", it.exists()) }
        kept.forEach { assertTrue("$it", it.exists()) }
        deletedPrefs.forEach { assertFalse(it, File(prefsDir, "$it.xml").exists()) }
        keptPrefs.forEach { assertTrue(it, File(prefsDir, "$it.xml").exists()) }
        // The screen's size label must read 0.00KB after clearing.
        assertTrue(texts(content(info)).contains("0.00KB"))
    }

    @Test
    fun tutorialRowsAndSearchOpenTheirDetail() {
        val list = open(HistoryActivity::class.java)
        click(content(list), app.getString(R.string.tutorial_switch_layout))
        // started returns the intent the list asked for, and it is opened by hand because
        // Robolectric does not launch it.
        val detail = open(TutorialDetailActivity::class.java, started(list))
        assertTrue(texts(content(detail)).contains(app.getString(R.string.tutorial_switch_layout)))
        // The switch-layout detail is expected to show eight images.
        assertEquals(8, all(content(detail), ImageView::class.java).size)

        val edit = all(content(list), EditText::class.java).single()
        // The search icon is the sibling right after the EditText in the same parent.
        val icon = (edit.parent as ViewGroup).getChildAt((edit.parent as ViewGroup).indexOfChild(edit) + 1)
        icon.performClick()
        assertEquals(View.VISIBLE, edit.visibility)
        edit.setText("12345678901")
        // Eleven digits typed, ten kept: the search field holds at most ten characters.
        assertEquals("1234567890", edit.text.toString())
        edit.setText(app.getString(R.string.tutorial_compress_single))
        // A search result row joins the topic and sub-topic titles with " — ".
        click(content(list), "${app.getString(R.string.tutorial_compress)} — ${app.getString(R.string.tutorial_compress_single)}")
        val intent: Intent = started(list)
        assertEquals("compress", intent.getStringExtra("key"))
        // The intent names the topic under key and the matched sub-topic under highlightKey.
        assertEquals("compress_single", intent.getStringExtra("highlightKey"))

        val compress = open(TutorialDetailActivity::class.java, intent)
        val single = view(content(compress), app.getString(R.string.tutorial_compress_single)).parent as View
        val multi = view(content(compress), app.getString(R.string.tutorial_compress_multi)).parent as View
        // The compress detail is expected to hold eleven images in total.
        assertEquals(5 + 6, all(content(compress), ImageView::class.java).size)
        // Only the searched sub-topic flashes.
        idle(250)
        assertTrue(single.background is ColorDrawable)
        assertEquals(null, multi.background)
    }

    @Test
    fun feedbackPrivacyUserAgreementAndOpenSourceShowTheirTexts() {
        val mail = view(content(open(FeedbackActivity::class.java)), app.getString(R.string.feedback_content)).text as Spanned
        // The feedback text must carry exactly one clickable link.
        assertEquals(1, mail.getSpans(0, mail.length, ClickableSpan::class.java).size)

        val policy = texts(content(open(PrivacyPolicyActivity::class.java)))
        assertTrue(policy.contains(app.getString(R.string.privacy_policy_title)))
        // In the default test locale the policy is expected in English.
        assertTrue(policy.any { it.contains("I. Introduction") })

        val agreement = texts(content(open(UserAgreementActivity::class.java)))
        assertTrue(agreement.containsAll(listOf(app.getString(R.string.user_agreement_title), app.getString(R.string.user_agreement_content))))

        val openSource = texts(content(open(OpenSourceStatementActivity::class.java)))
        assertTrue(openSource.containsAll(listOf(app.getString(R.string.open_source_title), app.getString(R.string.open_source_intro),
            app.getString(R.string.open_source_legal_notice_1), app.getString(R.string.open_source_statement_hint))))
        // The open-source screen shows this entry as its label, a colon and a space, then the
        // value.
        assertTrue(openSource.contains("${app.getString(R.string.open_source_core_function)}: ${app.getString(R.string.ffmpeg_core_function)}"))
    }
}
