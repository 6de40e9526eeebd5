/*
 * Checks the chance balance through the screens that show it. These are the chance centre's
 * counters and button state, the centre's receiver for the CHANCE_CHANGED broadcast, its refusal
 * of a failed ad and of the daily cap, the no-chance dialog, and the history screen. watchedAds
 * writes straight through ChanceManager, so each test starts from a known balance and daily count
 * without showing an ad. receivers counts the application's receivers for that broadcast, which
 * shows whether a screen unregisters when it is destroyed. The tests rest on one ad giving 20
 * chances and on a cap of 15 watches a day.
 */
package com.example.myapplication

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The chance centre, the "no chance" dialog and the usage history, as the simple layout uses them. */
@RunWith(RobolectricTestRunner::class)
class MoneyChanceTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /** Gives chances and today's watch count as the centre's reward path does after a watched ad. */
    private fun watchedAds(n: Int) = repeat(n) {
        // Both calls are needed: the balance and the daily watch count are separate values, and
        // the cap reads the count.
        ChanceManager.addChanceFromAd(app)
        ChanceManager.incrementAdWatchCount(app)
    }

    /**
     * Runs tasks posted to the main looper, such as showing a dialog or a toast.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only receivers whose filter has the CHANCE_CHANGED action are counted, so other
     * registrations do not affect the checks.
     */
    private fun receivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .count { it.intentFilter.hasAction("com.example.myapplication.CHANCE_CHANGED") }

    @Test
    fun chanceCentreShowsBalanceAndTodaysCount() {
        // Two grants of 20 give the "40" and the "2/15" checked below.
        watchedAds(2)
        val controller = Robolectric.buildActivity(ChanceAcquisitionActivity::class.java).setup()
        val a = controller.get()
        assertEquals("40", a.findViewById<TextView>(R.id.tv_chance_count).text.toString())
        assertEquals("2/15", a.findViewById<TextView>(R.id.tv_ad_count).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_limit_reached_large).visibility)
        // Exactly one receiver is registered while the screen is alive.
        assertEquals(1, receivers())
        controller.pause().stop().destroy() // leaves no CHANCE_CHANGED receiver behind
        assertEquals(0, receivers())
    }

    @Test
    fun simpleScreensWithACounterLeaveNoChanceReceiverBehind() {
        // Each screen is opened and torn down in turn, with exactly one receiver while it is open
        // and none afterwards; the class name labels any failure.
        listOf(MainActivity::class.java, FormatConverterActivity::class.java, BatchRenameExtensionActivity::class.java,
            MoreFormatConverterActivity::class.java).forEach {
            val controller = Robolectric.buildActivity(it).setup()
            assertEquals(it.simpleName, 1, receivers())
            controller.pause().stop().destroy()
            assertEquals(it.simpleName, 0, receivers())
        }
    }

    @Test
    fun failedAdTellsUserAndGrantsNothing() {
        // One earlier watch sets the baseline of balance 20, count 1 and one history entry; the
        // failed ad must change none of them.
        watchedAds(1)
        val a = Robolectric.buildActivity(ChanceAcquisitionActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btn_watch_ad).performClick()
        idle()
        assertTrue(ShadowToast.showedToast(a.getString(R.string.ad_load_failed)))
        // the request reached the SDK (MyApplication started it), whose error the wrapper shows
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("广告加载失败: "))
        // All four checks compare against the baseline set above.
        assertEquals(20, ChanceManager.getChanceCount(app))
        assertEquals(1, ChanceManager.getTodayAdWatchCount(app))
        assertEquals(1, ChanceManager.getHistory(app).size)
        assertEquals("20", a.findViewById<TextView>(R.id.tv_chance_count).text.toString())
    }

    @Test
    fun chanceCentreRefusesPastFifteenADay() {
        // Fourteen watches leave one, so the button is still visible when the screen is built.
        watchedAds(14)
        val controller = Robolectric.buildActivity(ChanceAcquisitionActivity::class.java).setup()
        val a = controller.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        watchedAds(1) // the 15th watch happens while the screen still shows 14/15
        // The click must check the cap as it stands now, not the 14/15 the screen last showed.
        a.findViewById<View>(R.id.btn_watch_ad).performClick()
        idle()
        assertEquals(a.getString(R.string.ad_limit_reached), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount()) // no ad was asked for
        // Fifteen grants of 20 give 300; the refused click changes nothing.
        assertEquals(300, ChanceManager.getChanceCount(app))
        // Pausing and resuming makes the screen read the count again, which hides the button.
        controller.pause().resume()
        assertEquals("15/15", a.findViewById<TextView>(R.id.tv_ad_count).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_watch_ad).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_limit_reached_large).visibility)
    }

    @Test
    fun noChanceDialogOpensChanceCentre() {
        val host = Robolectric.buildActivity(ChanceHistoryActivity::class.java).setup().get()
        // With no balance, consumeChance refuses and returns false, the case that leads to this
        // dialog.
        assertFalse(ChanceManager.consumeChance(host, "format_convert", 1))
        showNoChanceDialog(host)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(host.getString(R.string.no_chance_dialog_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts the chance centre from the host activity.
        assertEquals(ChanceAcquisitionActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun historyListsRecordsGroupedByDayNewestFirst() {
        // Built before any record exists, so the empty-history text must be shown.
        val empty = Robolectric.buildActivity(ChanceHistoryActivity::class.java).setup().get()
        assertTrue(texts(empty.window.decorView).contains(empty.getString(R.string.usage_history_empty)))

        ChanceManager.addChanceFromAd(app)
        // The sleeps give the three records distinct timestamps, which fixes their newest-first
        // order.
        Thread.sleep(5)
        ChanceManager.consumeChance(app, "format_convert", 3)
        Thread.sleep(5)
        // The refund gives back 2 chances; its label carries the 1 seen in the expected texts
        // below.
        ChanceManager.refundChance(app, "video_format_convert", 2, 1)
        // Move the ad entry to yesterday, in the form addHistory writes it (en locale: yyyy-MM-dd).
        val prefs = app.getSharedPreferences("reward_ad_prefs", Context.MODE_PRIVATE)
        // Index 0 is taken to be the ad entry, the first one written.
        val history = JSONArray(prefs.getString("chance_history", "[]"))
        // 24 * 3600 * 1000 = 86,400,000 ms, exactly one day earlier.
        val yesterday = Date(history.getJSONObject(0).getLong("timestamp") - 24 * 3600 * 1000L)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Both fields are moved because the screen groups records by the date string, not by the
        // timestamp.
        history.getJSONObject(0).put("timestamp", yesterday.time).put("date", day.format(yesterday))
        // commit writes at once, so the reads below see the edited history.
        prefs.edit().putString("chance_history", history.toString()).commit()

        val h = ChanceManager.getHistory(app)
        val a = Robolectric.buildActivity(ChanceHistoryActivity::class.java).setup().get()
        // dropWhile skips any texts before the first date heading.
        val shown = texts(a.window.decorView).dropWhile { it != h[0].date }
        // Expected order: today's heading, then each record's time, label and signed change
        // (refund first, then the consume of 3 shown as a subtraction), then yesterday's heading
        // and the ad's +20.
        assertEquals(listOf(
            h[0].date,
            h[0].time, a.getString(R.string.chance_video_format_convert_failed, 1), a.getString(R.string.chance_add, 2),
            h[1].time, a.getString(R.string.chance_format_convert, 3), a.getString(R.string.chance_sub, 3),
            day.format(yesterday),
            h[2].time, a.getString(R.string.chance_watched_ad, 1), a.getString(R.string.chance_add, 20),
        ), shown)
    }

    /**
     * Walks depth-first in child order, so the texts follow layout order; every TextView subclass,
     * buttons included, is collected.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
