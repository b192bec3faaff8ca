package com.galrilor.app.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.galrilor.app.HealthLog
import com.galrilor.app.R
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.notify.NotifyPipeline
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.policy.ActivityLog
import com.galrilor.app.signal.TongsService
import com.galrilor.app.ui.theme.TongsTheme
import com.galrilor.app.usage.Usage
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assistant grants and AI connections on this phone. Grants and connections
 * are kept in shared preferences and mirrored from the daemon's messages.
 *
 * A grant request shows a notification naming the assistant and its origin.
 * Allowing it signs the request's statement with this phone's identity key
 * and sends it to the daemon as `grant-confirm`.
 */
object Grants {

    /**
     * created and lastUsed are epoch milliseconds; lastUsed 0 means never used.
     */
    data class Grant(
        val id: String,
        val connection: String,
        val assistant: String,
        val origin: String,
        val created: Long,
        val lastUsed: Long = 0L,
    )

    /** One AI connection, as the daemon reports it. */
    data class Connection(
        val connection: String,
        val assistant: String,
        val origin: String,
        val state: String,
        val grant: String,
    ) {
        /** Off or pending on this phone. */
        val offHere: Boolean get() = state == "off" || state == "pending"
    }

    private const val PREFS = "assistant-grants"
    private const val CHANNEL = "tongs_assistant_grants"
    private const val ACTION = "com.galrilor.app.GRANT_ANSWER"
    /**
     * Passed to pendingEnables.add as the wait for each enable; a waiting enable is re-sent on
     * each ready.
     */
    private const val ENABLE_MS = 120_000L
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private const val PENDING_MS = 10 * 60_000L   // a request notification stays answerable

    // Connections as the daemon last reported them.
    private val _connections = MutableStateFlow<List<Connection>>(emptyList())
    val connections: StateFlow<List<Connection>> = _connections

    /**
     * Read without the lock by ensureLoaded. A racing double load is harmless because load is
     * synchronized.
     */
    @Volatile
    private var loaded = false
    private val executor = Executors.newSingleThreadExecutor()
    private val pendingEnables = PendingEnables { System.currentTimeMillis() }
    /**
     * Connection id mapped to the future returned by enable.
     */
    private val enableResults = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CompletableFuture<String?>>()
    // grant id -> connection, while a confirm is in flight.
    private val confirming = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Codes the daemon may return for an enable. "offline" is produced locally and is not among
     * them.
     */
    val ENABLE_ERRORS = setOf("name-taken", "plan-androids", "too-many-androids", "no-connection")

    /**
     * statement holds the raw decoded bytes that Allow signs.
     */
    private class Request(
        val id: String, val statement: ByteArray, val assistant: String, val origin: String,
        val connection: String,
    )

    /** Grants allowed on this phone, persisted locally. */
    private val _list = MutableStateFlow<List<Grant>>(emptyList())
    val list: StateFlow<List<Grant>> = _list

    // --- persistence ---

    @Synchronized
    fun load(context: Context) {
        val prefs = prefs(context)
        // Unreadable stored grants load as an empty list.
        val grantsArr = runCatching { JSONArray(prefs.getString("grants", "[]")!!) }
            .getOrDefault(JSONArray())
        _list.value = (0 until grantsArr.length()).map {
            val g = grantsArr.getJSONObject(it)
            Grant(g.getString("id"), g.optString("connection"),
                g.optString("assistant"), g.optString("origin"), g.optLong("created"),
                g.optLong("last_used"))
        }
        val connArr = runCatching { JSONArray(prefs.getString("connections", "[]")!!) }.getOrNull()
        _connections.value = parseConnections(connArr)
        loaded = true
    }
    private fun ensureLoaded(context: Context) { if (!loaded) load(context) }

    fun has(context: Context, id: String): Boolean {
        ensureLoaded(context); return _list.value.any { it.id == id }
    }

    @Synchronized
    private fun save(context: Context, grants: List<Grant>) {
        val arr = JSONArray()
        for (g in grants) arr.put(JSONObject().put("id", g.id).put("connection", g.connection)
            .put("assistant", g.assistant)
            .put("origin", g.origin).put("created", g.created)
            .put("last_used", g.lastUsed))
        // apply() writes in the background; the in-memory list updates at once.
        prefs(context).edit().putString("grants", arr.toString()).apply()
        _list.value = grants
    }

