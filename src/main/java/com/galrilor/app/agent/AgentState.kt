package com.galrilor.app.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galrilor.app.MainActivity
import com.galrilor.app.R
import com.galrilor.app.ScreenOn
import com.galrilor.app.signal.TongsService

/** Whether some assistant is right now using this phone. While one is, an ongoing notice names it and
 *  offers Stop; when the window ends (Stop or an idle gap) the notice goes, the screen hold is released
 *  and whatever Tongs unlocked is relocked. */
object AgentState {

    private const val CHANNEL = "tongs_assistant_active"
    private const val NOTIFICATION_ID = 3002
    private const val ACTION_STOP = "com.galrilor.app.ASSISTANT_STOP"
    private const val ACTION_DISMISSED = "com.galrilor.app.ASSISTANT_NOTICE_DISMISSED"

    /** Close the window this long after the last call: back-to-back calls are one use. */
    private const val IDLE_MS = 60_000L

    /** The assistant using the phone right now, or null. */
    @Volatile var assistant: String? = null
        private set
    /** The label of the app it is using. */
    @Volatile var app: String = ""
        private set
    /** Which device is driving, when the agent named one. Null = this phone. */
    @Volatile var device: String? = null
        private set
    /** When the current window started. */
    @Volatile var since: Long = 0L
        private set
    @Volatile private var lastCall: Long = 0L
    /** Stopped lasts for a minute after STOP. */
    @Volatile private var stoppedUntil: Long = 0L

    /**
     * Needs both an assistant set and a call within IDLE_MS. After an idle gap this reads false
     * even before finish has run.
     */
    val active: Boolean
        get() = assistant != null && System.currentTimeMillis() - lastCall < IDLE_MS
    val stopped: Boolean get() = System.currentTimeMillis() < stoppedUntil

    private val handler = Handler(Looper.getMainLooper())
    private var hide: Runnable? = null

    /** Records a call and shows the notice. */
    fun touch(context: Context, assistantName: String, appLabel: String, deviceName: String? = null) {
        // Computed before the fields below are overwritten. An expired window counts as a change
        // even for the same assistant and app.
        val changed = !active || assistant != assistantName || app != appLabel
        // since restarts only when the previous window is over, so back-to-back calls keep the
        // original start time.
        if (!active) since = System.currentTimeMillis()
        assistant = assistantName
        app = appLabel
        device = deviceName
        lastCall = System.currentTimeMillis()
        // Report status only when the assistant or app changes.
        if (changed) TongsService.instance?.statusChanged()
        // The notice, screen hold and idle timer are all handled on the main looper, the only
        // place hide is read or replaced. The hold runs IDLE_MS + 5_000 = 65 s, 5 s past the idle
        // timer.
        handler.post {
            show(context.applicationContext)
            // Keep the screen on while an assistant drives the phone.
            ScreenOn.hold(context, ScreenOn.Holder.ASSISTANT, IDLE_MS + 5_000)
            // Reset the idle timeout: only when things actually stop does this count as over.
            hide?.let { handler.removeCallbacks(it) }
            // Each touch cancels the pending timer and posts a new one, so finish runs IDLE_MS
            // after the last call, not the first.
            hide = Runnable { finish(context.applicationContext) }
            handler.postDelayed(hide!!, IDLE_MS)
        }
    }

    /** The owner said stop. Ends the window now and marks the assistant stopped for a minute. */
    fun stop(context: Context) {
        // stopped reads true until 60 s from now, then false again without further action.
        stoppedUntil = System.currentTimeMillis() + 60_000
        finish(context)
    }

    /** Clears the window, cancels the notice, releases the screen hold and relocks what Tongs unlocked. */
    private fun finish(context: Context) {
        // Only assistant is cleared and lastCall is kept. active still reads false from here,
        // since it needs assistant set.
        val wasActive = assistant != null
        assistant = null
        // statusChanged fires only if a window was open. The cancel, release and relock below run
        // on every call.
        if (wasActive) TongsService.instance?.statusChanged()
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIFICATION_ID)
        ScreenOn.release(ScreenOn.Holder.ASSISTANT)
        AssistantUnlock.relockIfWeUnlocked(context)
    }

    private fun show(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every show, always under the same id.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "AI in use", NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // No sound.
                setSound(null, null)
            }
        )
        // Stop and dismiss both go to StopReceiver and differ only by action.
        val stop = PendingIntent.getBroadcast(context, 0,
            Intent(context, StopReceiver::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val who = assistant ?: "An assistant"
        val note = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tongs)
            .setContentTitle("$who is using ${device ?: "this phone"}")
            .setContentText(
                if (app.isNotEmpty()) "In $app · tap to see what it's doing"
                else "Tap to see what it's doing")
            .setOngoing(true)
            // Tapping opens the app.
            .setContentIntent(PendingIntent.getActivity(context, 1,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE))
            .setOnlyAlertOnce(true)
            .setGroup("tongs-assistant-active")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            // Dismissing the notice re-shows it while an assistant is still set.
            .setDeleteIntent(PendingIntent.getBroadcast(context, 1,
                Intent(context, StopReceiver::class.java).setAction(ACTION_DISMISSED),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The same id every time, so repeated touches update one notice, and setOnlyAlertOnce
        // keeps those updates from alerting again.
        nm.notify(NOTIFICATION_ID, note)
    }

    class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Dismissing does not end the window. The notice is shown again while an assistant is
            // set.
            if (intent.action == ACTION_DISMISSED) {
                // Re-show only while an assistant is still set.
                if (assistant != null) show(context)
                return
            }
            // Any action other than the dismiss action ends the window, not only ACTION_STOP.
            stop(context)
        }
    }
}
