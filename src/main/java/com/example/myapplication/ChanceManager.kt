/*
 * Keeps a balance of usage chances in one SharedPreferences file, under a single deadline that
 * setChanceCount moves 24 hours ahead each time it writes the balance; the first read after that
 * deadline zeroes the balance. Ads and recharges add to the balance, consumeChance spends it and
 * refundChance returns it, and each of these appends a JSON record to a history list kept in the
 * same file. A separate counter tracks ads watched per local calendar day and is reset on the
 * first read of a new day. Writes use apply(), so later reads in the same process already see them
 * while the disk write finishes in the background.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 机会管理器 - 管理功能的使用次数
 * 机会24小时过期，从获得之日起计算，到期后数量归零
 */
object ChanceManager {
    private const val PREFS_NAME = "reward_ad_prefs"
    private const val KEY_CHANCE_COUNT = "chance_count"
    private const val KEY_CHANCE_EXPIRE_TIME = "chance_expire_time"
    private const val KEY_AD_WATCH_COUNT = "ad_watch_count"
    private const val KEY_AD_WATCH_DATE = "ad_watch_date"
    private const val KEY_HISTORY = "chance_history"
    private const val CHANCE_PER_AD = 20
    private const val AD_WATCH_LIMIT = 15 // 每天最多看15次广告
    /**
     * The Long literal keeps the millisecond product in Long arithmetic: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private const val CHANCE_VALIDITY_HOURS = 24L // 机会有效期24小时
    
    /**
     * 获取当前机会数量
     * 如果机会已过期（超过24小时），返回0
     */
    fun getChanceCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val expireTime = prefs.getLong(KEY_CHANCE_EXPIRE_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        
        // 如果过期时间已到，返回0并清空机会数量
        if (expireTime > 0 && currentTime >= expireTime) {
            prefs.edit()
                .putInt(KEY_CHANCE_COUNT, 0)
                .putLong(KEY_CHANCE_EXPIRE_TIME, 0L)
                .apply()
            return 0
        }
        
        return prefs.getInt(KEY_CHANCE_COUNT, 0)
    }
    
    /**
     * 设置机会数量
     * 设置24小时后过期的时间戳
     */
    fun setChanceCount(context: Context, count: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        // Every call restarts the window for the whole balance. For example, topping up 20 chances
        // at 09:00 onto 5 remaining gives 25, all due at 09:00 the next day.
        val expireTime = currentTime + (CHANCE_VALIDITY_HOURS * 60 * 60 * 1000)
        prefs.edit()
            .putInt(KEY_CHANCE_COUNT, count)
            .putLong(KEY_CHANCE_EXPIRE_TIME, expireTime)
            .apply()
    }
    
    /**
     * 添加机会（看广告后）
     */
    fun addChanceFromAd(context: Context) {
        // Reading through getChanceCount first zeroes an expired balance, so the 20 are added to 0
        // rather than to stale chances.
        val currentCount = getChanceCount(context)
        setChanceCount(context, currentCount + CHANCE_PER_AD)
        addHistory(context, "watched_ad", CHANCE_PER_AD, 1)
    }
    
    /**
     * 增加机会（充值后）
     * @param context 上下文
     * @param count 充值数量
     */
    fun addChanceFromRecharge(context: Context, count: Int) {
        val currentCount = getChanceCount(context)
        setChanceCount(context, currentCount + count)
        addHistory(context, "recharge", count, 1)
    }
    
    /**
     * 获取今天已观看广告次数
     */
    fun getTodayAdWatchCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getToday()
        val savedDate = prefs.getString(KEY_AD_WATCH_DATE, "") ?: ""
        
        // A missing date or one from an earlier day starts a new day: the stored date becomes
        // today and the count becomes 0.
        if (today != savedDate) {
            // 新的一天，重置计数
            prefs.edit()
                .putString(KEY_AD_WATCH_DATE, today)
                .putInt(KEY_AD_WATCH_COUNT, 0)
                .apply()
            return 0
        }
        