    @Synchronized
    private fun saveConnections(context: Context, list: List<Connection>) {
        val arr = JSONArray()
        for (c in list) arr.put(JSONObject().put("connection", c.connection)
            .put("assistant", c.assistant).put("origin", c.origin)
            .put("state", c.state).put("grant", c.grant))
        prefs(context).edit().putString("connections", arr.toString()).apply()
        _connections.value = list
    }

    /** Connections that are offered to this phone but not allowed yet. */
    fun offConnections(context: Context): List<Connection> {
        ensureLoaded(context)
        return _connections.value.filter { it.offHere }
    }

    /**
     * A protocol message from the service. Returns true when it was handled here.
     */
    fun onMessage(context: Context, message: JSONObject): Boolean {
        // Returns false on ready so other handlers see it too.
        when (message.optString("type")) {
            "ready" -> {
                // Ask for the grant list again each time the link comes up, and
                // resend any enable that is still waiting.
                TongsService.instance?.send(JSONObject().put("type", "grant-list"))
                for (connection in pendingEnables.waiting()) {
                    TongsService.instance?.send(
                        JSONObject().put("type", "grant-enable").put("id", connection))
                    HealthLog.event("assistant", "enable re-sent after reconnect")
                }
                // Other handlers also need to react to ready.
                return false  // left for other handlers
            }
            "connections" -> {
                ensureLoaded(context); saveConnections(context, parseConnections(message.optJSONArray("data"))); return true
            }
            "grants" -> { reconcile(context, message.optJSONArray("data")); return true }
            "grant-ok" -> {
                val grant = message.optString("id")
                // grant-ok carries the grant id. The connection it was confirming for resolves its
                // enable future with null, meaning granted.
                confirming.remove(grant)?.let { enableResults.remove(it)?.complete(null) }
                return true
            }
            "error" -> return onError(message)
            "grants-changed" -> {
                // The daemon says the set changed; re-read it.
                TongsService.instance?.send(JSONObject().put("type", "grant-list")); return true
            }
            "tool-call" -> {
                runTool(context, message); return true
            }
            "grant-request" -> {
                onRequest(context, message); return true
            }
            else -> return false
        }
    }

    /** Typed failure for the connection being enabled. */
    private fun onError(msg: JSONObject): Boolean {
        // Errors without an id are not enable failures and are left for other handlers.
        val id = msg.optString("id"); val code = msg.optString("code")
        if (id.isEmpty()) return false
        // A grant id with a confirm in flight maps back to its connection. That connection's
        // enable future takes the error code.
        confirming.remove(id)?.let { connection ->
            enableResults.remove(connection)?.complete(code); return true
        }
        // The id is neither an enable being waited on nor an awaited future. The message is
        // claimed only if it names a known connection; otherwise other handlers get it.
        if (!pendingEnables.take(id) && !enableResults.containsKey(id))
            return _connections.value.any { it.connection == id }
        HealthLog.event("assistant", "enable failed: $code")
        // Record that the device name is taken.
        if (code == "name-taken") DeviceName.markTaken()
        // No such connection for this phone: refresh the list.
        if (code == "no-connection") TongsService.instance?.send(JSONObject().put("type", "grant-list"))
        enableResults.remove(id)?.complete(code)
        return true
    }

    /** Keeps only the grants the daemon still lists and fills in missing
     *  connection ids from it. */
    @Synchronized
    private fun reconcile(context: Context, arr: JSONArray?) {
        // A null array counts as empty: all local grants are dropped, but consent is kept.
        val active = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        val byGrant = active.associate { it.optString("grant") to it.optString("connection") }
        ensureLoaded(context)
        val next = _list.value.filter { it.id in byGrant.keys }.map {
            if (it.connection.isEmpty()) it.copy(connection = byGrant[it.id] ?: "") else it
        }
        // Saves only on a change, so identical lists don't rewrite preferences.
        if (next != _list.value) save(context, next)
        // Unlock consent is forgotten only when the daemon sent a list and it held no grants. A
        // message with no "data" array leaves it alone.
        if (arr != null && byGrant.isEmpty()) AssistantUnlock.forget(context)
    }

