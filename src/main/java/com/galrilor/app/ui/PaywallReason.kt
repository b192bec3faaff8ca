package com.galrilor.app.ui

/**
 * Being sealed, a when over these reasons must handle every case.
 */
sealed interface PaywallReason {
    data object Plan : PaywallReason

    data object TrialEnded : PaywallReason

    data object ProEnded : PaywallReason

    /** Another Android phone is already in use by this assistant. */
    data class SecondAndroid(val assistant: String) : PaywallReason
}
