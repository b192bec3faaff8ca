package com.galrilor.app.pairing

import android.content.Context

/**
 * Optional hook that supplies the secret behind a fixed, re-scannable
 * `tongs://pair` link.
 *
 * The implementation is looked up by class name at runtime; null means no
 * persistent offer is available and only one-shot offers are used.
 */
interface PersistentPairing {
    /**
     * The setup secret for the fixed link, or null when unavailable. The
     * pairing room is derived from it.
     */
    fun secret(context: Context): ByteArray?

    companion object {
        val instance: PersistentPairing? by lazy {
            runCatching {
                val cls = "".takeIf { it.isNotEmpty() }
                    ?.let { Class.forName(it) } ?: return@runCatching null
                // A Kotlin object exposes its singleton as a static INSTANCE field. Any lookup,
                // access or cast failure becomes null through runCatching.
                cls.getField("INSTANCE").get(null) as PersistentPairing
            }.getOrNull()
        }
    }
}
