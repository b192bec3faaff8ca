/*
 * Keeps at most one removal record in private preferences. `record` saves the name and time,
 * overwriting any earlier one, then posts a notification. `get` reads the record back. `clear`
 * wipes the record and cancels the notification.
 */
package com.galrilor.app.pairing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.galrilor.app.R

/**
 * Records that the paired iPhone removed this phone, under the name it had,
 * and tells the user with a notification.
 */
object IphoneRemoval {

    private const val PREFS = "iphone_removal"
    private const val CHANNEL = "tongs_pairing"
    /**
     * `notify` posts under this id, `clear` cancels by it, and it is also the request code of the
     * tap intent, so `clear` removes exactly the notification `record` posted.
     */
    private const val NOTIFICATION_ID = 3010

    data class Info(val name: String, val at: Long)

    fun get(context: Context): Info? {
        val prefs = prefs(context)
        val at = prefs.getLong("at", 0)
        /**
         * A stored time of 0 means nothing is recorded, so a record saved with `at` 0 reads back
         * as null.
         */
        if (at == 0L) return null
        /**
         * A missing name reads back as "iPhone".
         */
        return Info(prefs.getString("name", null) ?: "iPhone", at)
    }

    fun record(context: Context, name: String, at: Long) {
        // `apply` writes in the background, and the notification is posted without waiting for it.
        prefs(context).edit().putString("name", name).putLong("at", at).apply()
        notify(context)
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    private fun notify(context: Context) {
        val notifications = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists is allowed, so the channel is created before
        // every post.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Pairing", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With no launch intent for the package, the notification is posted with no tap action.
        val pending = intent?.let {
            PendingIntent.getActivity(
                context, NOTIFICATION_ID, it, PendingIntent.FLAG_IMMUTABLE
            )
        }
        notifications.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_tongs)
                .setContentTitle("No iPhone paired")
                .setContentText("Your iPhone removed this phone. Tap to pair again.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
