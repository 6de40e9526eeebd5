/*
 * Persists the classic-mode time balance and the daily ad-watch count in one private
 * SharedPreferences file. The balance is stored as minutes plus a timestamp, and reading it
 * deducts the whole minutes elapsed and writes the result back, so getRemainingMinutes both reads
 * and updates. The ad count is tied to a local date string and resets to zero the first time it is
 * read on a new day. Each ad reward overwrites the balance with a fixed amount chosen by that
 * day's watch number.
 */
package com.example.myapplication

import android.content.Context

import java.util.Calendar

/**
 * 经典模式时间管理器
 * 负责管理时间余额、广告观看记录和每日限制
 */
object ClassicTimeManager {
    
    private const val PREFS_NAME = "classic_time_prefs"
    private const val KEY_REMAINING_MINUTES = "remaining_minutes"
    private const val KEY_AD_WATCH_COUNT = "ad_watch_count"
    private const val KEY_AD_WATCH_DATE = "ad_watch_date"
    private const val KEY_LAST_UPDATE_TIME = "last_update_time"
    
    // 广告限制：每日3次
    private const val AD_WATCH_LIMIT = 3
    
    // 观看广告获得的时间（分钟）
    private const val REWARD_MINUTES_1ST = 60  // 第1次60分钟
    /**
     * Rewards indexed by the day's watch number; each one replaces the balance rather than adding
     * to it.
     */
    private const val REWARD_MINUTES_2ND = 600  // 第2次600分钟
    private const val REWARD_MINUTES_3RD = 1440  // 第3次1440分钟
    
    /**
     * 获取剩余时间（分钟）
     */
    fun getRemainingMinutes(context: Context): Int {
        // Example: 60 minutes saved at time T and read at T+150 s gives 2 elapsed minutes (integer
        // division), so it returns 58 and moves the timestamp to T+120 s. That way the leftover 30
        // s is counted on the next read. A zero balance or zero timestamp returns 0 without
        // writing.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedMinutes = prefs.getInt(KEY_REMAINING_MINUTES, 0)
        val lastUpdateTime = prefs.getLong(KEY_LAST_UPDATE_TIME, 0L)
        
        // 如果有保存的时间和最后更新时间，计算已过去的时间
        if (savedMinutes > 0 && lastUpdateTime > 0) {
            val currentTime = System.currentTimeMillis()
            val elapsedMinutes = ((currentTime - lastUpdateTime) / 60000).toInt()
            val remainingMinutes = savedMinutes - elapsedMinutes
            
            // Clears both keys so later reads take the zero branch directly.
            if (remainingMinutes <= 0) {
                // 时间已用完，清空记录
                prefs.edit()
                    .putInt(KEY_REMAINING_MINUTES, 0)
                    .putLong(KEY_LAST_UPDATE_TIME, 0L)
                    .apply()
                return 0
            }
            
            // 更新剩余时间（只推进已扣除的整分钟，保留不足一分钟的部分）
            prefs.edit()
                .putInt(KEY_REMAINING_MINUTES, remainingMinutes)
                .putLong(KEY_LAST_UPDATE_TIME, lastUpdateTime + elapsedMinutes * 60000L)
                .apply()
            
            return remainingMinutes
        }
        
        return 0
    }
    
    /**
     * 设置剩余时间（分钟）
     */
    fun setRemainingMinutes(context: Context, minutes: Int) {
        // Restarts the countdown from now. The write goes through apply, so it is asynchronous.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        prefs.edit()
            .putInt(KEY_REMAINING_MINUTES, minutes)
            .putLong(KEY_LAST_UPDATE_TIME, currentTime)
            .apply()
    }
    
    /**
     * 增加时间（从广告获得）
     * @param context 上下文
     * @param adIndex 广告索引（1表示第1个广告，2表示第2个广告，3表示第3个广告）
     */
    fun addTimeFromAd(context: Context, adIndex: Int) {
        // Indices outside 1 to 3 leave the balance untouched. Index 2 sets exactly 600, even if 50
        // minutes were still left.
        val rewardMinutes = when (adIndex) {
            1 -> REWARD_MINUTES_1ST
            2 -> REWARD_MINUTES_2ND
            3 -> REWARD_MINUTES_3RD
            else -> 0
        }
        if (rewardMinutes > 0) {
            // 每次观看广告都是重新计时，直接设置新的剩余时间
            setRemainingMinutes(context, rewardMinutes)
        }
    }
    
    /**
     * 获取今日广告观看次数
     */
    fun getTodayAdWatchCount(context: Context): Int {
        // A missing or older saved date never matches today's formatted date. The first call on a
        // new day stores today with a count of 0, which makes every read also a possible write.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getToday()
        val savedDate = prefs.getString(KEY_AD_WATCH_DATE, "")
        
        // 如果是新的一天，重置计数
        if (today != savedDate) {
            prefs.edit()
                .putString(KEY_AD_WATCH_DATE, today)
                .putInt(KEY_AD_WATCH_COUNT, 0)
                .apply()
            return 0
        }
        
        return prefs.getInt(KEY_AD_WATCH_COUNT, 0)
    }
    
    /**
     * 增加广告观看次数
     */
    fun incrementAdWatchCount(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getToday()
        // Calling getTodayAdWatchCount first resets a count left from an earlier day before adding
        // one; a count of 3 yesterday becomes 1 after today's first increment.
        val currentCount = getTodayAdWatchCount(context)
        
        prefs.edit()
            .putString(KEY_AD_WATCH_DATE, today)
            .putInt(KEY_AD_WATCH_COUNT, currentCount + 1)
            .apply()
    }
    
    /**
     * 检查是否可以观看广告
     */
    fun canWatchAd(context: Context): Boolean {
        // True for counts 0, 1 and 2 of today.
        return getTodayAdWatchCount(context) < AD_WATCH_LIMIT
    }
    
    /**
     * 获取下一次广告奖励的分钟数
     */
    fun getNextAdRewardMinutes(context: Context): Int {
        val watchCount = getTodayAdWatchCount(context)
        // A count of 1 gives 600; a count of 3 or more gives 0.
        return when (watchCount + 1) { // 下一次是第几次
            1 -> REWARD_MINUTES_1ST
            2 -> REWARD_MINUTES_2ND
            3 -> REWARD_MINUTES_3RD
            else -> 0
        }
    }
    
    /**
     * 格式化剩余时间显示（HH:mm）
     */
    fun formatRemainingTime(minutes: Int): String {
        // 125 minutes gives "02:05". Hours are not capped, so 1500 gives "25:00". The format uses
        // the default locale.
        if (minutes <= 0) return "00:00"
        val hours = minutes / 60
        val mins = minutes % 60
        return String.format("%02d:%02d", hours, mins)
    }
    
    /**
     * 格式化时间显示（小时，保留两位小数）
     */
    fun formatRemainingTimeForDisplay(minutes: Int): String {
        // 90 minutes gives "1.50"; a default locale with a comma decimal separator shows "1,50".
        if (minutes <= 0) return "0.00"
        val hours = minutes.toDouble() / 60.0
        return String.format("%.2f", hours)
    }
    
    /**
     * 获取今日日期字符串
     */
    private fun getToday(): String {
        // Uses the device's default time zone and locale. One is added to MONTH because Calendar
        // months are zero-based, so March formats as 03.
        val calendar = Calendar.getInstance()
        return String.format("%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }
}
