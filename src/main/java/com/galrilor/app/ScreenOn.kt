package com.galrilor.app

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import com.galrilor.app.daemon.TongsdClient
import java.util.HashMap

/**
 * Keeps the phone's screen on while one of the [Holder]s wants it.
 *
 * Each holder gets its own screen wakelock, plus a desired-until time; while any holder is
 * live, a 10 s heartbeat on a background thread reports user activity to the daemon.
 */
object ScreenOn {
    enum class Holder { ASSISTANT, REMOTE }

    private val locks = HashMap<Holder, PowerManager.WakeLock>()
    private val until = HashMap<Holder, Long>()
    private val thread = HandlerThread("tongs-screen-on").also { it.start() }
    private val handler = Handler(thread.looper)
    private const val ACTIVITY_EVERY_MS = 10_000L
    private val tick = object : Runnable {
        override fun run() {
            // The tick stops rescheduling itself once every holder has expired or been released.
            if (!anyHeld()) return
            /* Best effort: a missing or failing daemon is ignored and the heartbeat keeps going. */
            runCatching { TongsdClient.daemon?.userActivity() }
            handler.postDelayed(this, ACTIVITY_EVERY_MS)
        }
    }

    /** Acquires the holder's wakelock (idempotent re-acquire) and marks it desired for
     *  [timeoutMs]; a null timeout holds it until [release]. */
    @Synchronized
    fun hold(context: Context, holder: Holder, timeoutMs: Long? = null) {
        val wl = locks.getOrPut(holder) {
            val pm = context.applicationContext.getSystemService(PowerManager::class.java)
            // The lock is not reference counted, so repeated holds need one release.
            pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tongs:${holder.name.lowercase()}")
                .apply { setReferenceCounted(false) }
        }
        if (timeoutMs != null) wl.acquire(timeoutMs) else wl.acquire()
        // This is read before until is written, so the heartbeat starts only when going from no
        // live holder to one. The call also drops expired holders.
        val wasIdle = !anyHeld()
        // For example, 30_000 ms at uptime 1_000_000 gives 1_030_000. A null timeout never
        // expires.
        until[holder] = if (timeoutMs != null) SystemClock.uptimeMillis() + timeoutMs else Long.MAX_VALUE
        if (wasIdle) {
            // Clearing first stops a tick that is still pending, left over from expired holders,
            // from running alongside the new one.
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }

    /** Releases one holder; no-op if not held. */
    @Synchronized
    fun release(holder: Holder) {
        until.remove(holder)
        // A timed lock may already have lapsed, hence the isHeld check.
        locks[holder]?.takeIf { it.isHeld }?.release()
        if (!anyHeld()) handler.removeCallbacks(tick)
    }

    /* Drops expired holders and tells whether any is left. */
    @Synchronized
    private fun anyHeld(): Boolean {
        val now = SystemClock.uptimeMillis()
        until.entries.removeAll { it.value <= now }
        return until.isNotEmpty()
    }
}
