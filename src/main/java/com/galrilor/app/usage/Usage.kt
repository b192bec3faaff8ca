package com.galrilor.app.usage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.signal.TongsService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anonymous usage telemetry.
 *
 * - The install ID is random and generated on this device.
 * - Events are queued on disk (bounded) and posted in batches to the same
 *   server the app's WebSocket URL points at.
 * - Public entry points swallow every error, so nothing here can crash the app.
 *   Batches the server accepts, or rejects with a 4xx other than 429, are
 *   dropped from the queue; anything else stays queued for a later send.
 */
object Usage {
    private const val PREFS = "usage"
    private const val SEND_DELAY_SECONDS = 20L
    private const val MAX_QUEUED = 500
    private const val MAX_PER_POST = 100

    private var appContext: Context? = null
    private var scheduled: ScheduledFuture<*>? = null

    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "usage").apply { isDaemon = true }
        }
    private val lock = Any()

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = prefs(context)
        if (prefs.getString("install_id", null) == null) {
            // 16 random bytes encode to 22 characters without padding.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            prefs.edit()
                .putString("install_id", Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                .putLong("installed", System.currentTimeMillis())
                .apply()
        }
        // The first send comes sooner than the usual 20 seconds, flushing events left from earlier
        // runs.
        schedule(delaySeconds = 5)
    }

    /**
     * Queue one event with its props (null values are skipped) and schedule a
     * send. No-op before [init].
     */
    fun record(event: String, props: Map<String, Any?> = emptyMap()) {
        // One safety net for the whole module: nothing here may ever throw.
        try {
            val context = appContext ?: return
            // With no stored install time this falls back to now, giving 0 days.
            val installed = prefs(context).getLong("installed", System.currentTimeMillis())
            // Whole days, rounded down: 36 hours gives 1. A clock set before the install time
            // gives 0, not a negative number.
            val daysSince = ((System.currentTimeMillis() - installed) / 86_400_000).coerceAtLeast(0)
            val node = JSONObject()
                .put("event", event)
                .put("at", Instant.now().toString())
                .put("days_since_install", daysSince)
            val propsObj = JSONObject()
            purposes(context)?.let { propsObj.put("purposes", it) }
            // A caller prop named "purposes" replaces the onboarding value.
            for ((k, v) in props) if (v != null) propsObj.put(k, v)
            node.put("props", propsObj)
            synchronized(lock) {
                val queue = read(context)
                queue.add(node)
                // Over 500 events, the oldest are dropped first.
                while (queue.size > MAX_QUEUED) queue.removeAt(0)
                write(context, queue)
            }
            schedule(delaySeconds = SEND_DELAY_SECONDS)
        } catch (_: Throwable) {
            // never crash
        }
    }

    /** Records "app_active" at most once per local calendar day. */
    fun appActive(context: Context) {
        try {
            val today = LocalDate.now().toString()
            if (prefs(context).getString("active_day", null) == today) return
            // The day is marked before recording, so a failed record is not retried that day.
            prefs(context).edit().putString("active_day", today).apply()
            record("app_active")
        } catch (_: Throwable) {
            // never crash
        }
    }

    // ─── Purposes (onboarding answers) ──────────────────────────────────────

    /** The onboarding purpose as a fixed key, or null when none is stored. */
    fun purposes(context: Context): String? = when (SetupPrefs.purpose(context)) {
        null -> null
        SetupPrefs.Purpose.IPHONE -> "iphone"
        SetupPrefs.Purpose.ASSISTANTS -> "assistants"
        SetupPrefs.Purpose.BOTH -> "both"
    }

    // ─── Delivery ───────────────────────────────────────────────────────────

    private fun schedule(delaySeconds: Long) {
        synchronized(lock) {
            // Only one send is pending at a time. A record() while one waits does not push its
            // delay back.
            if (scheduled?.isDone == false) return
            scheduled = try {
                executor.schedule({ send() }, delaySeconds, TimeUnit.SECONDS)
            } catch (_: Throwable) {
                null
            }
        }
    }

    private fun send() {
        val context = appContext ?: return
        try {
            // Drains in chunks of at most 100 events, so 250 queued events take three posts.
            while (true) {
                // Only the read is locked; the post runs outside the lock so record() never waits
                // on the network.
                val batch = synchronized(lock) { read(context).take(MAX_PER_POST) }
                if (batch.isEmpty()) return
                val status = post(context, batch)
                // Keep the batch on anything but success or a definitive (non-429) 4xx rejection.
                if (status !in 200..299 && (status !in 400..499 || status == 429)) return
                synchronized(lock) {
                    val queue = read(context)
                    // Sent events are matched by their JSON text against a fresh read, so events
                    // recorded during the post stay queued. Two queued events with identical text
                    // are removed together.
                    val sentKeys = batch.map { it.toString() }.toSet()
                    write(context, queue.filterNot { it.toString() in sentKeys })
                }
            }
        } catch (_: Throwable) {
            // never crash
        }
    }

    private fun post(context: Context, events: List<JSONObject>): Int {
        val body = JSONObject()
            .put("install_id", prefs(context).getString("install_id", ""))
            .put("platform", "android")
            .put("app_version", "1.0.0 (485)")
            .put("os_version", Build.VERSION.RELEASE)
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".take(64))
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("events", JSONArray(events))
        val url = URL(endpoint(context))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            return conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    /** Same host the sockets connect to, WebSocket path swapped for the HTTP one. */
    private fun endpoint(context: Context): String =
        TongsService.serverUrl(context)
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
            .substringBefore("/v1/") + "/v1/events"

    // ─── Disk queue ─────────────────────────────────────────────────────────

    private fun queueFile(context: Context): File = File(context.filesDir, "usage-events.json")

    private fun read(context: Context): MutableList<JSONObject> = try {
        val file = queueFile(context)
        if (!file.isFile) mutableListOf()
        else JSONArray(file.readText()).let { arr -> MutableList(arr.length()) { arr.getJSONObject(it) } }
    } catch (_: Throwable) {
        mutableListOf()
    }

    private fun write(context: Context, queue: List<JSONObject>) {
        try {
            val file = queueFile(context)
            val tmp = File(file.path + ".tmp")
            // Writes a temp file and renames it over the queue, so a reader never sees a
            // half-written file.
            tmp.writeText(JSONArray(queue).toString())
            tmp.renameTo(file)
        } catch (_: Throwable) {
            // never crash
        }
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
