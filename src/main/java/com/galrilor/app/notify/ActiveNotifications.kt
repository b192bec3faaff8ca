/*
 * Tracks which forwardable notifications are currently showing, keyed by notification key, and
 * reports them grouped by app. reset, posted and removed change the map under its own lock, then
 * ask changed() to schedule a status update on the main thread. disconnected clears the map and
 * marks the set unknown without scheduling an update. summary copies the map under the lock and
 * does the grouping outside it.
 */
package com.galrilor.app.notify

import android.os.Handler
import android.os.Looper
import com.galrilor.app.signal.TongsService
import org.json.JSONArray
import org.json.JSONObject

object ActiveNotifications {
    private class Entry(val pkg: String, val app: String, val posted: Long)

    /**
     * Keeps insertion order; every read and write synchronizes on this map.
     */
    private val entries = LinkedHashMap<String, Entry>()

    @Volatile
    var known = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private val notify = Runnable { TongsService.instance?.statusChanged() }

    fun reset(list: List<Incoming>, forwardable: (Incoming) -> Boolean) {
        synchronized(entries) {
            entries.clear()
            list.filter(forwardable).forEach { entries[it.key] = Entry(it.packageName, it.appName, it.postTime) }
        }
        known = true
        changed()
    }

    fun posted(n: Incoming, forwardable: Boolean) {
        val changed = synchronized(entries) {
            // Reposting an existing key replaces its entry but reports no change, because put
            // returns the old entry; a notification that stops being forwardable is dropped.
            if (forwardable) entries.put(n.key, Entry(n.packageName, n.appName, n.postTime)) == null
            else entries.remove(n.key) != null
        }
        if (changed) changed()
    }

    fun removed(key: String) {
        val existed = synchronized(entries) { entries.remove(key) } != null
        if (existed) changed()
    }

    fun disconnected() {
        known = false
        synchronized(entries) { entries.clear() }
    }

    fun summary(skip: (String) -> Boolean, icon: (String) -> String?): JSONArray {
        val snapshot = synchronized(entries) { entries.entries.toList() }.filterNot { skip(it.value.pkg) }
        return JSONArray().apply {
            // Larger groups come first, with ties going to the group posted most recently; for
            // example, three from one app sort before one from another.
            snapshot.groupBy { it.value.pkg }
                .values
                .sortedWith(compareByDescending<List<MutableMap.MutableEntry<String, Entry>>> { it.size }
                    .thenByDescending { it.maxOf { e -> e.value.posted } })
                .forEach { group ->
                    val newest = group.maxBy { it.value.posted }
                    put(JSONObject()
                        .put("p", newest.value.pkg)
                        .put("l", newest.value.app)
                        .put("n", group.size)
                        .put("k", newest.key)
                        .also { o -> icon(newest.value.pkg)?.let { o.put("i", it) } })
                }
        }
    }

    private fun changed() {
        // Removing the pending runnable first means a burst of changes within 500 ms triggers only
        // one statusChanged call.
        main.removeCallbacks(notify)
        main.postDelayed(notify, 500)
    }
}
