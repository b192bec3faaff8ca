package com.galrilor.app.agent

import android.content.Context
import android.util.Log
import com.galrilor.app.account.Account
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.notify.NotifyPipeline
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.policy.ActivityLog
import com.galrilor.app.policy.ActivityTasks
import com.galrilor.app.policy.AskPrompt
import com.galrilor.app.policy.Rules
import com.galrilor.app.signal.TongsService
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** iPhone -> Android control over the paired wire. One op per request, all through the existing
 *  Grants / Rules / AgentState / AssistantUnlock logic, so Android stays the sole authority. */
object AgentRemote {
    private const val TAG = "AgentRemote"
    private const val ENABLE_WAIT_MS = 10_000L
    /**
     * One thread, so requests run one at a time in arrival order. An "enable" waiting on its
     * future holds up every request behind it for up to ENABLE_WAIT_MS.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Decrypt an inbound `agent` envelope, run it on a single background thread (enable can block up
     *  to [ENABLE_WAIT_MS]), and seal the result back to the paired peer. */
    fun handle(context: Context, from: String, box: ByteArray) {
        executor.execute {
            // A sender with no pairing record gets no reply at all.
            val peer = PairingStore.peer(context, from) ?: return@execute
            val keys = PairingStore.sessionKeys(context, peer)
            // Opened with the iPhone-to-Android key under the "agent" label, while the reply is
            // sealed with the other key under "agent-result". Each direction has its own key and
            // label. A box that fails to open is logged and gets no reply.
            val request = runCatching {
                JSONObject(TongsCrypto.open(keys.iphoneToAndroid, "agent", box).decodeToString())
            }.getOrElse { Log.w(TAG, "agent request failed to open"); return@execute }
            // Any exception from an op becomes {"error": message} and the reply is still sent.
            // That includes a missing or mistyped field, because getString and getBoolean throw.
            val result = runCatching { run(context, request, peer.deviceId) }
                .getOrElse { JSONObject().put("error", it.message ?: "failed") }
            // optString gives "" when the request has no id, so the reply always carries an "id"
            // key.
            result.put("id", request.optString("id"))  // echo the correlation id back untouched.
            val sealed = TongsCrypto.seal(keys.androidToIphone, "agent-result",
                result.toString().toByteArray())
            // With no running service, the sealed result is dropped silently.
            TongsService.instance?.send(JSONObject()
                .put("type", "agent-result")
                .put("to", peer.deviceId)
                .put("box", TongsCrypto.b64u(sealed)))
        }
    }

    /** Local entry: the same ops without encryption; the peer comes from the request's "peer" field. */
    fun runLocal(context: Context, request: JSONObject): JSONObject = run(context, request, request.optString("peer"))

    /**
     * Ops that change something answer with the fresh state, or the summary for stop-assistant, so
     * the caller needs no follow-up "get". Failures answer with only {"error": ...}. runLocal has
     * no runCatching around it, so exceptions reach its caller.
     */
    private fun run(context: Context, request: JSONObject, peer: String): JSONObject = when (request.optString("op")) {
        "get" -> state(context, peer)
        "summary" -> summary(context)
        "allow" -> {
            Rules.setAllowed(context, request.getString("package"), request.getBoolean("allowed"))
            state(context, peer)
        }
        "set-mode" -> {
            // valueOf throws unless the string is an exact Rules.Mode constant name. Through
            // handle, that comes back as an error reply.
            Rules.setMode(context, Rules.Mode.valueOf(request.getString("mode")))
            state(context, peer)
        }
        "set-notify-app" -> {
            NotifyPipeline.setAppForwarding(context, request.getString("package"), request.getBoolean("on"))
            TongsService.instance?.statusChanged()
            state(context, peer)
        }
        "set-name" -> {
            // Only "name-taken" is reported. Any other warning still returns the state.
            val warn = DeviceName.rename(context, request.getString("name"), Account.info.value != null)
            if (warn != null && warn == "name-taken") JSONObject().put("error", warn) else state(context, peer)
        }
        "enable" -> {  // waits up to ENABLE_WAIT_MS; any failure is reported as "timeout".
            // The future yields an error string, or null on success. A timeout, an interruption or
            // an exception from enable are all reported as "timeout".
            val err = runCatching {
                Grants.enable(context, request.getString("connection"))
                    .get(ENABLE_WAIT_MS, TimeUnit.MILLISECONDS)
            }.getOrElse { "timeout" }
            if (err != null) JSONObject().put("error", err) else state(context, peer)
        }
        "disconnect" -> {
            // false from disconnect is reported as "offline".
            if (!Grants.disconnect(context, request.getString("connection")))
                JSONObject().put("error", "offline")
            else state(context, peer)
        }
        "revoke" -> {
            Grants.revoke(context, request.getString("grant"))
            state(context, peer)
        }
        "grant-answer" -> {
            // false is reported as "no-request".
            if (!Grants.answerFromIphone(context, request.getString("grant"), request.getBoolean("allow")))
                JSONObject().put("error", "no-request")
            else state(context, peer)
        }
        "answer" -> {
            AskPrompt.answerFor(context, request.getString("package"),
                request.optString("assistant"), request.getString("answer"), "iphone")
            state(context, peer)
        }
        "stop-assistant" -> { AgentState.stop(context); summary(context) }
        "unlock-pin" -> if (!AssistantUnlock.save(context, request.getString("pin")))
            JSONObject().put("error", "bad-pin") else state(context, peer)
        "unlock-off" -> { AssistantUnlock.forget(context); state(context, peer) }
        "set-forwarding" -> {
            NotifyPipeline.setForwarding(context, peer, request.getBoolean("on"))
            TongsService.instance?.statusChanged()
            state(context, peer)
        }
        else -> JSONObject().put("error", "unknown-op")
    }

