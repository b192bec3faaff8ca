package com.galrilor.app.rtc

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Frame counts and timing of one stage of the screen video ("capture", "encoded").
 *
 * Every [add] counts one frame. Each [WINDOW_NS] the stage's frame rate, largest gap between
 * frames and, for frames that carry a timestamp, their average age on arrival are logged.
 * Totals are also kept per stage name across instances (an encoder is re-created when the size
 * changes), so the host can tell a stage that produced nothing, such as a broken H.265 encoder.
 */
class StageStats(private val name: String, private val clock: () -> Long = System::nanoTime) {
    private var windowStart = clock()
    private var lastNs = 0L
    private var frames = 0
    private var maxGapNs = 0L
    private var ageSumNs = 0L
    private var aged = 0

    /** The last window's line, or null before a window has ended. */
    @Volatile
    var lastReport: String? = null
        private set

    /** Counts a frame; [timestampNs] is its System.nanoTime-based capture time, when known. */
    @Synchronized
    fun add(timestampNs: Long?) {
        val now = clock()
        totals.getOrPut(name) { AtomicLong() }.incrementAndGet()
        if (lastNs != 0L) maxGapNs = maxOf(maxGapNs, now - lastNs)
        lastNs = now
        frames++
        if (timestampNs != null) {
            ageSumNs += now - timestampNs
            aged++
        }
        val elapsed = now - windowStart
        if (elapsed < WINDOW_NS) return
        val fps = frames * 1_000_000_000.0 / elapsed
        val age = if (aged > 0) ", age avg %.1f ms".format(ageSumNs / aged / 1e6) else ""
        lastReport = "$name: %.1f fps, gap max %.0f ms$age".format(fps, maxGapNs / 1e6)
        Log.i(TAG, lastReport!!)
        windowStart = now
        frames = 0
        maxGapNs = 0
        ageSumNs = 0
        aged = 0
    }

    companion object {
        private const val TAG = "RtcHost"
        const val WINDOW_NS = 5_000_000_000L
        private val totals = ConcurrentHashMap<String, AtomicLong>()

        /** Frames counted under [name] since the last [clear]. */
        fun total(name: String): Long = totals[name]?.get() ?: 0L

        /** Starts every stage's total from zero (a new session). */
        fun clear() = totals.clear()
    }
}
