package com.galrilor.app.setup

import android.content.Context
import android.content.SharedPreferences

/** Where setup is, and what the phone is for. */
object SetupPrefs {

    /** What we're setting up. Stored locally. */
    enum class Purpose {
        IPHONE,       // share with my iPhone
        ASSISTANTS,   // voice assistants only
        BOTH,         // iPhone and assistants
    }

    /**
     * All setup state shares this file: "purpose", "completed", "deferred" and one
     * "confirmed.<id>" flag per step.
     */
    private const val PREFS = "setup"

    fun purpose(context: Context): Purpose? =
        prefs(context).getString("purpose", null)?.let {
            // A stored name that matches no constant reads as null, the same as never having
            // chosen.
            runCatching { Purpose.valueOf(it) }.getOrNull()
        }

    fun setPurpose(context: Context, purpose: Purpose) {
        // A different purpose starts the checklist over.
        val changed = this.purpose(context) != purpose
        val e = prefs(context).edit().putString("purpose", purpose.name)
        if (changed) e.remove("completed").putBoolean("deferred", false)
        // Assistants-only setup forgets a confirmed skip of the sign-in step.
        if (purpose == Purpose.ASSISTANTS) e.remove("confirmed.skip.sign-in")
        // One apply() writes these edits together, so the new purpose is never seen with the old
        // completion state.
        e.apply()
    }

    fun confirmed(context: Context, id: String): Boolean =
        prefs(context).getBoolean("confirmed.$id", false)

    fun confirm(context: Context, id: String) =
        prefs(context).edit().putBoolean("confirmed.$id", true).apply()

    fun unconfirm(context: Context, id: String) =
        prefs(context).edit().remove("confirmed.$id").apply()

    /** Whether setup is on hold. */
    fun deferred(context: Context): Boolean = prefs(context).getBoolean("deferred", false)

    fun setDeferred(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("deferred", value).apply()

    /** Setup serves the iPhone unless it's purely for the voice assistants. */
    fun forIphone(context: Context): Boolean = purpose(context) != Purpose.ASSISTANTS

    fun completed(context: Context): Boolean = prefs(context).getBoolean("completed", false)

    fun setCompleted(context: Context) =
        prefs(context).edit().putBoolean("completed", true).apply()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
