package com.galrilor.daemon

import android.util.Log

/**
 * Whitelisted system-setting access: only the keys in [ALLOWED] can be read or written, and every
 * written value must match that key's pattern.
 *
 * Keys are namespaced as `<namespace>/<key>`:
 *  - animations: `global/window_animation_scale`, `global/transition_animation_scale`,
 *    `global/animator_duration_scale`
 *  - brightness: `system/screen_brightness_mode`, `system/screen_brightness`
 *  - extra dim: `secure/reduce_bright_colors_activated`, `secure/reduce_bright_colors_level`
 *  - refresh-rate minimum: `system/min_refresh_rate`
 */
object SystemSettings {

    private val SCALE = Regex("""[0-9]{1,2}(\.[0-9]{1,3})?""")

    private val ALLOWED: Map<String, Regex> = mapOf(
        "global/window_animation_scale" to SCALE,
        "global/transition_animation_scale" to SCALE,
        "global/animator_duration_scale" to SCALE,
        "system/screen_brightness_mode" to Regex("""[01]"""),
        "system/screen_brightness" to Regex("""[0-9]{1,5}"""),
        "secure/reduce_bright_colors_activated" to Regex("""[01]"""),
        "secure/reduce_bright_colors_level" to Regex("""[0-9]{1,3}"""),
        "system/min_refresh_rate" to Regex("""[0-9]{1,3}(\.[0-9]{1,2})?"""),
    )

    /** Current values, one `ns/key=value` per line (trimmed `settings get` output, `null` if empty). */
    fun get(keys: String): String =
        keys.trim().split(Regex("""[\s,]+"""))
            .filter { it in ALLOWED }
            .joinToString("\n") { key ->
                val (ns, name) = key.split('/', limit = 2)
                val value = shell("settings", "get", ns, name)?.trim().orEmpty()
                "$key=${value.ifEmpty { "null" }}"
            }

    /** Apply `ns/key=value` lines (`=null` deletes the setting). False if any key is off-whitelist
     *  or its value fails the key's pattern (nothing applied then), or if a write fails. */
    fun put(lines: String): Boolean {
        val pairs = lines.lines().filter { it.isNotBlank() }.map { line ->
            val eq = line.indexOf('=')
            if (eq <= 0) return false
            line.substring(0, eq).trim() to line.substring(eq + 1).trim()
        }
        if (pairs.isEmpty()) return false
        for ((key, value) in pairs) {
            val pattern = ALLOWED[key] ?: return false
            if (value != "null" && !pattern.matches(value)) return false
        }
        for ((key, value) in pairs) {
            val (ns, name) = key.split('/', limit = 2)
            val written = if (value == "null") shell("settings", "delete", ns, name)
            else shell("settings", "put", ns, name, value)
            if (written == null) return false
        }
        Log.i("tongsd", "settings updated: ${pairs.joinToString { "${it.first}=${it.second}" }}")
        return true
    }

    /** Run a command and return its combined output, or null on failure. */
    private fun shell(vararg cmd: String): String? =
        runCatching {
            val p = Tongsd.tools(cmd.toList())
            val out = p.inputStream.bufferedReader().use { it.readText() }
            check(p.waitFor() == 0)
            out
        }.getOrNull()
}
