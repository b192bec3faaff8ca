/*
 * Keeps this device's long-lived key pair in a file and its paired peers as a JSON array in shared
 * preferences. The identity is generated or loaded once, then cached behind double-checked
 * locking. Every peer change reads the whole list through peers(), which first migrates the old
 * single-peer key, and writes it back whole through write(). savePeer and removePeer are
 * synchronized on the object, so one read-modify-write finishes before another starts. Session
 * keys pair the local private key with the peer's public key.
 */
package com.galrilor.app.pairing

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.galrilor.app.crypto.TongsCrypto
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Owns this device's identity and its paired peers. */
object PairingStore {
    /** Most paired peers kept at once. */
    const val MAX_CONTROLLERS = 1

    /**
     * Null until the first identity() call loads or creates it.
     */
    @Volatile private var identity: TongsCrypto.Identity? = null

    private const val PREFS = "pairing"
    private const val KEY_LEGACY_PEER = "peer"
    private const val KEY_PEERS = "peers"

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * loading, which could generate two different identities.
     */
    fun identity(context: Context): TongsCrypto.Identity =
        identity ?: synchronized(this) { identity ?: load(context).also { identity = it } }

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    @Synchronized
    fun peers(context: Context): List<PairedPeer> {
        val p = prefs(context)
        // Migrate the original single-peer state once; a failed commit leaves
        // the legacy key in place for the next load.
        p.getString(KEY_LEGACY_PEER, null)?.let { legacy ->
            val migrated = runCatching { decode(JSONObject(legacy)) }.getOrNull()
            // The migrated array holds at most one entry; an unreadable legacy value becomes an
            // empty array and the legacy key is still removed.
            val peers = JSONArray()
            migrated?.let { peers.put(encode(it)) }
            p.edit().putString(KEY_PEERS, peers.toString()).remove(KEY_LEGACY_PEER).commit()
        }
        // A corrupt array reads as empty, and any entry that fails to decode is skipped. Sorting
        // oldest first lets accept drop the earliest peers when it trims the list.
        val arr = runCatching { JSONArray(p.getString(KEY_PEERS, "[]")) }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until arr.length()) {
                runCatching { decode(arr.getJSONObject(i)) }.getOrNull()?.let(::add)
            }
        }.sortedBy { it.pairedAt }
    }

    fun peer(context: Context, deviceId: String): PairedPeer? =
        peers(context).firstOrNull { it.deviceId == deviceId }

    /** Add a peer or replace the stored one with the same device id. */
    @Synchronized
    fun savePeer(context: Context, peer: PairedPeer) {
        // A newly paired peer clears any unpair suppression.
        val peers = peers(context).filterNot { it.deviceId == peer.deviceId } + peer
        write(context, peers)
        IphoneRemoval.clear(context)
    }

    @Synchronized
    fun removePeer(context: Context, deviceId: String) {
        write(context, peers(context).filterNot { it.deviceId == deviceId })
    }

    /** Derive the live keys for a connection to [peer]. */
    fun sessionKeys(context: Context, peer: PairedPeer): TongsCrypto.SessionKeys {
        val identity = identity(context)
        return TongsCrypto.sessionKeys(identity.x25519Private, peer.x25519Public,
            androidX25519 = identity.x25519Public, iphoneX25519 = peer.x25519Public)
    }

    private fun write(context: Context, peers: List<PairedPeer>) {
        val arr = JSONArray()
        peers.forEach { arr.put(encode(it)) }
        // commit() writes synchronously, so the next peers() call sees this array.
        prefs(context).edit().putString(KEY_PEERS, arr.toString()).commit()
    }

    private fun encode(peer: PairedPeer): JSONObject = JSONObject()
        .put("id", peer.deviceId)
        .put("n", peer.name)
        .put("e", TongsCrypto.b64u(peer.ed25519Public))
        .put("x", TongsCrypto.b64u(peer.x25519Public))
        .put("t", peer.pairedAt)

    /**
     * A missing field or a wrong type throws JSONException, which peers() catches so it can skip
     * that entry.
     */
    private fun decode(o: JSONObject) = PairedPeer(
        deviceId = o.getString("id"),
        name = o.getString("n"),
        ed25519Public = TongsCrypto.fromB64u(o.getString("e")),
        x25519Public = TongsCrypto.fromB64u(o.getString("x")),
        pairedAt = o.getLong("t"),
    )

    private fun load(context: Context): TongsCrypto.Identity {
        val file = File(context.filesDir, "identity.json")
        // An existing file is always reused; a malformed one makes identity() throw instead of
        // creating a new identity.
        if (file.exists()) {
            val o = JSONObject(file.readText())
            return TongsCrypto.Identity(
                ed25519Private = TongsCrypto.fromB64u(o.getString("ed25519")),
                x25519Private = TongsCrypto.fromB64u(o.getString("x25519")),
            )
        }
        val generated = TongsCrypto.Identity.generate()
        // Write to a temporary file, then rename it into place.
        val tmp = File(context.filesDir, "identity.json.tmp")
        tmp.writeText(
            JSONObject()
                .put("ed25519", TongsCrypto.b64u(generated.ed25519Private))
                .put("x25519", TongsCrypto.b64u(generated.x25519Private))
                .toString()
        )
        // The file is written under the temporary name first, so identity.json is only replaced
        // once the keys are fully written.
        tmp.renameTo(file)
        return generated
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
