/*
 * Robolectric tests cover the start path through SplashActivity and the privacy consent dialog,
 * the layout choice that decides the next start, the dark and light themes, and the language
 * setting. launch builds the splash screen and answers the consent dialog only when no agreement
 * is stored. It then waits two seconds for the splash's own navigation and returns the class that
 * was started. AppCompat's night mode and locales are process-wide, so they are reset around every
 * test.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.example.myapplication.ShellTestSupport.app
import com.example.myapplication.ShellTestSupport.click
import com.example.myapplication.ShellTestSupport.content
import com.example.myapplication.ShellTestSupport.idle
import com.example.myapplication.ShellTestSupport.latestDialog
import com.example.myapplication.ShellTestSupport.open
import com.example.myapplication.ShellTestSupport.press
import com.example.myapplication.ShellTestSupport.started
import com.example.myapplication.ShellTestSupport.startedClass
import com.example.myapplication.ShellTestSupport.texts
import com.example.myapplication.ShellTestSupport.textViews
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start path and the appearance and language settings. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest {

    /**
     * Running both before and after each test keeps a theme or locale that one test set from
     * leaking into the next.
     */
    @Before
    @After
    fun resetProcessWideSettings() {
        // This clears AppCompat's list of earlier activities, so a night-mode change later in this
        // test does not recreate them.
        ShellTestSupport.forgetEarlierActivities()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * A getter, so each read sees what the app stored most recently.
     */
    private val consent get() = app.getSharedPreferences("privacy_consent_prefs", Context.MODE_PRIVATE)

    /** Starts the app from its launcher; on a first run answers the consent dialog with [agree]. */
    private fun launch(agree: Boolean = true): Pair<SplashActivity, String?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Half a second lets the consent dialog show before it is looked up.
        idle(500)
        // Once agreement is stored, later launches in the same test get no dialog and skip this
        // step.
        if (!consent.getBoolean("has_agreed_privacy", false)) {
            val dialog = latestDialog() as PrivacyAgreementDialog
            assertTrue(dialog.isShowing)
            click(dialog.window!!.decorView, app.getString(if (agree) R.string.agree_and_continue else R.string.disagree))
        }
        // Two seconds covers the splash screen's delayed move to the next screen.
        idle(2000)
        // The second value is null when the splash started nothing, as after a refusal.
        return splash to startedClass(splash)
    }

    @Test
    fun firstRunAgreeOpensTheClassicHomeAndTheLinksOpenTheTexts() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(500)
        val dialog = latestDialog() as PrivacyAgreementDialog
        // Exactly one TextView in the dialog has styled text; it holds the links.
        val links = textViews(dialog.window!!.decorView).single { it.text is Spanned }
        (links.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java) }.forEach { it.onClick(links) }
        // Each startedClass call takes one intent, and comparing sets lets the two links start in
        // either order.
        assertEquals(setOf(PrivacyPolicyActivity::class.java.name, UserAgreementActivity::class.java.name), setOf(startedClass(splash), startedClass(splash)))

        click(dialog.window!!.decorView, app.getString(R.string.agree_and_continue))
        idle(2000)
        // Agreeing on a first run must open the classic home and close the splash.
        assertEquals(ClassicMainActivity::class.java.name, startedClass(splash))
        assertTrue(splash.isFinishing)
        assertTrue(consent.getBoolean("has_agreed_privacy", false))
    }

    @Test
    fun firstRunDisagreeFinishesAndAsksAgainNextTime() {
        val (splash, next) = launch(agree = false)
        // Refusing starts nothing, stores nothing and closes the splash.
        assertNull(next)
        assertTrue(splash.isFinishing)
        assertFalse(consent.getBoolean("has_agreed_privacy", false))
        // Nothing was stored, so the next start asks again and can go on.
        assertEquals(ClassicMainActivity::class.java.name, launch(agree = true).second)
    }

    @Test
    fun layoutSwitchToSimpleAndBackDecidesTheNextStart() {
        // A fresh start opens the classic home.
        assertEquals(ClassicMainActivity::class.java.name, launch().second)

        val toSimple = open(AppearanceSettingsActivity::class.java)
        click(content(toSimple), app.getString(R.string.layout_simple))
        // The positive button confirms the layout change.
        press()
        val home = started(toSimple)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The simple home must start with FLAG_ACTIVITY_CLEAR_TASK set, so the old task is
        // cleared.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The next launch goes to the simple home, so the choice was stored.
        assertEquals(MainActivity::class.java.name, launch().second)

        val toClassic = open(AppearanceSettingsActivity::class.java)
        // The current layout is marked by " ✓" after its label.
        assertTrue(texts(content(toClassic)).contains("${app.getString(R.string.layout_simple)} ✓"))
        click(content(toClassic), app.getString(R.string.layout_classic))
        // Cancelling must leave the simple layout stored.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(LayoutModeManager.isSimpleLayout(app))
        click(content(toClassic), app.getString(R.string.layout_classic))
        press()
        assertEquals(ClassicMainActivity::class.java.name, started(toClassic).component!!.className)
        assertEquals(ClassicMainActivity::class.java.name, launch().second)
    }

    private fun themeSwitch(activity: AppearanceSettingsActivity): Switch {
        // This returns the first Switch in depth-first order; the screen is expected to have one.
        fun find(v: View): Switch? = v as? Switch ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(content(activity))!!
    }

    private fun settingsBackground(): Int {
        // The first child of the content view is the screen's root, and its background is a plain
        // colour.
        val root = (content(open(SettingsActivity::class.java)) as ViewGroup).getChildAt(0)
        return (root.background as ColorDrawable).color
    }

    @Test
    fun darkAndLightThemeFromTheAppearanceScreen() {
        val screen = open(AppearanceSettingsActivity::class.java)
        // After the reset the theme switch starts off.
        assertFalse(themeSwitch(screen).isChecked)
        themeSwitch(screen).performClick()
        press()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default -100 makes a missing key fail instead of matching.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES,
            app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).getInt("night_mode", -100))
        // In dark mode the settings screen is expected to have a #181818 background.
        assertEquals(Color.parseColor("#181818"), settingsBackground())

        // Cancelling puts the switch back and keeps the theme.
        val dark = open(AppearanceSettingsActivity::class.java)
        assertTrue(themeSwitch(dark).isChecked)
        themeSwitch(dark).performClick()
        // Cancelling the dialog must turn the switch back on and keep dark mode.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(themeSwitch(dark).isChecked)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        themeSwitch(dark).performClick()
        press()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // In light mode the settings background is white.
        assertEquals(Color.WHITE, settingsBackground())
    }

    @Test
    fun eachLanguageGivesItsOwnStrings() {
        // option label, stored tag, the language screen's title and a line of the privacy policy
        val cases = listOf(
            listOf(R.string.language_zh_tw, "zh-Hant", "語言設定", "七、聯繫方式"),
            listOf(R.string.language_en, "en", "Language settings", "I. Introduction"),
            listOf(R.string.language_zh_cn, "zh-Hans", "语言设置", "七、联系方式")
        )
        for ((label, tag, title, policyLine) in cases) {
            val screen = open(LanguageSettingsActivity::class.java)
            click(content(screen), screen.getString(label as Int))
            press()
            assertEquals(tag, app.getSharedPreferences("language_prefs", Context.MODE_PRIVATE).getString("language", null))
            // The stored tag and AppCompat's application locales must match, for example
            // "zh-Hant".
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // The host applies the app's locale list to the configuration.
            RuntimeEnvironment.setQualifiers("b+" + (tag as String).replace('-', '+'))
            val again = open(LanguageSettingsActivity::class.java)
            // The reopened screen must show the title in the new language and mark the chosen
            // option with " ✓".
            assertTrue(texts(content(again)).containsAll(listOf(title as String, "${again.getString(label)} ✓")))
            val policy = texts(content(open(PrivacyPolicyActivity::class.java)))
            // The failure message names the tag, so the failing language is easy to see.
            assertTrue("$tag policy", policy.any { it.contains(policyLine as String) })
        }
    }
}
