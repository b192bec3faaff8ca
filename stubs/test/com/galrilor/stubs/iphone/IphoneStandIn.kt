// Stands in for the paired iPhone (its companion app): it connects to the relay with its own
// identity, pairs from the phone's tongs://pair link, opens what the phone seals for it (pushes,
// status, results, blobs) and sends replies, agent requests and status requests sealed as the
// iPhone does. Crypto is the app's own TongsCrypto. Given the platform "android", it stands in
// for another Android phone of the account instead, talking to the relay as a phone does.
package com.galrilor.stubs.iphone

import com.galrilor.app.crypto.TongsCrypto
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class IphoneStandIn(private val url: String, val name: String = "Test iPhone", private val platform: String = "ios") {
    /** One message the phone sent, opened: its type, sender and opened body. */
    class Received(val type: String, val from: String, val body: JSONObject)

    val identity = TongsCrypto.Identity.generate()
    val deviceId: String get() = identity.deviceId
    private val http = OkHttpClient()
    private var socket: WebSocket? = null
    private val ready = LinkedBlockingQueue<Boolean>()
    private val inbox = LinkedBlockingQueue<Received>()
    private var pairing: Triple<String, ByteArray, Map<String, String>>? = null // room, pair key, link fields
    private val paired = LinkedBlockingQueue<String>()

    /** The paired phone's id and this pairing's keys, once paired. */
    var phone: String? = null; private set
    var keys: TongsCrypto.SessionKeys? = null; private set

    fun connect() {
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, JSONObject(text))
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { ready.offer(false) }
        })
        check(ready.poll(10, TimeUnit.SECONDS) == true) { "relay did not get ready" }
    }

    fun close() { socket?.close(1000, null); socket = null }

    /** Pairs from a `tongs://pair` link and returns the safety code this iPhone shows. */
    fun pair(link: String): String {
        val query = URI(link).rawQuery.split('&').associate { p ->
            p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8")
        }
        val secret = TongsCrypto.fromB64u(query.getValue("s"))
        val room = TongsCrypto.pairRoom(secret)
        val key = TongsCrypto.pairKey(secret)
        pairing = Triple(room, key, query)
        val request = JSONObject().put("e", TongsCrypto.b64u(identity.ed25519Public))
            .put("x", TongsCrypto.b64u(identity.x25519Public)).put("n", name)
        send(JSONObject().put("type", "pair-request").put("room", room)
            .put("box", TongsCrypto.b64u(TongsCrypto.seal(key, "pair-request", request.toString().toByteArray()))))
        return paired.poll(10, TimeUnit.SECONDS) ?: error("no pair-confirm")
    }

    /** The next message of [type] the phone sent, opened. */
    fun next(type: String, timeoutMs: Long = 10_000): Received {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            val r = inbox.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS) ?: error("no $type within $timeoutMs ms")
            if (r.type == type) return r
        }
    }

    /** A blob the phone uploaded, opened (a PNG). */
    fun blob(id: String): ByteArray {
        val base = url.replaceFirst("ws://", "http://").substringBefore("/v1/")
        val box = http.newCall(Request.Builder().url("$base/v1/blobs/$id").build()).execute().use { it.body!!.string() }
        return TongsCrypto.open(keys!!.androidToIphone, "blob", TongsCrypto.fromB64u(box))
    }

    /** Replies [text] to the phone's notification [key]; returns the request id. */
    fun reply(key: String, text: String): String {
        val id = UUID.randomUUID().toString()
        sendSealed("reply", JSONObject().put("id", id).put("k", key).put("text", text))
        return id
    }

    /** An AgentRemote request ({"op": ...}); returns the request id. */
    fun agent(request: JSONObject): String {
        val id = UUID.randomUUID().toString()
        sendSealed("agent", JSONObject(request.toString()).put("id", id))
        return id
    }

    /** Signs this iPhone in to the relay's account with an email and password. */
    fun signIn(email: String, password: String) {
        send(JSONObject().put("type", "account-nonce").put("id", UUID.randomUUID().toString()))
        val nonce = next("account-nonce").body.getString("nonce")
        send(JSONObject().put("type", "account-signin").put("id", UUID.randomUUID().toString())
            .put("provider", "password").put("email", email).put("token", password)
            .put("sig", TongsCrypto.b64u(identity.sign("account", "$nonce\n$password".toByteArray()))))
        check(next("account").body.optJSONObject("account") != null) { "sign-in refused" }
    }

    fun requestStatus() = sendSealed("status-request", JSONObject())

    /** Removes the phone from this iPhone; the relay tells the phone. */
    fun unpair() {
        send(JSONObject().put("type", "unpaired").put("to", phone))
        phone = null; keys = null
    }

    /** Remote-screen and other sealed messages, label = type. */
    fun sendSealed(type: String, body: JSONObject) {
        val box = TongsCrypto.seal(keys!!.iphoneToAndroid, type, body.toString().toByteArray())
        send(JSONObject().put("type", type).put("to", phone).put("box", TongsCrypto.b64u(box)))
    }

    fun send(m: JSONObject) = check(socket?.send(m.toString()) == true) { "not connected" }

    private fun receive(ws: WebSocket, m: JSONObject) {
        val type = m.optString("type")
        val from = m.optString("from")
        when (type) {
            "challenge" -> ws.send(JSONObject().put("type", "auth").put("device", deviceId)
                .put("key", TongsCrypto.b64u(identity.ed25519Public)).put("platform", platform).put("proto", 2)
                .put("name", name).put("sig", TongsCrypto.b64u(identity.sign("auth", TongsCrypto.fromB64u(m.getString("nonce")))))
                .toString())
            "ready" -> ready.offer(true)
            "pair-confirm" -> {
                val (room, key, link) = pairing ?: return
                if (m.optString("room") != room) return
                val confirm = JSONObject(String(TongsCrypto.open(key, "pair-confirm", TongsCrypto.fromB64u(m.getString("box")))))
                val androidE = TongsCrypto.fromB64u(link.getValue("e"))
                val androidX = TongsCrypto.fromB64u(link.getValue("x"))
                check(TongsCrypto.deviceId(androidE) == from) { "confirm from another device" }
                phone = from
                keys = TongsCrypto.sessionKeys(identity.x25519Private, androidX, androidX25519 = androidX, iphoneX25519 = identity.x25519Public)
                pairing = null
                inbox.offer(Received(type, from, confirm))
                paired.offer(keys!!.checkCodeDisplay)
            }
            "push", "status", "reply-result", "agent-result" -> {
                val k = keys ?: return
                if (from != phone) return
                val label = if (type == "push") "notify" else type
                val body = runCatching { JSONObject(String(TongsCrypto.open(k.androidToIphone, label, TongsCrypto.fromB64u(m.getString("box"))))) }
                    .getOrElse { return }
                inbox.offer(Received(type, from, body))
            }
            else -> {
                val k = keys
                val body = if (k != null && m.has("box") && from == phone) runCatching {
                    JSONObject(String(TongsCrypto.open(k.androidToIphone, type, TongsCrypto.fromB64u(m.getString("box")))))
                }.getOrDefault(m) else m
                inbox.offer(Received(type, from, body))
            }
        }
    }

    companion object {
        /** Runs alone: `IphoneStandIn <tongs://pair link> [relay url]`; pairs, prints the safety code and what arrives. */
        @JvmStatic
        fun main(args: Array<String>) {
            val link = args.firstOrNull() ?: error("usage: IphoneStandIn <tongs://pair link> [relay url]")
            val relay = args.getOrNull(1) ?: URLDecoder.decode(URI(link).rawQuery.split('&')
                .first { it.startsWith("r=") }.substringAfter('='), "UTF-8")
            val iphone = IphoneStandIn(relay)
            iphone.connect()
            println("safety code: ${iphone.pair(link)}")
            while (true) {
                val r = iphone.inbox.take()
                println("${r.type} from ${r.from}: ${r.body}")
            }
        }
    }
}
