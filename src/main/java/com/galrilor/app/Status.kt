package com.galrilor.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Two pieces of state kept in a private SharedPreferences file: whether the app is paired,
 * and the last status message.
 */
object Status {
    private const val PREFS = "status"
    private const val KEY_PAIRED = "paired"
    private const val KEY_LAST = "last"

    fun isPaired(context: Context): Boolean = prefs(context).getBoolean(KEY_PAIRED, false)

    fun setPaired(context: Context, paired: Boolean) {
        // apply writes to disk later, but isPaired sees the new value at once.
        prefs(context).edit().putBoolean(KEY_PAIRED, paired).apply()
    }

    /**
     * This is "" when never set. The null fallback only satisfies the nullable return type.
     */
    fun last(context: Context): String = prefs(context).getString(KEY_LAST, "") ?: ""

    fun setLast(context: Context, message: String) {
        prefs(context).edit().putString(KEY_LAST, message).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
