/*
 * One app's package, display name, and its sensitive and finance flags.
 */
package com.galrilor.app.ui

internal data class AppRow(val pkg: String, val name: String, val sensitive: Boolean, val finance: Boolean)
