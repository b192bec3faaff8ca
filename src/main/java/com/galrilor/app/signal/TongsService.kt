package com.galrilor.app.signal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.galrilor.app.BuildConfig
import com.galrilor.app.R
import com.galrilor.app.account.Account
import com.galrilor.app.agent.AgentRemote
import com.galrilor.app.agent.Grants
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.notify.NotifyPipeline
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.IphoneRemoval
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.rtc.RtcHost
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay connection every remote job goes through: it owns the [SignalingClient] and the
 * [DeviceStatus] sent over it, and hands each incoming message to the handler it belongs to.
 * Runs in the foreground while the app is set up with a paired iPhone or assistants.
 */
class TongsService : Service(), SignalingClient.Listener {
    private lateinit var client: SignalingClient
    private lateinit var status: DeviceStatus

    override fun onCreate() {
        super.onCreate()
        client = SignalingClient(this, serverUrl(this))
        status = DeviceStatus(this) { send(it) }
        client.addListener(this)
        instance = this
        client.start()
        status.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // A later start while running (a wake, the app opening) reconnects at once if the link is down.
        if (startId > 1) client.wakeNow()
        return START_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        status.stop()
        client.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Callable from any thread; false while the relay is not ready. */
    fun send(message: JSONObject): Boolean = client.send(message)

    fun isConnected(): Boolean = client.connected

    fun serverProto(): Int = client.serverProto

    /** Reconnects now rather than waiting out the backoff (a wake message). */
    fun wakeNow() {
        client.wakeNow()
    }

    /** Something the status carries changed: send it to every paired iPhone. */
    fun statusChanged() = status.sendAll()

    fun sendStatus() = status.sendAll()

    /** Ask the relay to pass pair requests for [room] to this phone. */
    fun openPairingRoom(room: String, persistent: Boolean = false) {
        send(JSONObject().put("type", "pair-open").put("room", room).put("persistent", persistent))
    }

    /** The Firebase token the relay wakes this phone with; sent now and on every ready. */
    fun sendPushToken(token: String) {
        send(JSONObject().put("type", "push-token").put("token", token))
    }

    override fun onMessage(message: JSONObject) {
        val type = message.optString("type")
        // Remote-screen signalling belongs to the session host.
        if (type.startsWith("rtc")) { RtcHost.handle(this, message); return }
        if (Account.onMessage(message)) return
        if (DeviceName.onMessage(message)) return
        if (Grants.onMessage(this, message)) return
        val from = message.optString("from")
        when (type) {
            "ready" -> {
                // An offer opened before the link was up gets its room now.
                PairingSession.currentRoom()?.let { openPairingRoom(it, PairingSession.currentIsPersistent()) }
                getSharedPreferences(PREFS, MODE_PRIVATE).getString("push_token", null)?.let { sendPushToken(it) }
                NotifyPipeline.flush()
                status.sendAll()
            }
            "pair-request" -> pairRequest(message)
            "agent" -> AgentRemote.handle(this, from, TongsCrypto.fromB64u(message.getString("box")))
            "reply" -> NotifyPipeline.handleReply(this, from, TongsCrypto.fromB64u(message.getString("box")))
            "status-request" -> statusRequest(from, TongsCrypto.fromB64u(message.getString("box")))
            "blob-stored" -> NotifyPipeline.blobStored(this, message.getString("id"))
            "unpaired" -> {
                // The paired iPhone removed this phone: drop it here too and tell the user.
                val peer = PairingStore.peer(this, from) ?: return
                PairingStore.removePeer(this, peer.deviceId)
                IphoneRemoval.record(this, DeviceName.current(this), message.optLong("at", System.currentTimeMillis()))
            }
        }
    }

    /** A paired iPhone asks for the status now; the sealed request proves it is that iPhone. */
    private fun statusRequest(from: String, box: ByteArray) {
        val peer = PairingStore.peer(this, from) ?: return
        runCatching { TongsCrypto.open(PairingStore.sessionKeys(this, peer).iphoneToAndroid, "status-request", box) }
            .onSuccess { status.sendTo(peer.deviceId) }
            .onFailure { Log.w(TAG, "status request failed to open") }
    }

    /** A pair request in the open room: answer with the sealed confirm and the peers it displaced. */
    private fun pairRequest(message: JSONObject) {
        val from = message.getString("from")
        val room = message.getString("room")
        val accepted = PairingSession.accept(this, room, TongsCrypto.fromB64u(message.getString("box")), expectedId = from)
        if (accepted == null) {
            Log.w(TAG, "pair request refused")
            return
        }
        send(JSONObject().put("type", "pair-confirm").put("to", from).put("room", room)
            .put("box", TongsCrypto.b64u(accepted.confirm))
            .put("displaced", JSONArray(accepted.displaced)))
        status.sendTo(from)
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Connection", NotificationManager.IMPORTANCE_MIN))
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, NOTIFICATION_ID, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tongs)
            .setContentTitle("Tongs is running")
            .setContentText("Connected to your iPhone and assistants")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "TongsService"
        private const val CHANNEL = "tongs_service"
        private const val NOTIFICATION_ID = 3001
        internal const val PREFS = "signal"

        /** The running service, or null when it is not running. */
        @Volatile
        var instance: TongsService? = null
            private set

        /** Starts the service if it is not running; a start while running only wakes the link. */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, TongsService::class.java))
        }

        /** The relay's WebSocket URL, a build setting. */
        fun serverUrl(context: Context): String = BuildConfig.SERVER_URL
    }
}
