package com.galrilor.app.notify

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log
import com.galrilor.app.agent.AgentTools
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.policy.AskPrompt
import com.galrilor.app.signal.TongsService
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object NotifyPipeline {
    private const val TAG = "NotifyPipeline"
    private const val PLAIN_BUDGET = 2200
    private const val ICON_SIZE = 128
    private const val QUEUE_MAX = 20        // notifications held while offline
    private const val QUEUE_TTL_MS = 10 * 60_000L
    private const val PENDING_BLOBS_MAX = 50

    /**
     * Every read and write of queue and pendingBlobs runs on this single thread, so neither needs
     * a lock; keep new access to them inside executor tasks.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "tongs-notify") }
    private val queue = ArrayDeque<Pair<Long, JSONObject>>() // (enqueuedAtMs, message)

    // Blob-puts the server may still be missing, resent on flush.
    // Never cleared on send: only a `blob-stored` ack proves it landed.
    private val pendingBlobs = LinkedHashMap<String, JSONObject>()
    @Volatile var sent = 0
        private set

    // The APNs shell of the last push.
    @Volatile var lastShell: String? = null
        private set

    // Recently forwarded notifications from other apps, newest last, at most 50.
    private val recentList = ArrayDeque<Outgoing>()

    fun recent(): List<Outgoing> = synchronized(recentList) { recentList.toList().reversed() }

    @Volatile private var filter: NotificationFilter? = null
    fun filter(ownPackage: String): NotificationFilter {
        filter?.let { return it }
        // Double-checked with the volatile field, so at most one filter is built.
        return synchronized(this) { filter ?: NotificationFilter(ownPackage).also { filter = it } }
    }

    fun submit(context: Context, n: Outgoing, sbn: StatusBarNotification?) {
        executor.execute {
            if (n.packageName != context.packageName) {
                rememberApp(context, n.packageName, n.appName)
            }
            // Remember it before anything can fail; a newer post with the same key replaces the older one.
            if (n.packageName != context.packageName) synchronized(recentList) {
                recentList.removeAll { it.key == n.key }
                recentList.addLast(n)
                // Capped at 50, oldest dropped first.
                while (recentList.size > 50) recentList.removeFirst()
            }
            try {
                send(context, n, sbn)
            } catch (e: Throwable) {
                Log.w(TAG, "push failed", e)
            }
        }
    }

    fun flush() {
        executor.execute {
            // Blob-puts first: a message already in the queue references them.
            for (put in pendingBlobs.values.toList()) {
                // If any blob-put fails, stop before sending queued frames that reference it.
                if (!trySend(put, count = false)) return@execute
            }
            val now = SystemClock.elapsedRealtime()
            while (queue.isNotEmpty()) {
                val (enqueued, msg) = queue.removeFirst()
                // Expired frames are dropped without sending.
                if (now - enqueued < QUEUE_TTL_MS) {
                    // Put the frame back at the head so the order is kept for the next flush.
                    if (!trySend(msg)) { queue.addFirst(enqueued to msg); return@execute }
                }
            }
        }
    }

    /** Records the app as seen, refreshing its name and time at most hourly. */
    private fun rememberApp(context: Context, pkg: String, name: String) {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val apps = runCatching { JSONObject(prefs.getString("seen_apps", "{}")!!) }.getOrElse { JSONObject() }
        val times = runCatching { JSONObject(prefs.getString("seen_times", "{}")!!) }.getOrElse { JSONObject() }
        val now = System.currentTimeMillis()
        // Writes only on a new name or when an hour has passed, e.g. a post 59 minutes after the
        // last write with the same name changes nothing.
        if (apps.optString(pkg) != name || now - times.optLong(pkg) >= 60 * 60_000) {
            apps.put(pkg, name); times.put(pkg, now)
            prefs.edit().putString("seen_apps", apps.toString())
                .putString("seen_times", times.toString()).apply()
        }
    }

    /**
     * Launchable apps plus every app that has posted a notification, sorted by
     * name, each with its forwarding switch and, if seen, its last notification time.
     */
    fun notifyApps(context: Context): JSONArray {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val apps = runCatching { JSONObject(prefs.getString("seen_apps", "{}")!!) }.getOrElse { JSONObject() }
        val times = runCatching { JSONObject(prefs.getString("seen_times", "{}")!!) }.getOrElse { JSONObject() }
        // This set holds muted packages, so "on" is its complement.
        val muted = prefs.getStringSet("muted_apps", emptySet())!!
        val labels = linkedMapOf<String, String>()
        val installed = runCatching { AgentTools.launchable(context) }
            .getOrElse { emptyList() }
        installed.forEach { labels[it.pkg] = it.label }
        // putIfAbsent keeps the installed label over the recorded name.
        apps.keys().forEach { labels.putIfAbsent(it, apps.optString(it)) }
        val result = JSONArray()
        labels.entries.sortedBy { it.value.lowercase() }.forEach { (pkg, label) ->
            val entry = JSONObject().put("package", pkg).put("name", label).put("on", pkg !in muted)
            // Only apps that have posted get a time.
            if (apps.has(pkg)) entry.put("notified", times.optLong(pkg, 0))
            result.put(entry)
        }
        return result
    }

    /** A per-app forwarding switch. */
    fun setAppForwarding(context: Context, pkg: String, on: Boolean) {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        // Copied because the set from getStringSet must not be modified in place.
        val set = prefs.getStringSet("muted_apps", emptySet())!!.toMutableSet()
        if (on) set.remove(pkg) else set.add(pkg)
        prefs.edit().putStringSet("muted_apps", set).apply()
    }

    fun appMuted(context: Context, pkg: String): Boolean =
        pkg in context.getSharedPreferences("notify", Context.MODE_PRIVATE).getStringSet("muted_apps", emptySet())!!

    /** Per-peer forwarding: a peer forwards until it is muted. */
    fun forwarding(context: Context, peer: String): Boolean =
        peer !in context.getSharedPreferences("notify", Context.MODE_PRIVATE).getStringSet("muted", emptySet())!!

    /** A per-peer forwarding switch. */
    fun setForwarding(context: Context, peer: String, on: Boolean) {
        val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
        // Copied because the set from getStringSet must not be modified in place.
        val set = prefs.getStringSet("muted", emptySet())!!.toMutableSet()
        if (on) set.remove(peer) else set.add(peer)
        prefs.edit().putStringSet("muted", set).apply()
    }

    private fun send(context: Context, n: Outgoing, sbn: StatusBarNotification?) {
        val self = n.packageName == context.packageName
        // Our own notifications bypass both the muted apps and each peer's forwarding switch.
        if (!self && appMuted(context, n.packageName)) return
        // Peers this notification goes to.
        val devices = PairingStore.peers(context)
            .filter { self || forwarding(context, it.deviceId) }
        // No eligible peer means nothing is sent or queued.
        if (devices.isEmpty()) return

        // Rendered once and shared by every peer.
        val appIconPng = appIcon(context, n.packageName)
        val avatarPng = if (sbn != null) avatar(context, sbn.notification) else null
        val targets = JSONArray()
        devices.forEach { device ->
            val keys = PairingStore.sessionKeys(context, device)
            val msg = JSONObject()
                .put("v", 1)
                .put("k", n.key)
                .put("p", n.packageName)
                .put("a", n.appName)
                .put("t", n.title)
                .put("w", n.postTime)
                .put("r", NotificationActions.canReply(n.key))
            // The blob id depends on each peer's key, so the same icon is uploaded once per peer.
            if (appIconPng != null) msg.put("i", upload(context, keys.androidToIphone, appIconPng))
            if (avatarPng != null) msg.put("h", upload(context, keys.androidToIphone, avatarPng))
            // An ask always overrides the reply flag, even when the notification can be replied
            // to.
            n.ask?.let { msg.put("q", it).put("r", false) }
            // Must stay the last field added, so the budget counts "i", "h", "q" and "r".
            msg.put("b", fitBody(msg, n.body))
            val payload = msg.toString().toByteArray(Charsets.UTF_8)
            val box = TongsCrypto.b64u(TongsCrypto.seal(keys.androidToIphone, "notify", payload))
            targets.put(JSONObject().put("to", device.deviceId).put("box", box)
                .put("collapse", TongsCrypto.collapseId(keys.androidToIphone, n.key)))
            // Holds the shell of the last peer in the loop.
            lastShell = apnsShell(box, PairingStore.identity(context).deviceId)
        }

        // Proto 2 takes every target in one frame; older servers get the
        // single-target frame for the first peer.
        val proto = TongsService.instance?.serverProto() ?: 1
        val frame = if (proto >= 2) {
            JSONObject().put("type", "push").put("targets", targets)
        } else {
            // The peers after the first get nothing on proto 1.
            val t = targets.getJSONObject(0)
            JSONObject().put("type", "push").put("to", t.getString("to"))
                .put("box", t.getString("box")).put("collapse", t.getString("collapse"))
        }
        // Frames sent later by flush do not add to DailyCount.
        if (trySend(frame)) {
            DailyCount.increment(context)
            return
        }
        queue.addLast(SystemClock.elapsedRealtime() to frame)
        // Keeps the newest 20 frames and drops the oldest.
        while (queue.size > QUEUE_MAX) queue.removeFirst()
    }

    /**
     * Push one of Tongs's own notifications. A stable [key] gives every notice
     * under it the same notification key, and so the same collapse id.
     */
    fun pushNotice(context: Context, title: String, body: String, key: String? = null) {
        // Without a key, the millisecond time makes each notice distinct; two calls in the same
        // millisecond share a key.
        submit(context, Outgoing(key?.let { "tongs:$it" } ?: "tongs:${System.currentTimeMillis()}",
            context.packageName, "Tongs", title, body, System.currentTimeMillis()), null)
    }

    /**
     * Ask the user to approve an assistant's connection request. The grant
     * token keys the notification, so each request is its own notification.
     */
    fun pushGrant(context: Context, assistant: String, origin: String, grant: String) {
        val who = if (origin.isEmpty()) assistant else "$assistant ($origin)"
        submit(context, Outgoing(
            key = "tongs:grant:$grant", packageName = context.packageName, appName = "Tongs",
            title = "Let $assistant use your Android?",
            body = "$who asked to connect. It can see the screen and use apps you allow.",
            postTime = System.currentTimeMillis(),
            ask = JSONObject().put("grant", grant).put("assistant", assistant).put("origin", origin)
        ), null)
    }

    /**
     * Ask the user whether [assistant] may open [pkg]. The package keys the
     * notification. [title] overrides the default "wants to open" line;
     * [finance] adds `once_only` to the ask.
     */
    fun pushAsk(context: Context, assistant: String, pkg: String, appName: String,
                title: String = "$assistant wants to open $appName",
                finance: Boolean = false) {
        submit(context, Outgoing(
            key = "tongs:ask:$pkg", packageName = context.packageName, appName = "Tongs",
            title = title,
            body = AskPrompt.askBody(appName, finance),
            postTime = System.currentTimeMillis(),
            ask = JSONObject().put("pkg", pkg).put("app", appName).put("assistant", assistant)
                .apply { if (finance) put("once_only", true) }
        ), null)
    }

    /** @return true if the running service took the message. */
    private fun trySend(message: JSONObject, count: Boolean = true): Boolean {
        val ok = TongsService.instance?.send(message) == true
        // Blob-puts pass count = false, so sent counts only pushes.
        if (ok) { if (count) sent++ }
        return ok
    }

    /** Called for every `blob-stored` the server acks, keyed by blob id. */
    fun blobStored(context: Context, id: String) {
        executor.execute {
            // Only ids still waiting here are recorded, so repeated acks are ignored, and so are
            // acks for puts already evicted past PENDING_BLOBS_MAX.
            if (pendingBlobs.remove(id) == null) return@execute
            val prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
            val all = prefs.getStringSet("stored", emptySet())!! + id
            // Caps the set at 500 by dropping from the front of its iteration order.
            val kept = if (all.size > 500) all.drop(all.size - 500).toSet() else all
            prefs.edit().putStringSet("stored", kept).apply()
        }
    }

    /** Keep the cleartext under the transport budget. */
    private fun fitBody(sizedWithout: JSONObject, body: String): String {
        // Overhead is the whole message without "b", plus 8 bytes for the key, its quotes and the
        // comma. With 300 bytes of overhead, the quoted body may take up to 1900 bytes.
        val overhead = sizedWithout.toString().toByteArray(Charsets.UTF_8).size + 8 // quoting slack
        var text = body
        while (text.isNotEmpty()) {
            val quoted = JSONObject.quote(text).toByteArray(Charsets.UTF_8).size
            if (quoted + overhead <= PLAIN_BUDGET) break
            // Cuts a tenth of the remaining characters per pass, at least one, so 5000 chars go to
            // 4500, then 4050. Size is measured after JSON escaping.
            text = text.dropLast(maxOf(1, text.length / 10))
        }
        return if (text.length < body.length) "$text…" else text
    }

    private fun upload(context: Context, key: ByteArray, png: ByteArray): String {
        val id = TongsCrypto.blobId(key, png)
        val stored = context.getSharedPreferences("notify", Context.MODE_PRIVATE)
            .getStringSet("stored", emptySet())!!
        // Already acked, so only the id is needed.
        if (id in stored) return id
        // Reuses the already sealed box on repeat uploads instead of sealing again.
        val put = pendingBlobs.getOrPut(id) {
            JSONObject().put("type", "blob-put").put("id", id)
                .put("box", TongsCrypto.b64u(TongsCrypto.seal(key, "blob", png)))
        }
        // A put on an existing key keeps its old position, so remove and reinsert to mark it
        // newest for eviction.
        pendingBlobs.remove(id); pendingBlobs[id] = put // move to newest
        while (pendingBlobs.size > PENDING_BLOBS_MAX) pendingBlobs.remove(pendingBlobs.keys.first())
        // The result is ignored; the entry stays pending until blobStored and is resent by flush.
        trySend(put, count = false) // queued with the ack as the real confirmation
        return id
    }

    private fun appIcon(context: Context, pkg: String): ByteArray? =
        runCatching { png(context.packageManager.getApplicationIcon(pkg)) }.getOrNull()

    /** App icon PNGs by package; the least recently used is dropped past 64. */
    private val waitingIcons = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(e: Map.Entry<String, ByteArray>) = size > 64
    }

    /**
     * The blob id of [pkg]'s icon, uploading it in the background; null when
     * the app has no icon to resolve.
     */
    fun waitingIcon(context: Context, key: ByteArray, pkg: String): String? {
        val png = synchronized(waitingIcons) { waitingIcons[pkg] }
            ?: appIcon(context, pkg)?.also { synchronized(waitingIcons) { waitingIcons[pkg] = it } }
            ?: return null
        // Returned at once; it equals the id upload will compute for the same key and PNG.
        val id = TongsCrypto.blobId(key, png)
        executor.execute { upload(context, key, png) }
        return id
    }

    /**
     * The sender's photo for a notification, if it has one. Media
     * notifications are skipped by session, category and template, so album
     * art is never used.
     */
    fun avatar(context: Context, n: Notification): ByteArray? {
        val template = n.extras.getString(Notification.EXTRA_TEMPLATE)
        if (n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
            || n.category == Notification.CATEGORY_TRANSPORT
            || template?.contains("MediaStyle") == true) return null
        // The message sender's icon first, then the large icon.
        val icons = listOf(senderIcon(n), runCatching { n.getLargeIcon() }.getOrNull())
        // The first icon that loads and renders wins.
        for (icon in icons.filterNotNull()) {
            val drawable = runCatching { icon.loadDrawable(context) }.getOrNull()
            val png = drawable?.let { runCatching { png(it) }.getOrNull() }
            if (png != null) return png
        }
        return null
    }

    /** The icon of the newest message's sender. */
    private fun senderIcon(n: Notification): Icon? = runCatching<Icon?> {
        val messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return@runCatching null
        // Walks back from the end so the newest message's sender is used.
        for (bundle in messages.reversed()) {
            val person = (bundle as? Bundle)?.getParcelable<Person>("sender_person")
            person?.icon?.let { return@runCatching it }
        }
        null
    }.getOrNull()

    private fun png(drawable: Drawable): ByteArray {
        // Every icon is drawn at 128x128, whatever its aspect.
        val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
        drawable.draw(Canvas(bitmap))
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }

    /** APNs payload: aps.alert + mutable-content, carrying the sealed box and sender. */
    private fun apnsShell(box: String, from: String): String =
        JSONObject()
            .put("aps", JSONObject()
                .put("alert", JSONObject().put("title", "Tongs").put("body", "New notification"))
                .put("mutable-content", 1).put("category", "tongs.msg").put("sound", "default"))
            .put("tb", box)
            .put("tf", from)
            .toString()

    /**
     * A reply from a peer: open it, send it through the notification's reply
     * action and answer the peer with a sealed `reply-result`.
     */
    fun handleReply(context: Context, from: String, box: ByteArray) {
        executor.execute {
            // An unpaired sender gets no reply-result.
            val device = PairingStore.peer(context, from) ?: return@execute
            val keys = PairingStore.sessionKeys(context, device)
            val request = runCatching {
                JSONObject(TongsCrypto.open(keys.iphoneToAndroid, "reply", box).decodeToString())
            }.getOrElse {
                Log.w(TAG, "reply failed to open")
                return@execute
            }

            // Missing "k" or "text" arrive as empty strings.
            val error = NotificationActions.reply(context, request.optString("k"), request.optString("text"))
            Log.i(TAG, "reply ${if (error == null) "sent" else "failed: $error"}")
            // Tell the user on this device when the reply failed.
            if (error != null) pushNotice(context, "Reply not delivered", error)
            val result = JSONObject().put("id", request.optString("id")).put("ok", error == null)
            if (error != null) result.put("error", error)
            val sealed = TongsCrypto.seal(keys.androidToIphone, "reply-result", result.toString().toByteArray())
            // Not queued; if no service is running, the result is lost.
            TongsService.instance?.send(JSONObject()
                .put("type", "reply-result").put("to", device.deviceId).put("box", TongsCrypto.b64u(sealed)))
        }
    }
}
