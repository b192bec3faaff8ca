package com.galrilor.app.pairing

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import com.galrilor.app.HealthLog
import com.galrilor.app.signal.TongsService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The name this device reports to the account — what every other signed-in
 * device shows for this phone.
 *
 * A name set in Tongs wins. Without one, the system device name is used, and
 * without that, the manufacturer and model.
 */
object DeviceName {

    /** The longest name [clean] lets through. */
    const val MAX_LENGTH = 40

    private const val PREFS = "device-name"

    /**
     * The name to report — what every other signed-in device shows for this
     * phone.
     *
     * A name set in Tongs comes first, then the system device name, then
     * manufacturer and model. Blank names are skipped.
     *
     * @param renamed a name Tongs set, or null when it never did
     */
    fun resolve(renamed: String?, systemName: String?, manufacturer: String, model: String): String =
        renamed?.trim()?.takeIf { it.isNotEmpty() }
            ?: systemName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "$manufacturer $model".trim()

    /** The name this phone is known by on the account. */
    fun current(context: Context): String {
        val renamed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("name", null)
        // If the system device name cannot be read, it counts as missing and the manufacturer and
        // model are used.
        val systemName = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()
        return resolve(renamed, systemName, Build.MANUFACTURER, Build.MODEL).also {
            // The system name can change at any time without notice, so the
            // observed name is refreshed on every read.
            if (_name.value != it) _name.value = it
        }
    }

    /**
     * Zero when no name was ever set; a refused rename puts the earlier time back.
     */
    fun renamedAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("at", 0)

    /** Whether the user has changed this phone's name. */
    fun renamed(context: Context): Boolean =
        !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("name", null)
            .isNullOrEmpty()

    /**
     * Change the name, and say so on the account at once.
     *
     * If the account reports the name as taken, it is undone locally too.
     *
     * @return null when the account agreed or the phone is not signed in,
     * otherwise what it refused with, "timeout" or "offline".
     */
    fun rename(context: Context, input: String, signedIn: Boolean, timeoutMs: Long = 10000L): String? {
        // Runs of whitespace collapse, so "  My   phone " becomes "My phone".
        val cleaned = clean(input)
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Kept so a refused name can be restored exactly, including having no name at all.
        val saved = Pair(preferences.getString("name", null), preferences.getLong("at", 0))

        // Setting the name to what it already is changes nothing here; it is
        // only reported again, waiting for the account's answer.
        if (cleaned == current(context) && renamed(context)) {
            // Waiting skips the already-reported check, so the name is sent again.
            return report(context, signedIn, wait = true, timeoutMs = timeoutMs)
        }

        // commit is synchronous so current() below sees the new name. An empty name is stored as
        // null, which removes the key and falls back to the system name.
        preferences.edit()
            .putString("name", cleaned.ifEmpty { null })
            .putLong("at", System.currentTimeMillis())
            .commit()
        current(context)
        HealthLog.event("device", "renamed")

        val answer = if (signedIn) report(context, true, wait = true, timeoutMs = timeoutMs) else null
        // Only "name-taken" is undone; timeout, offline and other refusals keep the new name here.
        if (answer == "name-taken") {
            // The name was refused, so undo it here as well.
            preferences.edit()
                .putString("name", saved.first)
                .putLong("at", saved.second)
                .commit()
            current(context)
            return answer
        }
        TongsService.instance?.sendStatus()
        return answer
    }

    /** The name last sent on this connection; cleared when a new connection is ready. */
    @Volatile
    private var reported: String? = null

    /** The answer a waiting [report] is blocked on, if any. */
    @Volatile
    private var waiting: CompletableFuture<String?>? = null

    /**
     * Send the name if it is not already on the account.
     *
     * @param wait whether to block until the account answers
     * @return null when nothing was refused, otherwise the reason, "timeout" or "offline".
     */
    fun report(context: Context, signedIn: Boolean, wait: Boolean = false, timeoutMs: Long = 10000L): String? {
        if (!signedIn) return null
        val name = current(context)
        // Without waiting, a name already sent on this connection is not sent twice.
        if (!wait && reported == name) return null

        val answer = CompletableFuture<String?>()
        // Registered before sending, so a reply that arrives before get() still completes it.
        if (wait) waiting = answer

        val service = TongsService.instance
        if (service != null && service.send(
                JSONObject().put("type", "device-name").put("name", name)
            )
        ) {
            // Marks the name as sent, not as accepted; a refusal clears it so it is sent again.
            reported = name
            if (!wait) return null
            // Block for the account's reply so the caller can undo a refused name.
            return runCatching {
                // Any failure while blocked, including interruption, is reported as "timeout".
                answer.get(timeoutMs, TimeUnit.MILLISECONDS)
            }.getOrElse { "timeout" }.also { waiting = null }
        }

        // No live signal to report over, so no answer can come.
        if (wait) waiting = null
        // Either there is no service or the send failed.
        return "offline"
    }

    /**
     * @return false when this message is not about the device name
     */
    fun onMessage(message: JSONObject): Boolean = when (message.optString("type")) {
        "device-name-ok" -> {
            _taken.value = false
            // Completing does nothing when no report is waiting or the answer is already set.
            waiting?.complete(null)
            true
        }

        "ready" -> {
            // A fresh connection has reported nothing yet.
            reported = null
            // Returning false lets other handlers see "ready" too.
            false
        }

        "error" -> {
            // Only errors not tied to a request id are about the device name.
            if (message.optString("id").isEmpty()) {
                when (val code = message.optString("code")) {
                    "name-taken" -> {
                        // Recorded even when no report is waiting for it.
                        _taken.value = true
                        reported = null
                        waiting?.complete(code)
                        true
                    }
                    "no-account", "bad-name" -> {
                        // These codes are claimed only while a report waits; otherwise they are
                        // left to other handlers.
                        if (waiting != null) {
                            reported = null
                            waiting?.complete(code)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        else -> false
    }

    /** Whether the account reported this phone's name as taken by another device. */
    private val _taken = MutableStateFlow(false)
    val taken: StateFlow<Boolean> = _taken

    /**
     * Only a "device-name-ok" message clears this again.
     */
    fun markTaken() {
        _taken.value = true
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Clean a name as typed before it goes anywhere: runs of whitespace become
     * one space, the ends are trimmed, and the length is capped at [MAX_LENGTH].
     */
    fun clean(input: String): String =
        input.replace(Regex("\\s+"), " ").trim().take(MAX_LENGTH)

    /**
     * Empty until current() is first called.
     */
    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name
}
