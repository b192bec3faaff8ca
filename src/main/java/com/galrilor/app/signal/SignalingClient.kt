package com.galrilor.app.signal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.galrilor.app.HealthLog
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.pairing.PairingStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.InvalidCipherTextException
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Maintains the Tongs signaling connection, reconnecting with backoff after a
 * drop and immediately after a network change.
 */
class SignalingClient(private val context: Context, private val url: String) {
    interface Listener {
        @Throws(InvalidCipherTextException::class, JSONException::class)
        fun onMessage(message: JSONObject)
    }

    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * Socket and listener state is mutated only on this thread. WebSocket callbacks are posted
     * here rather than handled on OkHttp's threads.
     */
    private val thread = HandlerThread("tongs-signal").apply { start() }
    private val handler = Handler(thread.looper)
    private var socket: WebSocket? = null
    private var stopped = false
    private var backoffMs = INITIAL_BACKOFF_MS
    private val listeners = mutableListOf<Listener>()
    private val retry = Runnable { open() }

    /** Live link state for the UI: `true` once the server has sent `ready`. */
    @Volatile
    var connected = false
        private set

    /** Last thing to go wrong, for the UI to show when it is not connected. */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Protocol version the server reported in its last `ready`. `1` until the
     * first `ready`, and when the server sends no version.
     */
    @Volatile
    var serverProto = 1
        private set

    /**
     * Returns false once the thread has quit, so start after stop does nothing.
     */
    fun start(): Boolean = handler.post { open(); watchNetwork() }

    fun stop(): Boolean = handler.post {
        stopped = true
        runCatching { networkCallback?.let { connectivity.unregisterNetworkCallback(it) } }
        socket?.close(1000, null)
        socket = null
        connected = false
        // Messages already due still run, so they see stopped set. A pending delayed retry is
        // dropped.
        thread.quitSafely()
    }

    fun addListener(listener: Listener): Boolean = handler.post { listeners.add(listener) }

    /**
     * Callable from any thread. Returns false until `ready` arrives and after any drop.
     */
    fun send(message: JSONObject): Boolean = socket?.let { connected && it.send(message.toString()) } == true

    private fun open() {
        if (stopped) return
        Log.i(TAG, "connecting $url")
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Callbacks from a socket that has been replaced are ignored. Without this, a
                // cancelled socket's failure would clear the new socket and schedule an extra
                // retry.
                handler.post { if (webSocket === socket) receive(webSocket, JSONObject(text)) }
            }

            // onFailure covers connection errors; onClosed covers clean closes:
            // both must trigger a retry.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post { if (webSocket === socket) dropped("${t.javaClass.simpleName}: ${t.message}") }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post { if (webSocket === socket) dropped("closed $code $reason") }
            }
        })
    }

    @Throws(JSONException::class)
    private fun receive(webSocket: WebSocket, message: JSONObject) {
        when (message.optString("type")) {
            "challenge" -> {
                val identity = PairingStore.identity(context)
                val nonce = TongsCrypto.fromB64u(message.getString("nonce"))
                webSocket.send(
                    JSONObject()
                        .put("type", "auth")
                        .put("device", identity.deviceId)
                        .put("key", TongsCrypto.b64u(identity.ed25519Public))
                        .put("platform", "android")
                        .put("proto", PROTO_VERSION)
                        // Name shown for this phone on the other side.
                        .put("name", PairingStore.deviceName())
                        .put("sig", TongsCrypto.b64u(identity.sign("auth", nonce)))
                        .toString(),
                )
                // The challenge is answered here and not passed to listeners.
                return
            }

            "ready" -> {
                // Record the server's protocol version before listeners react
                // to `ready`.
                serverProto = message.optInt("proto", 1)
                connected = true
                lastError = null
                backoffMs = INITIAL_BACKOFF_MS
                Log.i(TAG, "ready")
                HealthLog.event("signal", "ready")
            }

            "error" -> {
                // Only the `auth` code, meaning this phone was refused, is
                // kept for the UI.
                if (message.optString("code") == "auth") {
                    lastError = "The server rejected this phone"
                }
            }
        }
        // The message reaches listeners after the state above is updated. A throwing listener is
        // logged and does not stop the rest.
        listeners.toList().forEach { listener -> runCatching { listener.onMessage(message) }.onFailure { Log.w(TAG, "listener", it) } }
    }

    private fun dropped(reason: String) {
        Log.i(TAG, "dropped: $reason")
        HealthLog.event("signal", "dropped: $reason")
        connected = false
        lastError = reason
        socket = null
        if (stopped) return
        // The delay used is the value before doubling: 1 s, 2 s, 4 s and so on, capped at 60 s,
        // then reset to 1 s on `ready`.
        handler.postDelayed(retry, backoffMs)
        backoffMs = (backoffMs shl 1).coerceAtMost(MAX_BACKOFF_MS)
    }

    // --- Network watching ---

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var currentNetwork: Network? = null

    /**
     * Android switches networks quietly and the old socket can wait on the
     * read indefinitely (`readTimeout(0s)`), so reconnect as soon as the
     * default network changes.
     */
    private fun watchNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    val previous = currentNetwork
                    currentNetwork = network
                    // The first callback is just the initial network being
                    // reported; only a *change* justifies tearing down a live
                    // socket.
                    if (stopped || previous == null || previous == network) return@post
                    HealthLog.event("signal", "network changed, reconnecting")
                    reconnectNow()
                }
            }
        }
        // If registration fails, reconnects rely on backoff alone, and stop has no callback to
        // unregister.
        runCatching { connectivity.registerDefaultNetworkCallback(callback, handler) }
            .onSuccess { networkCallback = callback }
            .onFailure { Log.w(TAG, "network callback", it) }
    }

    /** Reconnects immediately if we are not connected, rather than waiting out the backoff. */
    fun wakeNow() = handler.post {
        // A socket that is open but still waiting for `ready` counts as not connected and is
        // replaced.
        if (stopped || connected) return@post
        reconnectNow()
    }

    private fun reconnectNow() {
        // Removing the pending backoff retry stops it from opening a second socket alongside the
        // one opened below.
        handler.removeCallbacks(retry)
        backoffMs = INITIAL_BACKOFF_MS
        val dead = socket
        // Clearing socket before cancel makes the cancelled socket's onFailure fail the identity
        // check, so it triggers no dropped or retry.
        socket = null
        connected = false
        // cancel(), not close(): there is no point waiting for a CLOSE frame
        // from a connection we already know is gone.
        dead?.cancel()
        open()
    }

    private companion object {
        const val TAG = "Signaling"
        const val MAX_BACKOFF_MS = 60_000L
        const val INITIAL_BACKOFF_MS = 1_000L
        /** The `proto` this build advertises in `auth`. */
        const val PROTO_VERSION = 2
    }
}
