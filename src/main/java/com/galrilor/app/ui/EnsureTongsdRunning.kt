package com.galrilor.app.ui

import android.content.Context

import com.galrilor.app.daemon.TongsdClient

/** Asks [TongsdClient] to make sure the daemon is running. */
internal fun ensureTongsdRunning(context: Context) {
    // Only delegates; any start-up or failure handling belongs to TongsdClient.
    TongsdClient.ensureRunning(context)
}
