package com.galrilor.app.usage

import android.content.Context
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.setup.SetupStep

/**
 * The setup journey's funnel, for [Usage].
 *
 * [onStep] compares the step being shown *now* against the step it saw
 * last time, and reports that earlier step as completed when it is done,
 * confirmed by hand or skipped.
 *
 * `last`/`lastStep` are kept so a resume after a long gap can be reported.
 */
object SetupUsage {
    private const val PREFS = "usage.setup"
    /**
     * 3,600,000 ms. This is also the divisor for hours_since_last.
     */
    private const val RESUME_AFTER_MS = 60 * 60 * 1000L // one hour

    /** Event-facing name for a step id. */
    private fun stepName(id: String) = when (id) {
        "pair-code" -> "pairing_code"
        "wireless" -> "wireless_debugging"
        "developer" -> "developer_options"
        "notifications" -> "notification_access"
        "xiaomi-adb-input" -> "xiaomi_usb_security"
        "xiaomi-notification-style" -> "xiaomi_notification_style"
        else -> id.replace('-', '_')
    }

    fun started(context: Context) {
        val prefs = prefs(context)
        // Only the first call stamps the start, so total_seconds spans every session until
        // completed() clears it.
        if (prefs.getLong("started", 0) == 0L) {
            prefs.edit().putLong("started", System.currentTimeMillis()).apply()
        }
        Usage.record("setup_started")
        touch(context)
    }

    /**
     * Records the step shown before as completed if it is, and [current] as
     * shown. [current] null means no step is shown.
     */
    fun onStep(context: Context, steps: List<SetupStep>, current: SetupStep?) {
        val prefs = prefs(context)
        val shown = prefs.getString("step", null)
        // A repeat call for the same step, including null after null, records nothing and leaves
        // the timer and "last" untouched.
        if (shown == current?.id) return
        val now = System.currentTimeMillis()
        if (shown != null) {
            val from = steps.find { it.id == shown }
            val manual = SetupPrefs.confirmed(context, shown)
            val skipped = SetupPrefs.confirmed(context, "skip." + shown)
            // A step left while still undone, or no longer in steps, produces no completion event.
            if (from != null && (from.done(context) || manual || skipped)) {
                Usage.record(
                    "setup_step_completed",
                    mapOf(
                        "step" to stepName(shown),
                        // How the step came to count as done.
                        "detection" to when {
                            // Skipped wins over manual when both flags are set.
                            skipped -> "skipped"
                            manual -> "manual_done"
                            else -> "auto"
                        },
                        "seconds_on_step" to (now - prefs.getLong("shown", now)) / 1000,
                    ),
                )
            }
        }
        if (current != null) {
            Usage.record(
                "setup_step_shown",
                mapOf("step" to stepName(current.id), "step_index" to steps.indexOf(current) + 1, "total_steps" to steps.size),
            )
        }
        prefs.edit()
            .putString("step", current?.id)
            .putLong("shown", now)
            .apply {
                // This is Kotlin's scope apply, not a commit. lastStep survives a null current so
                // onResume can still name the step.
                if (current != null) putString("lastStep", current.id)
            }
            .apply()
        touch(context)
    }

    /** Records, for the funnel, that someone came back to setup after a long gap. */
    fun onResume(context: Context) {
        if (SetupPrefs.completed(context)) return
        val prefs = prefs(context)
        val last = prefs.getLong("last", 0)
        // If no step was ever shown, this returns before touch().
        val stepId = prefs.getString("lastStep", null) ?: return
        val away = System.currentTimeMillis() - last
        // hours_since_last truncates; for example, 150 minutes away reports 2.
        if (last > 0 && away >= RESUME_AFTER_MS) {
            Usage.record(
                "setup_resumed",
                mapOf("step" to stepName(stepId), "hours_since_last" to away / RESUME_AFTER_MS),
            )
            // Restart the step timer so the gap isn't counted as time on the step.
            prefs.edit().putLong("shown", System.currentTimeMillis()).apply()
        }
        touch(context)
    }

    fun completed(context: Context) {
        val prefs = prefs(context)
        val started = prefs.getLong("started", 0)
        val extras = if (started > 0) mapOf("total_seconds" to (System.currentTimeMillis() - started) / 1000) else emptyMap()
        Usage.record("setup_completed", extras)
        // "shown" and "last" are kept. Clearing "started" lets a later started() stamp a fresh
        // time.
        prefs.edit().remove("step").remove("lastStep").remove("started").apply()
    }

    private fun touch(context: Context) =
        prefs(context).edit().putLong("last", System.currentTimeMillis()).apply()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
