package com.galrilor.app.signal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import com.galrilor.app.agent.AgentState
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.notify.ActiveNotifications
import com.galrilor.app.notify.NotifyPipeline
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.PairingStore
import org.json.JSONObject
import kotlin.math.abs

/**
 * Sends this phone's battery status, name, assistant state and waiting
 * notifications, sealed per peer, to paired iPhones.
 *
 * Battery events are coalesced locally: small level changes are ignored and
 * sends are throttled.
 */
class DeviceStatus(
    private val context: Context,
    private val send: (JSONObject) -> Boolean,
) {
    /**
     * lastLevel -1 means nothing has been sent yet. These three fields change only after a send
     * succeeds, so a failed send leaves the next battery event free to retry.
     */
    private var lastSentAt = 0L
    private var lastLevel = -1
    private var lastCharging: Boolean? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val (level, charging) = read(intent) ?: return
            // The first event is never minor. A move under 5 points with the same charging state
            // is ignored: 80 to 84 is dropped, 80 to 85 is sent.
            val minorChange = lastLevel >= 0 && abs(level - lastLevel) < 5 && charging == lastCharging
            if (minorChange) return
            val sinceMs = SystemClock.elapsedRealtime() - lastSentAt
            // Inside the 60 s window even a large change is dropped, not deferred; a later battery
            // event or an explicit sendAll carries it.
            if (sinceMs < THROTTLE_MS) return
            sendAll()
        }
    }

    fun start() {
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun stop() {
        // unregisterReceiver throws if the receiver is not registered, for example when stop runs
        // before start or twice.
        runCatching { context.unregisterReceiver(receiver) }
    }

    /** Sends the current summary to every paired device. */
    fun sendAll() {
        // Each peer gets its own copy sealed with that peer's androidToIphone key, and battery
        // state is re-read per peer.
        for (peer in PairingStore.peers(context)) sendTo(peer.deviceId)
    }

    /** Sends the current summary to one paired iPhone. */
    fun sendTo(deviceId: String) {
        val peer = PairingStore.peer(context, deviceId) ?: return
        // A null receiver returns the current sticky battery broadcast without registering
        // anything. If there is none, nothing is sent.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val (level, charging) = read(intent) ?: return
        val payload = JSONObject()
            .put("b", level)
            .put("c", charging)
            .put("t", System.currentTimeMillis())
            .put("n", DeviceName.current(context))
            .put("nt", DeviceName.renamedAt(context))
        if (AgentState.active) {
            payload.put("u", JSONObject()
                .put("a", AgentState.assistant ?: "An assistant")
                .put("p", AgentState.app)
                .put("s", AgentState.since))
        }
        val androidToIphone = PairingStore.sessionKeys(context, peer).androidToIphone
        // Notification attention. `w` is omitted when the active notifications
        // are not known; it is an empty array when forwarding to this device is off.
        if (ActiveNotifications.known) {
            payload.put(
                "w",
                // With forwarding off, send an empty list so the iPhone clears
                // what it shows instead of keeping stale cards.
                if (!NotifyPipeline.forwarding(context, deviceId)) {
                    org.json.JSONArray()
                } else {
                    ActiveNotifications.summary(
                        { NotifyPipeline.appMuted(context, it) },
                        { NotifyPipeline.waitingIcon(context, androidToIphone, it) },
                    )
                },
            )
        }
        val envelope = JSONObject()
            .put("type", "status")
            .put("to", deviceId)
            .put("box", TongsCrypto.b64u(TongsCrypto.seal(androidToIphone, "status", payload.toString().toByteArray(Charsets.UTF_8))))
        // The send callback returns false while signaling is not ready. Coalescing state then
        // stays as it was.
        if (send(envelope)) {
            lastLevel = level
            lastCharging = charging
            lastSentAt = SystemClock.elapsedRealtime()
        }
    }

    private fun read(intent: Intent): Pair<Int, Boolean>? {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // Scales to a percentage with truncation: level 150 of scale 200 gives 75.
        return (level * 100 / scale) to charging
    }

    private companion object {
        const val THROTTLE_MS = 60_000L
    }
}
