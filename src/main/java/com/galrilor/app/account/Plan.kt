package com.galrilor.app.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/**
 * The signed-in account's standing, as last reported by the server.
 * [current] holds the latest parsed [Entitlement], or null until one arrives.
 */
object Plan {

    data class Entitlement(
        val pro: Boolean,
        val proExpires: Long,
        /** True once this user is subject to enforcement. */
        val enforce: Boolean,
        val trial: String,          // "none" by default; "active" while a trial runs
        val trialDays: Int,
        val trialEnds: Long,
        val assistants: Boolean,
        val signedIn: Boolean,
        /** Whether the server reports that Pro has ended. */
        val proEnded: Boolean = false,
        /** Whether the server kept remote access; true when it doesn't say. */
        val remoteKept: Boolean = true,
        val proStore: String = "",
        val proProduct: String = "",
    ) {
        /** Enforcement is on and remote access wasn't kept. */
        val notificationsOnly get() = enforce && !remoteKept

        /** Whole days left in an active trial, rounded up; 0 otherwise. */
        val trialDaysLeft get() = if (trial == "active")
            /**
             * Adding one day less a millisecond before dividing rounds up. 1 ms left gives 1;
             * exactly 172,800,000 ms gives 2; a past end gives 0 or less, clamped to 0.
             */
            maxOf(0, (((trialEnds - System.currentTimeMillis()) + 86_399_999L) / 86_400_000L).toInt()) else 0
    }

    private val _current = MutableStateFlow<Entitlement?>(null)
    /**
     * Read-only view; only update writes the value.
     */
    val current = _current as StateFlow<Entitlement?>

    /**
     * A null payload leaves the last entitlement in place rather than clearing it.
     */
    fun update(data: JSONObject?) { data?.let { _current.value = parse(it) } }

    /** Reads an [Entitlement] out of the server's JSON; null when there is none. */
    fun parse(data: JSONObject?): Entitlement? {
        if (data == null) return null
        // Missing keys read as false, 0 or "", so plan must equal "pro". The exceptions are trial
        // ("none"), assistants and remote_kept (both true).
        return Entitlement(
            pro = data.optString("plan") == "pro",
            proExpires = data.optLong("pro_expires"),
            enforce = data.optBoolean("enforce"),
            trial = data.optString("trial", "none"),
            trialDays = data.optInt("trial_days"),
            trialEnds = data.optLong("trial_ends"),
            assistants = data.optBoolean("assistants", true),
            signedIn = data.optBoolean("signed_in"),
            proEnded = data.optBoolean("pro_ended"),
            remoteKept = data.optBoolean("remote_kept", true),
            proStore = data.optString("pro_store"),
            proProduct = data.optString("pro_product"),
        )
    }
}
