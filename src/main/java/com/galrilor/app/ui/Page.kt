/*
 * Lists the screen destinations as a closed set: fixed screens are singletons, and Connect and
 * Enable carry one string each.
 */
package com.galrilor.app.ui

sealed interface Page {
    data object Activity : Page
    data object Assistants : Page
    data object Diagnostics : Page
    data object PairQr : Page
    data object Account : Page
    data object PairedIphone : Page
    data object AllowedApps : Page
    /**
     * Being data classes, two Connect pages with the same assistant string compare equal.
     */
    data class Connect(val assistant: String) : Page
    data class Enable(val connection: String) : Page
    data object Progress : Page
    data object UnlockConfirm : Page
}