    private fun parse(msg: JSONObject): Request? = runCatching {
        // "box" is base64url. The decoded bytes are kept unchanged because those exact bytes are
        // signed on Allow; the JSON is read only for display fields. A missing id or box, or bad
        // JSON, makes parse return null and the request is ignored.
        val statement = TongsCrypto.fromB64u(msg.getString("box"))
        val obj = JSONObject(String(statement, Charsets.UTF_8))
        Request(
            msg.getString("id"), statement,
            obj.optString("assistant", "An assistant"),
            obj.optString("origin"), obj.optString("connection"),
        )
    }.getOrNull()

    /** An assistant asks to use this phone. Ignored unless the statement names
     *  this device. */
    private fun onRequest(context: Context, msg: JSONObject) {
        val req = parse(msg) ?: return
        // A statement without "device" yields null and is compared as such against this phone's
        // id.
        val device = runCatching { JSONObject(String(req.statement, Charsets.UTF_8)).getString("device") }.getOrNull()
        val me = PairingStore.identity(context).deviceId
        if (device != me) return  // not for this phone

        // A request for a connection this phone is enabling is confirmed right away.
        if (req.connection.isNotEmpty() && pendingEnables.take(req.connection)) {
            if (confirm(context, req)) return
            enableResults.remove(req.connection)?.complete("offline")
        }

        // Demo mode: AutoGrant may allow this assistant without asking.
        val autoGrant = AutoGrant.instance
        if (autoGrant != null && autoGrant.allow(context, req.assistant)) {
            if (confirm(context, req)) {
                HealthLog.event("assistant", "auto-allowed ${req.assistant} (demo)")
                return
            }
            // Confirm could not reach the daemon — keep the request visible so
            // the person can allow it by hand.
        }

        showRequest(context, req)
    }

    /** Remember the request and notify on every delivery; only a new request is
     *  pushed to the paired iPhone. */
    private fun showRequest(context: Context, req: Request) {
        // Checked before rememberPending rewrites the entry. A repeated delivery refreshes the
        // expiry and notifies again, but pushes to the iPhone only once.
        val isNew = pendingRequest(context, req.id) == null
        rememberPending(context, req)
        notifyRequest(context, req, failed = false)
        if (isNew) NotifyPipeline.pushGrant(context, req.assistant, req.origin, req.id)
    }

