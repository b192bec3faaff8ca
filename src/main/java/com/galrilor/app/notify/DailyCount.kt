/*
 * Counts forwarded notifications per calendar day in shared preferences, as an ISO date string
 * plus a count. increment handles rollover and also reports the previous day's total through
 * Usage. today only trusts the count if the stored day is today.
 */
package com.galrilor.app.notify

import android.content.Context
import com.galrilor.app.usage.Usage
import java.time.LocalDate

object DailyCount {
    private const val PREFS = "daily-count"

    // When the stored day rolls over, the finished day's count is recorded
    // before the counter restarts for today.
    fun increment(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        val day = prefs.getString("day", null)
        // On the first call of a new day the count starts at 0, so 1 is stored.
        val count = if (day == today) prefs.getInt("count", 0) else 0
        if (day != null && day != today) {
            Usage.record("notifications_daily", mapOf("forwarded_count" to prefs.getInt("count", 0)))
        }
        prefs.edit().putString("day", today).putInt("count", count + 1).apply()
    }

    fun today(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stale count from an earlier day reads as 0 but stays stored.
        return if (prefs.getString("day", null) == LocalDate.now().toString()) prefs.getInt("count", 0) else 0
    }
}
