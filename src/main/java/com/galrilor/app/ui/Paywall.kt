package com.galrilor.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** The upsell sheet, opened from anywhere by setting [current]. */
object Paywall {
    /**
     * The plan defaults to "yearly" when a caller names only a reason.
     */
    data class Request(val reason: PaywallReason, val plan: String = "yearly")

    val current = MutableStateFlow<Request?>(null)

    /** Whether a purchase has just been made. */
    val justBought = MutableStateFlow(false)

    /**
     * Overwrites any request already set, so only the latest reason and plan are kept.
     */
    fun open(reason: PaywallReason, plan: String = "yearly") { current.value = Request(reason, plan) }
}
