package com.galrilor.app.pairing

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.signal.TongsService
import org.json.JSONObject

/**
 * Pairing offer state machine.
 */
object PairingSession {
    private const val TAG = "PairingSession"
    /**
     * Five minutes: 5 * 60_000 = 300,000 ms of elapsed realtime.
     */
    private const val VALID_MS = 5 * 60_000L

    /** The sealed pair confirmation and the ids of the peers it replaced. */
    class Accepted(val confirm: ByteArray, val displaced: List<String>)

    private class Pending(
        val secret: ByteArray,
        val room: String,
        val expiresAt: Long,
        val link: String,
        /** Persistent offers never expire and stay open after a reply. */
        val persistent: Boolean = false,
    )

    /**
     * Only one offer exists at a time, and each start replaces the previous one. It is volatile so
     * every thread sees the latest offer without locking.
     */
    @Volatile private var pending: Pending? = null
    private val listeners = mutableSetOf<(PairedPeer) -> Unit>()

    fun start(context: Context, relay: String): String {
        val secret = TongsCrypto.randomBytes(32)
        val room = TongsCrypto.pairRoom(secret)
        val link = link(context, secret, relay)
        // elapsedRealtime ignores wall-clock changes, so setting the clock cannot extend or
        // shorten an offer.
        pending = Pending(secret, room, SystemClock.elapsedRealtime() + VALID_MS, link)
        TongsService.instance?.openPairingRoom(room)
        return link
    }

    /** The link behind an open one-shot offer, or null when there is none. */
    fun currentLink(): String? = pending?.takeIf { p ->
        !p.persistent && SystemClock.elapsedRealtime() < p.expiresAt
    }?.link

    /**
     * Open a persistent offer whose secret comes from [PersistentPairing], so the
     * link never expires and the room stays open through repeated replies. Null
     * when no secret is available.
     */
    fun startPersistent(context: Context, relay: String): String? {
        val secret = PersistentPairing.instance?.secret(context) ?: return null
        val room = TongsCrypto.pairRoom(secret)
        val link = link(context, secret, relay)
        // Long.MAX_VALUE makes every expiry check pass, so the offer stays open until cancel or a
        // new start.
        pending = Pending(secret, room, Long.MAX_VALUE, link, persistent = true)
        TongsService.instance?.openPairingRoom(room, persistent = true)
        return link
    }

    /** True when the open offer is a persistent (non-expiring) one. */
    fun currentIsPersistent(): Boolean = pending?.persistent == true

    /** Build a tongs://pair link for [secret]; shared by both offer styles. */
    private fun link(context: Context, secret: ByteArray, relay: String): String {
        val identity = PairingStore.identity(context)
        return Uri.Builder()
            .scheme("tongs").authority("pair")
            .appendQueryParameter("v", "1")
            .appendQueryParameter("s", TongsCrypto.b64u(secret))
            .appendQueryParameter("e", TongsCrypto.b64u(identity.ed25519Public))
            .appendQueryParameter("x", TongsCrypto.b64u(identity.x25519Public))
            .appendQueryParameter("n", DeviceName.current(context))
            .appendQueryParameter("r", relay)
            .build().toString()
    }

    /**
     * Unlike currentLink, this also returns the room of a persistent offer.
     */
    fun currentRoom(): String? =
        pending?.takeIf { SystemClock.elapsedRealtime() < it.expiresAt }?.room

    fun cancel() {
        pending = null
    }

    /**
     * Zero when there is no offer or it has expired. A persistent offer reports a very large
     * value.
     */
    fun remainingMs(): Long =
        pending?.let { (it.expiresAt - SystemClock.elapsedRealtime()).coerceAtLeast(0) } ?: 0

    fun addListener(listener: (PairedPeer) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: (PairedPeer) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * Validate and consume a pair request received over the pairing room.
     *
     * When [expectedId] is set, the authenticated peer id must match it.
     * Returns [Accepted] on success (confirm sealed, store updated), or null
     * on failure.
     */
    fun accept(context: Context, room: String, box: ByteArray, expectedId: String? = null): Accepted? {
        val p = pending ?: return null
        // A late request clears the expired offer.
        if (SystemClock.elapsedRealtime() > p.expiresAt) { pending = null; return null }
        if (room != p.room) return null

        val pairKey = TongsCrypto.pairKey(p.secret)
        // A wrong key, a tampered box or a non-JSON payload all end here as null.
        val json = runCatching {
            JSONObject(TongsCrypto.open(pairKey, "pair-request", box).decodeToString())
        }.getOrElse {
            Log.w(TAG, "pair request failed to open")
            return null
        }
        val e = TongsCrypto.fromB64u(json.getString("e"))
        val x = TongsCrypto.fromB64u(json.getString("x"))
        require(e.size == 32 && x.size == 32) { "Invalid public key length" }
        // The device id is derived from the request's ed25519 key, so the expectedId check is tied
        // to that key.
        val peer = PairedPeer(
            deviceId = TongsCrypto.deviceId(e),
            name = json.optString("n", "iPhone"),
            ed25519Public = e,
            x25519Public = x,
            pairedAt = System.currentTimeMillis(),
        )
        // Fail before the existing store is mutated.
        if (expectedId != null && expectedId != peer.deviceId) {
            Log.w(TAG, "pair request device mismatch")
            return null
        }

        // Only MAX_CONTROLLERS peers may remain; a new authenticated pairing
        // replaces the others, keeping the newly paired peer.
        PairingStore.savePeer(context, peer)
        // With MAX_CONTROLLERS = 1, every other peer is displaced: two others gives take(2 - 0) =
        // 2. Peers come back sorted by pairedAt, so the oldest go first.
        val others = PairingStore.peers(context)
            .filter { it.deviceId != peer.deviceId }
        val displaced = others
            .take((others.size - (PairingStore.MAX_CONTROLLERS - 1)).coerceAtLeast(0))
            .map { it.deviceId }
        displaced.forEach { PairingStore.removePeer(context, it) }
        // A reply closes a one-shot offer, but a persistent one stays open for
        // the next connection.
        if (!p.persistent) pending = null
        Log.i(TAG, "paired with ${peer.name} (${peer.deviceId}), replaced ${displaced.size}")

        // Take a snapshot under the lock, then call the listeners outside it, so a listener can
        // add or remove listeners without a concurrent modification error.
        val copy = synchronized(listeners) { listeners.toList() }
        copy.forEach { it(peer) }

        // Sealed with the same pair key, but under a label distinct from the request's.
        val confirm = TongsCrypto.seal(
            pairKey,
            "pair-confirm",
            JSONObject().put("n", DeviceName.current(context)).toString().toByteArray(),
        )
        return Accepted(confirm, displaced)
    }
}