    /** Recent activity grouped into tasks (at most 50), shared by [state] and [summary]. Launcher
     *  packages get no label. */
    private fun tasks(context: Context): JSONArray {
        // Scans up to 1000 log entries and keeps the first 50 grouped tasks. summary forwards only
        // the first 10 of those.
        val tasks = ActivityTasks.group(ActivityLog.recent(context, 1000)) {
            if (AgentTools.isLauncher(context, it)) null else AgentTools.label(context, it)
        }.take(50)
        return JSONArray().apply {
            tasks.forEach {
                put(JSONObject()
                    .put("assistant", it.assistant).put("app", it.app)
                    .put("started", it.started).put("ended", it.ended).put("actions", it.actions))
            }
        }
    }

    /** The origin to show: what the Grant recorded, else a live match by connection, else blank. */
    private fun originOf(g: Grants.Grant): String =
        g.origin.ifEmpty {
            // Empty string when no live connection matches either.
            Grants.connections.value.firstOrNull { it.connection == g.connection }?.origin ?: ""
        }

    /** The thin view: grant identities (assistant + origin only), the off count, the first ten
     *  activity tasks, and the live working state while an assistant is active. */
    private fun summary(context: Context): JSONObject {
        Grants.load(context)
        val grants = JSONArray().apply {
            Grants.list.value.forEach { g ->
                put(JSONObject().put("assistant", g.assistant).put("origin", originOf(g)))
            }
        }
        // Here "off" is only a count. state sends the full list of off connections.
        val out = JSONObject()
            .put("grants", grants)
            .put("off", Grants.offConnections(context).size)
            .put("tasks", tasks(context).let { a ->
                JSONArray().apply { for (i in 0 until minOf(10, a.length())) put(a[i]) }
            })
        // Only while an assistant is active.
        if (AgentState.active) out.put("working", JSONObject()
            .put("assistant", AgentState.assistant ?: "An assistant")
            .put("app", AgentState.app)
            .put("since", AgentState.since))
        return out
    }

    /** The whole grant/connection/mode picture, plus how this peer is set up to receive. */
    private fun state(context: Context, peer: String): JSONObject {
        Grants.load(context)
        val grants = JSONArray().apply {
            Grants.list.value.forEach { g ->
                put(JSONObject().put("id", g.id).put("connection", g.connection)
                    .put("assistant", g.assistant)
                    .put("origin", originOf(g)).put("created", g.created)
                    .put("last_used", g.lastUsed))
            }
        }
        val off = JSONArray().apply {
            Grants.offConnections(context).forEach { c ->
                put(JSONObject().put("connection", c.connection).put("assistant", c.assistant)
                    .put("origin", c.origin))
            }
        }
        // The app list comes from AgentTools.listApps.
        val apps = AgentTools.listApps(context)
        // "apps" falls back to an empty array when listApps returns no "apps" key.
        val out = JSONObject()
            .put("mode", Rules.mode(context).name)
            .put("apps", apps.optJSONArray("apps") ?: JSONArray())
            .put("grants", grants)
            .put("off", off)
            .put("name", DeviceName.current(context))
            .put("signed_in", Account.info.value != null)
        // The "account" object is present only while signed in, the same check that sets
        // "signed_in".
        Account.info.value?.let {
            out.put("account", JSONObject().put("id", it.id).put("email", it.email).put("via", it.via))
        }
        out.put("tasks", tasks(context))
        // App label only while an assistant is active.
        if (AgentState.active && AgentState.app.isNotEmpty())
            out.put("working_app", AgentState.app)
        // This peer's forwarding state.
        val forwarding = NotifyPipeline.forwarding(context, peer)
        out.put("activity", ActivityLog.toJson(context, 100))
            .put("unlock", JSONObject().put("enabled", AssistantUnlock.enabled(context))
                .put("failed", AssistantUnlock.failed(context)))
            .put("forwarding", forwarding)
            .put("notify_apps",
                NotifyPipeline.notifyApps(context))
        // "once_only" is left out for non-finance apps rather than set to false.
        val ask = JSONArray().apply {
            AskPrompt.pendingAsks(context).forEach { a ->
                put(JSONObject().put("package", a.pkg).put("app", a.app)
                    .put("assistant", a.assistant).put("expires", a.expires)
                    // Finance apps are offered once-only.
                    .also { o -> if (Rules.isFinance(context, a.pkg)) o.put("once_only", true) })
            }
        }
        out.put("asks", ask)
        // Pending consent requests from agents.
        out.put("connect_requests", Grants.pendingRequests(context))
        // When Tongs last unlocked and by whom.
        val unlock = AssistantUnlock.lastUnlock(context)
        out.put("unlocked_at", unlock.first)
        out.put("unlocked_by", unlock.second)
        return out
    }
}
