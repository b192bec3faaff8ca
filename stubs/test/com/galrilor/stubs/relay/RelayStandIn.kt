// Stands in for the relay server (WebSocket signalling on /v1/ws, blobs, accounts, plans,
// device names, AI connections and POST /v1/events) on 127.0.0.1, for the tests and the start
// example. A caller may act as an AI assistant: open a connection, request a grant, call tools.
package com.galrilor.stubs.relay

import com.galrilor.app.crypto.TongsCrypto
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn private constructor(val port: Int) {
    class Device(val id: String, val key: ByteArray, val platform: String, var name: String) {
        var socket: PlainServer.Conn? = null
        var account: String? = null
        var pushToken: String? = null
        var nonce: String? = null
        /** The iPhone whose account this phone joined, if it joined that way. */
        var via = ""
        val held = mutableListOf<JSONObject>()
    }
    class Account(val id: String) {
        /** When the 7-day trial started (the account's first allowed grant); 0 before that. */
        var trialStarted = 0L
        val identities = mutableListOf<Pair<String, String>>() // provider to email
        val devices = linkedSetOf<String>()
    }
    class Connection(val id: String, val account: String, val assistant: String, val origin: String)
    class Grant(val id: String, val connection: String, val device: String, val statement: String) {
        var state = "pending"
    }

    private lateinit var server: PlainServer
    private val devices = HashMap<String, Device>()
    private val accounts = HashMap<String, Account>()
    private val passwords = HashMap<String, String>()
    private val rooms = HashMap<String, Pair<String, Boolean>>() // room to (owner, persistent)
    private val pairs = HashMap<String, String>() // iPhone to Android, and back
    private val connections = LinkedHashMap<String, Connection>()
    private val grants = LinkedHashMap<String, Grant>()
    private val toolCalls = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    private val blobs = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<PlainServer.Conn, ByteArray>()

    /** Usage batches posted to /v1/events. */
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Called when a message is held for an offline device that gave a push token (the FCM wake). */
    @Volatile var onWake: ((deviceId: String, token: String) -> Unit)? = null
    /** While true the WebSocket endpoint refuses connections (the relay is unreachable). */
    @Volatile var refusing = false
    /** WebSocket connection attempts seen, refused ones included. */
    val attempts = java.util.concurrent.atomic.AtomicInteger()

    fun stop() = server.stop()

    /** A sign-in with this email and password will be accepted. */
    fun addPasswordUser(email: String, password: String) = synchronized(this) { passwords[email] = password }

    fun online(deviceId: String): Boolean = synchronized(this) { devices[deviceId]?.socket != null }

    fun accountOf(deviceId: String): String? = synchronized(this) { devices[deviceId]?.account }

    fun roomOwner(room: String): String? = synchronized(this) { rooms[room]?.first }

    fun nameOf(deviceId: String): String? = synchronized(this) { devices[deviceId]?.name }

    fun pushToken(deviceId: String): String? = synchronized(this) { devices[deviceId]?.pushToken }

    /** The trial of [account] started at [at]: a test sets a start in the past. */
    fun startTrial(account: String, at: Long) = synchronized(this) { accounts[account]?.let { startTrial(it, at) } }

    /** Drops [deviceId]'s connection abruptly, as a network cut would. */
    fun drop(deviceId: String) = synchronized(this) { devices[deviceId]?.let { d -> d.socket?.abort(); d.socket = null } }

    // --- the AI assistant's side ---

    /** An assistant connects to [account]: every device of the account is told. */
    fun openConnection(account: String, assistant: String, origin: String): String = synchronized(this) {
        val c = Connection("c-" + UUID.randomUUID().toString().take(8), account, assistant, origin)
        connections[c.id] = c
        accounts[account]?.devices?.forEach { sendConnections(it) }
        c.id
    }

    /** The assistant asks to use [device] through [connection]; returns the grant id. */
    fun requestGrant(connection: String, device: String): String = synchronized(this) { grantRequest(connections.getValue(connection), device) }

    fun grantState(grant: String): String? = synchronized(this) { grants[grant]?.state }

    /** Calls [tool] with [grant] and waits for the phone's result. */
    fun callTool(grant: String, tool: String, args: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
        val id = UUID.randomUUID().toString()
        val future = CompletableFuture<JSONObject>()
        synchronized(this) {
            val g = grants[grant]
            val c = g?.let { connections[it.connection] }
            // A paused account's assistants reach no phone.
            if (c != null && accounts[c.account]?.let { assistants(it) } == false)
                return JSONObject().put("error", "paused").put("message", "AI Control is paused for this account.")
            toolCalls[id] = future
            val device = g?.device ?: devices.values.firstOrNull { it.platform == "android" }?.id ?: error("no phone")
            deliver(device, JSONObject().put("type", "tool-call").put("id", id).put("data", JSONObject()
                .put("tool", tool).put("grant", grant).put("args", args).put("assistant", c?.assistant ?: "Assistant")))
        }
        return future.get(timeoutMs, TimeUnit.MILLISECONDS).also { toolCalls.remove(id) }
    }

    // --- transport ---

    private fun start() {
        server = PlainServer(port, http = { method, path, body ->
            when {
                path == "/v1/events" && method == "POST" -> { events.add(JSONObject(String(body))); 200 to "{}" }
                path.startsWith("/v1/blobs/") -> blobs[path.substringAfterLast('/')]?.let { 200 to it } ?: (404 to "{}")
                else -> 404 to "{}"
            }
        }, upgrade = { path ->
            attempts.incrementAndGet()
            if (refusing || !path.startsWith("/v1/ws")) null else ::open
        })
    }

    /** A new connection: challenge it; the first message must be the signed auth. */
    private fun open(ws: PlainServer.Conn) {
        var device: Device? = null
        ws.onText = { text ->
            val m = JSONObject(text)
            synchronized(this) {
                val d = device
                if (d == null) device = auth(ws, m) else if (d.socket === ws) receive(d, m)
            }
        }
        ws.onGone = { synchronized(this) { device?.let { if (it.socket === ws) it.socket = null } } }
        val nonce = TongsCrypto.randomBytes(32).also { challenges[ws] = it }
        ws.send(JSONObject().put("type", "challenge").put("nonce", TongsCrypto.b64u(nonce)).toString())
    }

    private fun auth(ws: PlainServer.Conn, m: JSONObject): Device? {
        val nonce = challenges.remove(ws)
        val key = runCatching { TongsCrypto.fromB64u(m.getString("key")) }.getOrNull()
        val ok = m.optString("type") == "auth" && nonce != null && key != null && key.size == 32 &&
            TongsCrypto.deviceId(key) == m.optString("device") &&
            verify(key, "auth", nonce, TongsCrypto.fromB64u(m.optString("sig")))
        if (!ok) {
            ws.send(JSONObject().put("type", "error").put("code", "auth").toString())
            ws.close()
            return null
        }
        val d = devices.getOrPut(m.getString("device")) { Device(m.getString("device"), key!!, m.optString("platform"), m.optString("name")) }
        d.socket?.abort()
        d.socket = ws
        ws.send(JSONObject().put("type", "ready").put("proto", 2).toString())
        val held = d.held.toList()
        d.held.clear()
        held.forEach { ws.send(it.toString()) }
        return d
    }

    private fun verify(key: ByteArray, label: String, payload: ByteArray, sig: ByteArray): Boolean = runCatching {
        val v = Ed25519Signer()
        v.init(false, Ed25519PublicKeyParameters(key, 0))
        val msg = label.toByteArray() + byteArrayOf(0) + payload
        v.update(msg, 0, msg.size)
        v.verifySignature(sig)
    }.getOrDefault(false)

    /** Sends to [deviceId], or holds it until the device is back (waking a phone that can be woken). */
    private fun deliver(deviceId: String, m: JSONObject) {
        val d = devices[deviceId] ?: return
        val ws = d.socket
        if (ws != null && ws.send(m.toString())) return
        d.held.add(m)
        d.pushToken?.let { token -> onWake?.let { wake -> Thread { wake(deviceId, token) }.start() } }
    }

    private fun reply(d: Device, m: JSONObject, out: JSONObject) {
        if (m.has("id") && !out.has("id")) out.put("id", m.getString("id"))
        deliver(d.id, out)
    }

    private fun error(d: Device, m: JSONObject, code: String) = reply(d, m, JSONObject().put("type", "error").put("code", code))

    private fun receive(d: Device, m: JSONObject) {
        val type = m.optString("type")
        when (type) {
            "push" -> {
                val targets = m.optJSONArray("targets") ?: JSONArray().put(m)
                for (i in 0 until targets.length()) {
                    val t = targets.getJSONObject(i)
                    deliver(t.getString("to"), JSONObject().put("type", "push").put("from", d.id)
                        .put("box", t.getString("box")).put("collapse", t.optString("collapse")))
                }
            }
            "pair-open" -> rooms[m.getString("room")] = d.id to m.optBoolean("persistent")
            "pair-request" -> {
                val owner = rooms[m.getString("room")]?.first ?: return error(d, m, "no-room")
                deliver(owner, JSONObject(m.toString()).put("from", d.id))
            }
            "pair-confirm" -> {
                val room = m.optString("room")
                if (rooms[room]?.first == d.id && rooms[room]?.second == false) rooms.remove(room)
                val displaced = m.optJSONArray("displaced") ?: JSONArray()
                for (i in 0 until displaced.length()) {
                    pairs.remove(displaced.getString(i))
                    deliver(displaced.getString(i), JSONObject().put("type", "displaced").put("from", d.id))
                }
                pairs[m.getString("to")] = d.id; pairs[d.id] = m.getString("to")
                route(d, m)
                // The phone learns at once whether its new iPhone offers an account.
                deliver(d.id, accountMessage(d))
            }
            "blob-put" -> { blobs[m.getString("id")] = m.getString("box"); deliver(d.id, JSONObject().put("type", "blob-stored").put("id", m.getString("id"))) }
            "push-token" -> d.pushToken = m.getString("token")
            "device-name" -> {
                val name = m.optString("name").trim()
                val account = accounts[d.account] ?: return error(d, m, "no-account")
                if (name.isEmpty()) return error(d, m, "bad-name")
                if (account.devices.any { it != d.id && devices[it]?.name.equals(name, ignoreCase = true) }) return error(d, m, "name-taken")
                d.name = name
                deliver(d.id, JSONObject().put("type", "device-name-ok").put("name", name))
            }
            "account-nonce" -> { d.nonce = TongsCrypto.b64u(TongsCrypto.randomBytes(16)); reply(d, m, JSONObject().put("type", "account-nonce").put("nonce", d.nonce)) }
            "account-signin" -> signIn(d, m)
            "account-get" -> reply(d, m, accountMessage(d))
            "account-join" -> {
                val iphone = pairs[d.id]?.let { devices[it] }
                val account = iphone?.account?.let { accounts[it] } ?: return error(d, m, "no-account")
                joinAccount(d, account, via = iphone.id)
                pushEntitlement(d.id)
                reply(d, m, accountMessage(d))
            }
            "account-signout" -> { accounts[d.account]?.devices?.remove(d.id); d.account = null; pushEntitlement(d.id); reply(d, m, accountMessage(d)) }
            "account-delete" -> {
                accounts.remove(d.account)?.devices?.forEach { id ->
                    devices[id]?.account = null
                    pushEntitlement(id)
                    if (id != d.id) deliver(id, accountMessage(devices.getValue(id)))
                }
                reply(d, m, accountMessage(d))
            }
            "entitlement-get" -> reply(d, m, JSONObject().put("type", "entitlement").put("data", entitlement(d)))
            // No store purchase is verified here: the plan stays unpaid.
            "purchase" -> error(d, m, "unpaid")
            "grant-list" -> { sendConnections(d.id) }
            "grant-enable" -> {
                val c = connections[m.optString("id")]?.takeIf { it.account == d.account } ?: return error(d, m, "no-connection")
                val account = accounts.getValue(c.account)
                if (account.devices.any { it != d.id && devices[it]?.name == d.name }) return error(d, m, "name-taken")
                val others = grants.values.filter { it.connection == c.id && it.state == "allowed" && it.device != d.id && devices[it.device]?.platform == "android" }
                // Without Pro an assistant gets one Android phone of the account, during the trial too.
                if (others.isNotEmpty() && entitlement(d).optString("plan") != "pro") return error(d, m, "plan-androids")
                grantRequest(c, d.id)
            }
            "grant-confirm" -> {
                val g = grants[m.optString("id")]?.takeIf { it.device == d.id } ?: return error(d, m, "no-request")
                if (!verify(d.key, "grant", TongsCrypto.fromB64u(g.statement), TongsCrypto.fromB64u(m.optString("sig")))) return error(d, m, "bad-sig")
                g.state = "allowed"
                reply(d, m, JSONObject().put("type", "grant-ok"))
                sendConnections(d.id)
                connections[g.connection]?.let { accounts[it.account] }?.takeIf { it.trialStarted == 0L }
                    ?.let { startTrial(it, System.currentTimeMillis()) }
            }
            "grant-deny" -> grants[m.optString("id")]?.takeIf { it.device == d.id }?.state = "denied"
            "grant-revoke" -> { grants[m.optString("id")]?.takeIf { it.device == d.id }?.state = "revoked"; sendConnections(d.id) }
            "connection-revoke" -> {
                connections.remove(m.optString("id"))?.let { c -> grants.values.removeAll { it.connection == c.id } }
                accounts[d.account]?.devices?.forEach { sendConnections(it) }
            }
            "tool-result" -> toolCalls[m.optString("id")]?.complete(m.optJSONObject("data") ?: JSONObject())
            else -> if (m.has("to")) route(d, m) else error(d, m, "unknown-type")
        }
    }

    /** Anything addressed `to` a device goes on with `from` set to the sender. */
    private fun route(d: Device, m: JSONObject) {
        val to = m.getString("to")
        deliver(to, JSONObject(m.toString()).apply { remove("to") }.put("from", d.id))
    }

    private fun signIn(d: Device, m: JSONObject) {
        val nonce = d.nonce ?: return error(d, m, "nonce")
        d.nonce = null
        val token = m.optString("token")
        if (!verify(d.key, "account", "$nonce\n$token".toByteArray(), TongsCrypto.fromB64u(m.optString("sig")))) return error(d, m, "sign-in-failed")
        val provider = m.optString("provider")
        val email = when (provider) {
            "password" -> m.optString("email").takeIf { passwords[it] == token } ?: return error(d, m, "wrong-password")
            "google" -> {
                // The Google sign-in stand-in's ID token, its payload carrying the hashed nonce.
                val claims = standin.google.GoogleIdTokens.parse(token)
                if (claims == null || claims.optString("nonce") != sha256(nonce)) return error(d, m, "sign-in-failed")
                claims.optString("email")
            }
            else -> return error(d, m, "not-configured")
        }
        val current = accounts[d.account]
        val account = if (m.optBoolean("link") && current != null) current
            else accounts.values.firstOrNull { a -> a.identities.any { it.second == email } } ?: Account("a-" + UUID.randomUUID().toString().take(8)).also { accounts[it.id] = it }
        if (account.identities.none { it == provider to email }) account.identities.add(provider to email)
        joinAccount(d, account, via = "")
        pushEntitlement(d.id)
        reply(d, m, accountMessage(d))
        // The phones that joined through this device move with it.
        devices.values.filter { it.via == d.id && it.account != null && it.account != account.id }.forEach { phone ->
            joinAccount(phone, account, via = d.id)
            pushEntitlement(phone.id)
            deliver(phone.id, accountMessage(phone))
        }
    }

    private fun joinAccount(d: Device, account: Account, via: String) {
        accounts[d.account]?.devices?.remove(d.id)
        d.account = account.id
        account.devices.add(d.id)
        d.via = via
    }

    private fun accountMessage(d: Device): JSONObject {
        val a = accounts[d.account]
        val out = JSONObject().put("type", "account")
        if (a == null) {
            // A paired iPhone that is signed in offers its account.
            val iphone = pairs[d.id]?.takeIf { devices[it]?.account != null }
            return out.put("account", JSONObject.NULL).put("join", iphone ?: "")
        }
        return out.put("account", JSONObject().put("id", a.id).put("via", d.via)
            .put("identities", JSONArray(a.identities.map { JSONObject().put("provider", it.first).put("email", it.second) }))
            .put("devices", JSONArray(a.devices.map { JSONObject().put("id", it).put("name", devices[it]?.name) })))
    }

    /**
     * The free plan: no trial until the account's first grant is allowed, then a 7-day trial;
     * AI Control works until the trial has ended. Nothing is ever paid here.
     */
    private fun entitlement(d: Device): JSONObject {
        val a = accounts[d.account] ?: return JSONObject().put("plan", "free").put("signed_in", false)
        val trial = when {
            a.trialStarted == 0L -> "none"
            assistants(a) -> "active"
            else -> "ended"
        }
        return JSONObject().put("plan", "free").put("signed_in", true).put("enforce", true)
            .put("trial", trial).put("trial_days", 7).put("assistants", assistants(a))
            .put("trial_ends", if (a.trialStarted == 0L) 0 else a.trialStarted + TRIAL_MS)
    }

    private fun assistants(a: Account) = a.trialStarted == 0L || System.currentTimeMillis() < a.trialStarted + TRIAL_MS

    private fun startTrial(a: Account, at: Long) {
        a.trialStarted = at
        a.devices.forEach { pushEntitlement(it) }
    }

    /** Tells [deviceId] its plan, which changed. */
    private fun pushEntitlement(deviceId: String) {
        val d = devices[deviceId] ?: return
        deliver(deviceId, JSONObject().put("type", "entitlement").put("data", entitlement(d)))
    }

    private fun sendConnections(deviceId: String) {
        val d = devices[deviceId] ?: return
        val mine = grants.values.filter { it.device == deviceId && it.state == "allowed" }
        val list = connections.values.filter { it.account == d.account }.map { c ->
            val g = mine.firstOrNull { it.connection == c.id }
            JSONObject().put("connection", c.id).put("assistant", c.assistant).put("origin", c.origin)
                .put("state", if (g != null) "on" else "off").put("grant", g?.id ?: "")
        }
        deliver(deviceId, JSONObject().put("type", "connections").put("data", JSONArray(list)))
        deliver(deviceId, JSONObject().put("type", "grants").put("data", JSONArray(mine.map { JSONObject().put("grant", it.id).put("connection", it.connection) })))
    }

    private fun grantRequest(c: Connection, device: String): String {
        val statement = JSONObject().put("device", device).put("assistant", c.assistant).put("origin", c.origin)
            .put("connection", c.id).put("at", System.currentTimeMillis()).toString()
        val g = Grant("g-" + UUID.randomUUID().toString().take(8), c.id, device, TongsCrypto.b64u(statement.toByteArray()))
        grants[g.id] = g
        deliver(device, JSONObject().put("type", "grant-request").put("id", g.id).put("box", g.statement))
        return g.id
    }

    companion object {
        private const val TRIAL_MS = 7 * 86_400_000L

        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Starts a relay on 127.0.0.1:[port]. */
        @JvmStatic
        fun start(port: Int = System.getProperty("tongs.relay.port")?.toInt() ?: 18765): RelayStandIn =
            RelayStandIn(port).also { it.start() }

        /** Runs alone: `RelayStandIn [port]`, until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = start(args.firstOrNull()?.toInt() ?: 18765)
            println("relay stand-in on ws://127.0.0.1:${relay.port}/v1/ws")
            Thread.currentThread().join()
        }
    }
}
