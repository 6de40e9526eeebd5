/*
 * Checks the classic layout's minute balance, which the time centre shows and counts down. The
 * centre must refuse a failed ad and the daily cap of three. The no-time dialog leads to the
 * centre, each grant replaces the balance, and the balance drains in whole minutes. The manager
 * reads the wall clock, so passTime moves its stored last-update time back; looper.idleFor only
 * advances the looper's clock, which fires the screen's periodic refresh. watchedAd mirrors the
 * reward path, sizing the grant by the number of the next watch before counting it.
 */
package com.example.myapplication

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The classic layout's time centre, its "no time" dialog and the minutes it counts down. */
@RunWith(RobolectricTestRunner::class)
class MoneyClassicTimeTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Moving last_update_time back by d makes the manager see d elapsed at its next read.
     */
    private fun passTime(d: Duration) = app.letTimePass("classic_time_prefs", "last_update_time", d)

    /** The time centre's reward path after a watched ad: the next ad's grant, then today's count. */
    private fun watchedAd() {
        // The grant depends on which watch of the day this is (1st 60 minutes, 2nd 600, 3rd 1440),
        // so the count is read before it is incremented.
        ClassicTimeManager.addTimeFromAd(app, ClassicTimeManager.getTodayAdWatchCount(app) + 1)
        ClassicTimeManager.incrementAdWatchCount(app)
    }

    @Test
    fun timeCentreShowsRemainingTimeAndCountsItDown() {
        watchedAd()
        val a = Robolectric.buildActivity(ClassicTimeAcquisitionActivity::class.java).setup().get()
        val time = a.findViewById<TextView>(R.id.tv_time_count)
        // 60 minutes are shown as hours:minutes.
        assertEquals("01:00", time.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_limit_reached).visibility)
        // Both steps are needed: passTime makes a minute pass for the manager, and idleFor fires
        // the screen's tick so it reads "00:59".
        passTime(Duration.ofSeconds(60))
        looper.idleFor(Duration.ofSeconds(60)) // the screen's minute tick
        assertEquals("00:59", time.text.toString())
    }

    @Test
    fun failedAdTellsUserAndGrantsNothing() {
        // Nothing has been watched, so the balance and the count both start at 0 and must stay
        // there.
        val a = Robolectric.buildActivity(ClassicTimeAcquisitionActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btn_watch_ad).performClick()
        looper.idle()
        assertTrue(ShadowToast.showedToast("广告加载失败"))
        assertEquals(0, ClassicTimeManager.getRemainingMinutes(app))
        assertEquals(0, ClassicTimeManager.getTodayAdWatchCount(app))
        assertEquals("00:00", a.findViewById<TextView>(R.id.tv_time_count).text.toString())
    }

    @Test
    fun timeCentreRefusesPastThreeADay() {
        // Two watches leave one, so the button is offered when the screen is built.
        repeat(2) { watchedAd() }
        val controller = Robolectric.buildActivity(ClassicTimeAcquisitionActivity::class.java).setup()
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        watchedAd() // the third watch happens while the screen still offers the button
        a.findViewById<View>(R.id.btn_watch_ad).performClick()
        looper.idle()
        // The cap message is matched as an exact literal.
        assertEquals("今日已上限明日再来", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount()) // no ad was asked for
        // After three watches the manager refuses further ads.
        assertFalse(ClassicTimeManager.canWatchAd(app))
        controller.pause().resume()
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_limit_reached).visibility)
    }

    @Test
    fun timeDialogOpensTimeCentreAndTimeLetsTheToolRun() {
        val host = Robolectric.buildActivity(ChanceHistoryActivity::class.java).setup().get()
        var ran = false
        // Without minutes the checker returns false, leaves the block unrun and shows the dialog.
        assertFalse(ClassicTimeChecker.checkTimeAndShowDialog(host) { ran = true })
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请观看广告获得时间", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // Going to the time centre must not run the tool.
        assertFalse(ran)
        assertEquals(ClassicTimeAcquisitionActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        watchedAd()
        // After one watch (60 minutes) the checker returns true, and the block has run by the time
        // it returns.
        assertTrue(ClassicTimeChecker.checkTimeAndShowDialog(host) { ran = true })
        assertTrue(ran)
    }

    @Test
    fun eachAdReplacesTheBalanceWithItsGrant() {
        // Each value is read right after its watch: 60 then 600, not 660, shows that a grant
        // replaces the balance instead of adding to it.
        val grants = (1..3).map { watchedAd(); ClassicTimeManager.getRemainingMinutes(app) }
        assertEquals(listOf(60, 600, 1440), grants)
        assertFalse(ClassicTimeManager.canWatchAd(app))
        // 1440 minutes are shown as "24:00", not rolled over to "00:00".
        assertEquals("24:00", ClassicTimeManager.formatRemainingTime(1440))
    }

    @Test
    fun balanceCountsDownInWholeMinutesAndRunsOut() {
        watchedAd()
        // 150 s is 2.5 minutes; from 60, two whole minutes are taken, leaving 58.
        passTime(Duration.ofSeconds(150))
        assertEquals(58, ClassicTimeManager.getRemainingMinutes(app))
        passTime(Duration.ofSeconds(30)) // the half minute left over from the last read counts
        // 30 s plus the 30 s left over make a full minute, so the balance reads 57.
        assertEquals(57, ClassicTimeManager.getRemainingMinutes(app))
        // The remaining 57 minutes pass, so the balance is 0 and hasTime is false.
        passTime(Duration.ofMinutes(57))
        assertFalse(ClassicTimeChecker.hasTime(app))
        assertEquals(0, ClassicTimeManager.getRemainingMinutes(app))
    }
}