        return prefs.getInt(KEY_AD_WATCH_COUNT, 0)
    }
    
    /**
     * 增加今天已观看广告次数
     */
    fun incrementAdWatchCount(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = getToday()
        // The rollover inside getTodayAdWatchCount runs first, so a count of 7 stored for
        // yesterday is written back as 1 for today.
        val currentCount = getTodayAdWatchCount(context)
        
        prefs.edit()
            .putString(KEY_AD_WATCH_DATE, today)
            .putInt(KEY_AD_WATCH_COUNT, currentCount + 1)
            .apply()
    }
    
    /**
     * 获取今天的日期字符串（YYYY-MM-DD格式）
     */
    private fun getToday(): String {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. The default time zone is used, so the day
        // changes at local midnight.
        return String.format("%04d-%02d-%02d", 
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }
    
    /**
     * 消耗机会
     * @param fileCount 文件数量（用于记录，默认使用count）
     */
    fun consumeChance(context: Context, type: String, count: Int, fileCount: Int = count): Boolean {
        // Expiry is applied before the check. When the balance is short, nothing is written and no
        // history is recorded.
        val currentCount = getChanceCount(context)
        if (currentCount < count) {
            return false
        }
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The existing deadline is written back unchanged, so spending never extends validity. A
        // balance of 20 due at 10:00 that loses 5 leaves 15, still due at 10:00.
        val expireTime = prefs.getLong(KEY_CHANCE_EXPIRE_TIME, 0L)
        // 保持原有过期时间，不重置
        prefs.edit()
            .putInt(KEY_CHANCE_COUNT, currentCount - count)
            .putLong(KEY_CHANCE_EXPIRE_TIME, expireTime)
            .apply()
        
        // 记录消耗历史（count是次数，负数；fileCount是文件数量）
        // 对于批量重命名，使用fileCount；对于其他功能，使用count
        val recordCount = if (type == "batch_rename") fileCount else count
        addHistory(context, type, -count, recordCount)
        
        return true
    }
    
    /**
     * 退回机会（功能调用失败时）
     * @param context 上下文
     * @param type 功能类型（如 batch_rename）
     * @param count 退回次数
     * @param fileCount 文件数量（用于记录，默认为1）
     */
    fun refundChance(context: Context, type: String, count: Int, fileCount: Int = 1) {
        // getChanceCount runs before the deadline is read, so an expired balance has already been
        // reset to 0 with deadline 0 at that point.
        val currentCount = getChanceCount(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The expiry is kept rather than restarted, unlike setChanceCount; a balance that has
        // already expired (no deadline left) gets the usual window, so refunded chances expire too.
        val expireTime = prefs.getLong(KEY_CHANCE_EXPIRE_TIME, 0L)
            .takeIf { it > 0 } ?: (System.currentTimeMillis() + CHANCE_VALIDITY_HOURS * 60 * 60 * 1000)
        // 退回机会，不重置过期时间
        prefs.edit()
            .putInt(KEY_CHANCE_COUNT, currentCount + count)
            .putLong(KEY_CHANCE_EXPIRE_TIME, expireTime)
            .apply()
        
        // 记录退回历史（使用type_failed来标识失败退回）
        // count是次数（正数），表示增加的机会次数
        addHistory(context, "${type}_failed", count, fileCount)
    }
    
    /**
     * 退回消耗的机会（功能调用失败时），与 refundChance 相同，历史记为 type_failed
     * @param requestType 所退回的请求类型（消耗）
     * @param description 失败说明
     */
    fun addChance(context: Context, count: Int, type: String, requestType: PointRequest.RequestType,
                  description: String, amount: Int, fileCount: Int) {
        refundChance(context, type, count, fileCount)
    }
    
    /**
     * 添加历史记录
     * @param context 上下文
     * @param type 记录类型（如 watched_ad, recharge, batch_rename等）
     * @param count 机会次数（用于计算，正数表示增加，负数表示消耗）
     * @param fileCount 文件数量（用于显示，对于batch_rename是文件数，对于其他是次数）
     */
    private fun addHistory(context: Context, type: String, count: Int, fileCount: Int = if (count > 0) count else -count) {
        // The whole history array is parsed, extended by one entry and written back on every call,
        // and nothing here removes entries. The default fileCount is the absolute value of count.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historyJson = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        val historyArray = JSONArray(historyJson)
        
        val date = Date()
        
        // 生成日期和时间字符串（根据语言设置）
        val locale = context.resources.configuration.locales[0]
        // English locales get yyyy-MM-dd and zh-TW gets the Chinese pattern with the traditional
        // locale. Every other language falls back to the simplified Chinese pattern. The string is
        // fixed at write time, so changing the language later does not reformat old entries.
        val dateFormat = when {
            locale.language == "en" -> SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            locale.language == "zh" && locale.country == "TW" -> SimpleDateFormat("yyyy年MM月dd日", Locale.TRADITIONAL_CHINESE)
            else -> SimpleDateFormat("yyyy年MM月dd日", Locale.SIMPLIFIED_CHINESE)
        }
        // The time uses 24-hour HH:mm in the device's default locale, whatever date pattern was
        // chosen above.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        
        val historyItem = JSONObject().apply {
            put("type", type)
            put("count", count) // 机会次数（正数或负数，用于计算）
            // The epoch-millisecond timestamp is the field getHistory sorts on.
            put("timestamp", date.time)
            put("date", dateFormat.format(date))
            put("time", timeFormat.format(date))
            put("fileCount", fileCount) // 文件数量（用于显示）
        }
        
        historyArray.put(historyItem)
        prefs.edit().putString(KEY_HISTORY, historyArray.toString()).apply()
    }
    
    /**
     * 获取历史记录
     */
    fun getHistory(context: Context): List<ChanceHistoryItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historyJson = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        val historyArray = JSONArray(historyJson)
        
        // Entries are sorted newest first by their timestamp rather than by storage order. getInt,
        // getString and getLong throw JSONException if a stored entry lacks any of type, count,
        // timestamp, date or time.
        val items = mutableListOf<ChanceHistoryItem>()
        for (i in 0 until historyArray.length()) {
            val item = historyArray.getJSONObject(i)
            // 处理旧数据兼容性：如果没有fileCount字段，使用count的绝对值
            val fileCount = if (item.has("fileCount")) {
                item.getInt("fileCount")
            } else {
                // 旧数据兼容：count是负数，取绝对值；如果是正数，直接使用
                val count = item.getInt("count")
                if (count > 0) count else -count
            }
            
            items.add(
                ChanceHistoryItem(
                    type = item.getString("type"),
                    count = item.getInt("count"),
                    timestamp = item.getLong("timestamp"),
                    date = item.getString("date"),
                    time = item.getString("time"),
                    fileCount = fileCount
                )
            )
        }
        
        // 按时间倒序排列（最新的在前）
        return items.sortedByDescending { it.timestamp }
    }
    
    /**
     * count is the signed change to the balance, negative for spending. fileCount is the amount
     * shown to the user.
     */
    data class ChanceHistoryItem(
        val type: String,
        val count: Int, // 机会次数（用于计算）
        val timestamp: Long,
        val date: String,
        val time: String,
        val fileCount: Int = 1 // 文件数量（用于显示）
    )
}

/**
 * 机会请求（addChance 用来标明所退回的请求类型）
 */
object PointRequest {
    /**
     * This is the type of addChance's requestType parameter.
     */
    enum class RequestType { CONSUME_TYPE }
}
