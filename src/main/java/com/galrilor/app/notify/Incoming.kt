/*
 * Immutable snapshot of one posted notification: its key, source app, text fields, flags and post
 * time.
 */
package com.galrilor.app.notify

data class Incoming(
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val bigText: String,
    val category: String?,
    val ongoing: Boolean,
    val groupSummary: Boolean,
    val postTime: Long,
)
