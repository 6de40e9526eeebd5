package com.example.myapplication

import android.content.Context
import java.time.Duration

/**
 * Lets time pass for the quota managers, which read the wall clock: moves the timestamp they stored
 * (ChanceManager's expiry, ClassicTimeManager's last update) back by [d], in their own prefs.
 */
fun Context.letTimePass(prefs: String, key: String, d: Duration) {
    val p = getSharedPreferences(prefs, Context.MODE_PRIVATE)
    p.edit().putLong(key, p.getLong(key, 0L) - d.toMillis()).commit()
}
