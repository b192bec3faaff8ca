/*
 * Captures the first free-form reply action, its RemoteInput, the content intent and the package
 * from each notification it is given. The other methods look these up by key. reply fills an
 * intent with the user's text under the input's result key and fires the action's PendingIntent.
 */
package com.galrilor.app.notify

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.StatusBarNotification
import java.util.concurrent.ConcurrentHashMap

// Live PendingIntents + RemoteInput refs for notifications we've seen, keyed
// by the notification's StatusBarNotification key. Held in memory only, so
// lookups return null after a process restart. Trimmed once it grows past MAX.
object NotificationActions {
    private const val MAX = 200

    private class Entry(
        val reply: Notification.Action?,
        val input: RemoteInput?,
        val content: PendingIntent?,
        val pkg: String,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    fun remember(sbn: StatusBarNotification) {
        val notification = sbn.notification
        /**
         * Picks the first action that has at least one free-form remote input; input is the first
         * such input on that action.
         */
        val reply = notification.actions
            ?.firstOrNull { a -> a.remoteInputs?.any { it.allowFreeFormInput } == true }
        val input = reply?.remoteInputs?.firstOrNull { it.allowFreeFormInput }
        /**
         * ConcurrentHashMap iterates in hash order, not insertion order, so the evicted keys are
         * arbitrary. Insertion happens after trimming, so the map can hold MAX + 1 entries.
         */
        if (entries.size > MAX) entries.keys.take(entries.size - MAX).forEach { entries.remove(it) }
        entries[sbn.key] = Entry(reply, input, notification.contentIntent, sbn.packageName)
    }

    fun forget(key: String) {
        entries.remove(key)
    }

    /**
     * True only if the notification was remembered with a free-form reply action.
     */
    fun canReply(key: String): Boolean = entries[key]?.reply != null

    fun contentIntent(key: String): PendingIntent? = entries[key]?.content

    fun packageOf(key: String): String? = entries[key]?.pkg

    // Returns null on success, or a human-readable reason on failure.
    @Suppress("DEPRECATION", "TooGenericExceptionCaught")
    fun reply(context: Context, key: String, text: String): String? {
        val entry = entries[key] ?: return "The notification was dismissed or Tongs restarted"
        val action = entry.reply ?: return "This notification doesn't support replies"
        val input = entry.input ?: return "This notification doesn't support replies"

        // This fill-in intent is merged into the action's PendingIntent when it is sent, adding
        // the remote input results.
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RemoteInput.addResultsToIntent(
            arrayOf(input),
            intent,
            Bundle().apply { putCharSequence(input.resultKey, text) },
        )
        return try {
            // Any failure is turned into a reason string that names the exception class; a
            // cancelled PendingIntent ends up here.
            action.actionIntent.send(context, 0, intent)
            null
        } catch (e: Throwable) {
            "Couldn't send (${e.javaClass.simpleName})"
        }
    }
}
