/*
 * Checks the rules behind the chance gate directly on the managers, with no screen. These are
 * expiry 24 hours after the last ad, a consume refused when the balance is short, refunds that
 * keep the deadline, and daily watch counts that restart on a new day. advance moves the stored
 * expiry time back, which is the same as time passing toward the deadline. Every balance here
 * starts from one ad grant of 20.
 */
package com.example.myapplication

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** The rules the chance gate rests on: 24 h expiry, refused consumes, refunds and the daily reset. */
@RunWith(RobolectricTestRunner::class)
class MoneyRulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Subtracting d from the stored deadline is equivalent to d passing.
     */
    private fun advance(d: Duration) = app.letTimePass("reward_ad_prefs", "chance_expire_time", d)

    @Test
    fun chancesExpireTwentyFourHoursAfterTheLastAd() {
        ChanceManager.addChanceFromAd(app)
        advance(Duration.ofHours(12))
        assertTrue(ChanceManager.consumeChance(app, "image_flip", 5)) // spending keeps the deadline
        // 12 h plus 12 h less a minute leaves one minute to the deadline; 20 − 5 = 15 chances
        // remain.
        advance(Duration.ofHours(12).minusMinutes(1))
        assertEquals(15, ChanceManager.getChanceCount(app))
        // The last minute reaches the deadline, so the balance reads 0 and any consume is refused.
        advance(Duration.ofMinutes(1))
        assertEquals(0, ChanceManager.getChanceCount(app))
        assertFalse(ChanceManager.consumeChance(app, "image_flip", 1))
        // A new ad after expiry gives 20, not 35; the expired 15 are not carried over.
        ChanceManager.addChanceFromAd(app)
        assertEquals(20, ChanceManager.getChanceCount(app))
    }

    @Test
    fun consumeIsRefusedWhenShortAndWritesNothing() {
        ChanceManager.addChanceFromAd(app)
        // 21 is more than the 20 held, so the call is refused and neither the balance nor the
        // history changes.
        assertFalse(ChanceManager.consumeChance(app, "music_format_convert", 21, 10))
        assertEquals(20, ChanceManager.getChanceCount(app))
        assertEquals(listOf("watched_ad"), ChanceManager.getHistory(app).map { it.type })
        // Spending exactly the balance is allowed; the history logs it as −20.
        assertTrue(ChanceManager.consumeChance(app, "music_format_convert", 20, 10))
        assertEquals(0, ChanceManager.getChanceCount(app))
        assertEquals(-20, ChanceManager.getHistory(app).first { it.type == "music_format_convert" }.count)
    }

    @Test
    fun refundsGiveBackWhatFailedAndKeepTheDeadline() {
        ChanceManager.addChanceFromAd(app)
        advance(Duration.ofHours(12))
        ChanceManager.consumeChance(app, "video_format_convert", 2, 1)
        ChanceManager.refundChance(app, "video_format_convert", 2, 1)
        ChanceManager.consumeChance(app, "music_format_convert", 4, 2)
        // Called with "failed", addChance logs the same kind of "_failed" entry as refundChance,
        // as the check below shows.
        ChanceManager.addChance(app, 4, "music_format_convert", PointRequest.RequestType.CONSUME_TYPE, "failed", 4, 2)
        // 20 − 2 + 2 − 4 + 4 = 20.
        assertEquals(20, ChanceManager.getChanceCount(app))
        val refunds = ChanceManager.getHistory(app).filter { it.type.endsWith("_failed") }
        assertEquals(setOf("video_format_convert_failed" to 2, "music_format_convert_failed" to 4),
            refunds.map { it.type to it.count }.toSet())
        // 12 h + 12 h = 24 h after the ad: the refunds did not push the deadline back.
        advance(Duration.ofHours(12))
        assertEquals(0, ChanceManager.getChanceCount(app))
        // a refund after the balance expired expires in its turn
        ChanceManager.refundChance(app, "video_format_convert", 2, 1)
        // The 2 refunded chances have expired 24 hours later as well.
        advance(Duration.ofHours(24))
        assertEquals(0, ChanceManager.getChanceCount(app))
    }

    @Test
    fun dailyAdCountsResetOnANewDay() {
        // Both caps are reached: 15 watches for chances and 3 for time.
        repeat(15) { ChanceManager.incrementAdWatchCount(app) }
        repeat(3) { ClassicTimeManager.incrementAdWatchCount(app) }
        assertFalse(ClassicTimeManager.canWatchAd(app))
        // A day later the stored date, written as the code writes it, is yesterday's.
        for (name in listOf("reward_ad_prefs", "classic_time_prefs")) {
            // Both prefs get the same earlier day, so each manager sees its stored date as not
            // today.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("ad_watch_date", "2000-01-01").commit()
        }
        // Once the stored date is not today, the count reads 0.
        assertEquals(0, ChanceManager.getTodayAdWatchCount(app))
        assertTrue(ClassicTimeManager.canWatchAd(app))
        // Counting restarts from 1 on the new day.
        ChanceManager.incrementAdWatchCount(app)
        assertEquals(1, ChanceManager.getTodayAdWatchCount(app))
    }
}