    private fun notifyRequest(context: Context, req: Request, failed: Boolean) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again changes nothing, so this is safe to call on every
        // notification.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "AI connections", NotificationManager.IMPORTANCE_HIGH)
                .apply { lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
        val notificationId = nidFor(req.id)
        // Each notification gets three PendingIntents whose request codes are (nid shl 1) plus 0
        // for Deny, 1 for Allow and 2 for the tap. The codes differ so FLAG_UPDATE_CURRENT does
        // not fold one into another and swap its extras.
        val textTap = PendingIntent.getActivity(context, (notificationId shl 1) + 2,
            Intent(context, ConfirmActivity::class.java)
                .putExtra("id", req.id).putExtra("nid", notificationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val who = if (req.origin.isNotEmpty()) "${req.assistant} (${req.origin})" else req.assistant
        nm.notify(notificationId, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tongs)
            .setContentTitle("Let ${req.assistant} use this phone?")
            .setContentText(if (failed) "Couldn't reach Tongs. Check the connection and tap Allow again."
                else "$who asked to connect. It can see the screen and use apps you allow.")
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setGroup("tongs-grant-${req.id}").setTimeoutAfter(PENDING_MS)
            .setAutoCancel(true).setContentIntent(textTap)
            .addAction(action(context, req, notificationId, "deny", "Deny", false))
            .addAction(action(context, req, notificationId, "allow", "Allow", true))
            .build())
    }

    // A Deny or Allow action on the request notification.
    private fun action(
        context: Context, req: Request, notificationId: Int, answer: String,
        label: String, allow: Boolean,
    ): Notification.Action {
        val tap = PendingIntent.getBroadcast(context, (notificationId shl 1) +
            if (answer == "allow") 1 else 0,
            Intent(context, AnswerReceiver::class.java).setAction(ACTION)
                .putExtra("id", req.id).putExtra("answer", answer)
                .putExtra("nid", notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Action.Builder(null, label, tap)
        // Allow needs an unlocked device.
        if (allow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setAuthenticationRequired(true)
        return builder.build()
    }

    private fun rememberPending(context: Context, req: Request) {
        val map = pendingJson(context)
        // Expires PENDING_MS after this delivery, so each delivery restarts the 10 minutes.
        map.put(req.id, JSONObject().put("statement", TongsCrypto.b64u(req.statement))
            .put("assistant", req.assistant).put("origin", req.origin)
            .put("connection", req.connection)
            .put("expires", System.currentTimeMillis() + PENDING_MS))
        prefs(context).edit().putString("pending", map.toString()).apply()
    }

    private fun pendingJson(context: Context): JSONObject {
        // Unreadable stored JSON is treated as no pending requests.
        val map = runCatching { JSONObject(prefs(context).getString("pending", "{}")!!) }
            .getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        // Keys are copied to a list first so entries can be removed while looping.
        for (key in map.keys().asSequence().toList())
            // An entry without "expires" reads as 0 and is pruned.
            if (map.getJSONObject(key).optLong("expires") < now) map.remove(key)
        return map
    }

    private fun pendingRequest(context: Context, id: String): Request? {
        val obj = pendingJson(context).optJSONObject(id) ?: return null
        val statement = TongsCrypto.fromB64u(obj.getString("statement"))
        return Request(id, statement, obj.optString("assistant"),
            obj.optString("origin"), obj.optString("connection"))
    }

    private fun forgetPending(context: Context, id: String) {
        val map = pendingJson(context); map.remove(id)
        prefs(context).edit().putString("pending", map.toString()).apply()
    }

    /**
     * Keeps only the low 12 bits of the hash, so ids land in 7500..11595. An id whose masked hash
     * is 0x0a3 gets 7500 + 163 = 7663. The same id always maps to the same number, so a repeat
     * delivery replaces its notification instead of adding one.
     */
    private fun nidFor(id: String) = 7500 + (id.hashCode() and 0xfff)

    /** Open requests, for a paired iPhone. Expired requests are already pruned
     *  by [pendingJson]. */
    fun pendingRequests(context: Context): JSONArray {
        val out = JSONArray()
        val map = pendingJson(context)
        for (id in map.keys().asSequence().toList()) {
            val obj = map.getJSONObject(id)
            out.put(JSONObject().put("grant", id)
                .put("assistant", obj.optString("assistant"))
                .put("origin", obj.optString("origin"))
                .put("expires", obj.optLong("expires")))
        }
        return out
    }

    /** Answer one request from the paired iPhone. Allow still signs here. */
    fun answerFromIphone(context: Context, id: String, allow: Boolean): Boolean =
        answer(context, id, allow, nidFor(id))

    /** Assistant and origin of a pending request, or null when there is none. */
    fun pendingTitle(context: Context, id: String): Pair<String, String>? =
        pendingRequest(context, id)?.let { it.assistant to it.origin }

    fun answer(context: Context, id: String, allow: Boolean, nid: Int): Boolean {
        // Cancelled first, even when the request has expired or is unknown. That case returns
        // false.
        context.getSystemService(NotificationManager::class.java).cancel(nid)
        val request = pendingRequest(context, id) ?: return false
        if (allow) {
            if (confirm(context, request)) return true
            // The pending entry is kept, so the person can tap Allow again on the refreshed
            // notification.
            notifyRequest(context, request, failed = true)
            return false
        }
        if (TongsService.instance?.send(JSONObject().put("type", "grant-deny").put("id", id)) == true) {
            Usage.record("assistant_connect_result", mapOf(
                "client" to usageClient(request.assistant),
                "result" to "denied",
            ))
            // Forgotten only once the deny was sent; otherwise the request stays pending.
            forgetPending(context, id)
            ActivityLog.add(context, request.assistant, "connect", "", "denied")
            return true
        }
        notifyRequest(context, request, failed = true)
        return false
    }

    // Coarse client label for usage records; unknown assistants become "other".
    private fun usageClient(assistant: String): String =
        when (assistant.lowercase()) {
            "chatgpt" -> "chatgpt"
            "claude" -> "claude"
            "tongs test runner" -> "test"
            else -> "other"
        }

    /** Sign the request's statement and send `grant-confirm`; once sent, the
     *  grant is recorded locally. */
    @Synchronized
    private fun confirm(context: Context, req: Request): Boolean {
        // Signs the statement bytes as received, not a re-serialized copy.
        val sig = PairingStore.identity(context).sign("grant", req.statement)
        // Recorded before sending, so a grant-ok or error for this grant can find its connection.
        // It is removed again if the send fails.
        if (req.connection.isNotEmpty()) confirming[req.id] = req.connection
        val sent = TongsService.instance?.send(JSONObject().put("type", "grant-confirm")
            .put("id", req.id).put("sig", TongsCrypto.b64u(sig))) == true
        if (sent) {
            forgetPending(context, req.id)
            context.getSystemService(NotificationManager::class.java).cancel(nidFor(req.id))
            ensureLoaded(context)
            // Any grant with the same id is dropped first, so a repeated confirm never leaves
            // duplicates. lastUsed starts again at 0.
            val remaining = _list.value.filter { it.id != req.id }
            save(context, remaining + Grant(req.id, req.connection,
                req.assistant, req.origin, System.currentTimeMillis()))
            // The connection is shown as on locally before the daemon announces it.
            if (req.connection.isNotEmpty()) setState(context, req.connection, "on", req.id)
            HealthLog.event("assistant", "allowed ${req.assistant}")
            // devices_count is this phone's own grant list.
            Usage.record("assistant_connect_result", mapOf(
                "client" to usageClient(req.assistant),
                "result" to "allowed",
                "devices_count" to _list.value.size,
            ))
            Usage.record("assistant_enabled", mapOf("client" to usageClient(req.assistant)))
            ActivityLog.add(context, req.assistant, "connect", "", "allowed")
        } else {
            // Cleared so a later error with this grant id is not matched to an enable.
            confirming.remove(req.id)
        }
        return sent
    }

    /** Flip one connection's state right away, without waiting for the
     *  daemon's next announcement. */
    private fun setState(context: Context, connection: String, state: String, grant: String) {
        ensureLoaded(context)
        val next = _connections.value.map {
            if (it.connection == connection) it.copy(state = state, grant = grant) else it
        }
        saveConnections(context, next)
    }

    /**
     * Enable a connection this phone serves. If a pending request for it is
     * already held, confirm that instead. The future resolves to null once
     * granted, to `offline` when nothing could be sent, or to the daemon's
     * error code (e.g. `name-taken`).
     */
    fun enable(context: Context, connection: String): java.util.concurrent.CompletableFuture<String?> {
        val future = java.util.concurrent.CompletableFuture<String?>()
        ensureLoaded(context)
        // A connection that already has a local grant resolves to null at once.
        if (_list.value.any { it.connection == connection }) {
            future.complete(null); return future
        }
        // A second enable for the same connection replaces the earlier future and cancels it, so
        // only the newest caller gets the result.
        enableResults.put(connection, future)?.cancel(false)
        val map = pendingJson(context)
        // The first held request naming this connection is confirmed instead of asking the daemon
        // again.
        val pending = map.keys().asSequence()
            .firstOrNull { map.getJSONObject(it).optString("connection") == connection }
        if (pending != null) {
            val request = pendingRequest(context, pending)
            if (!confirm(context, request!!)) {
                enableResults.remove(connection); future.complete("offline")
            }
            return future
        }
        pendingEnables.add(connection, ENABLE_MS)
        val sent = TongsService.instance?.send(JSONObject().put("type", "grant-enable")
            .put("id", connection)) == true
        if (sent) {
            HealthLog.event("assistant", "enable requested")
        } else {
            // Undo the waiting state so a reconnect won't re-send an enable nobody awaits.
            pendingEnables.take(connection); enableResults.remove(connection)
            future.complete("offline")
        }
        return future
    }

    /** Revoke a grant and tell the daemon. Once no grant is left, the unlock
     *  consent is forgotten too. */
    @Synchronized
    fun revoke(context: Context, id: String) {
        ensureLoaded(context)
        // Local state is cleared whether or not the message reached the daemon.
        TongsService.instance?.send(JSONObject().put("type", "grant-revoke").put("id", id))
        val cid = _list.value.firstOrNull { it.id == id }?.connection
        save(context, _list.value.filter { it.id != id })
        if (!cid.isNullOrEmpty()) setState(context, cid, "off", "")
        if (_list.value.isEmpty()) AssistantUnlock.forget(context)
    }

    /** Remove a connection and its grants once the daemon was told. Returns
     *  false when the message could not be sent. */
    @Synchronized
    fun disconnect(context: Context, connection: String): Boolean {
        ensureLoaded(context)
        val sent = TongsService.instance?.send(JSONObject().put("type", "connection-revoke")
            .put("id", connection)) == true
        // Unlike revoke, nothing changes locally unless the daemon was told.
        if (!sent) return false
        save(context, _list.value.filter { it.connection != connection })
        saveConnections(context, _connections.value.filter { it.connection != connection })
        if (_list.value.isEmpty()) AssistantUnlock.forget(context)
        HealthLog.event("assistant", "disconnected")
        return true
    }

    // Record the last use locally, at most once a minute.
    @Synchronized
    private fun markUsed(context: Context, id: String) {
        val now = System.currentTimeMillis()
        // Throttled to 60,000 ms. A use 30 s after the recorded one leaves lastUsed unchanged.
        if (_list.value.any { it.id == id && now - it.lastUsed < 60_000L }) return
        save(context, _list.value.map { if (it.id == id) it.copy(lastUsed = now) else it })
    }

    // --- tool invocation, runs on the phone, results sent up ---

    private fun runTool(context: Context, msg: JSONObject) {
        val id = msg.optString("id")
        val data = msg.optJSONObject("data") ?: return
        val tool = data.optString("tool")
        val work = Runnable {
            // A step that arrives after its deadline is dropped.
            val deadline = data.optLong("deadline")
            // A deadline of 0 or an absent deadline means the step never expires.
            if (deadline > 0L && System.currentTimeMillis() > deadline) return@Runnable
            // Checked by grant id against this phone's own list.
            val grantId = data.optString("grant")
            // Tools run only for a grant in this phone's own list. Otherwise a not_authorized
            // result is still sent, so the caller gets an answer.
            val result = if (!has(context, grantId)) {
                JSONObject().put("error", "not_authorized").put("message",
                    "This assistant isn't allowed on this phone. Ask the person to turn it on in Tongs on the phone.")
            } else {
                // status calls don't count as use.
                if (tool != "status") markUsed(context, grantId)
                // A step flagged as multi renders for the named device.
                val target = if (data.optBoolean("multi")) {
                    // An empty device_name falls back to this phone's current name.
                    data.optString("device_name").ifEmpty { DeviceName.current(context) }
                } else null
                AgentTools.call(context, data.optString("assistant", "Assistant"), tool,
                    data.optJSONObject("args") ?: JSONObject(), forDevice = target)
            }
            TongsService.instance?.send(JSONObject().put("type", "tool-result")
                .put("id", id).put("data", result))
        }
        // `status` runs on its own thread so it is not queued behind other tools.
        if (tool == "status") {
            // Each status call gets a fresh thread. Other tools run one at a time, in arrival
            // order, on the single executor.
            Thread(work, "tongs-status").start()
        } else {
            executor.execute(work)
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- dialogs and notification answers ---

    class ConfirmActivity : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // finish() returns Unit, so this exits onCreate.
            val id = intent.getStringExtra("id") ?: return finish()
            val nid = intent.getIntExtra("nid", 0)
            // An expired or unknown request closes without a dialog.
            val title = pendingTitle(this, id)
                ?: return finish()
            val (who, origin) = title
            setContent {
                TongsTheme {
                    AlertDialog(
                        onDismissRequest = { finish() },
                        confirmButton = {
                            TextButton(onClick = {
                                answer(this, id, true, nid); finish()
                            }) { Text("Allow") }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                answer(this, id, false, nid); finish()
                            }) { Text("Deny") }
                        },
                        title = { Text("Let $who use this phone?") },
                        text = { Text("${if (origin.isNotEmpty()) "$who ($origin)" else who} asked to connect. " +
                            "It can see the screen and use the apps you allow. You can turn it off anytime in Tongs settings.") },
                    )
                }
            }
        }
    }

    class AnswerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra("id") ?: return
            // A missing answer counts as deny.
            answer(context, id, intent.getStringExtra("answer") == "allow",
                intent.getIntExtra("nid", 0))
        }
    }
}
