package com.galrilor.app.ui

import android.content.Context

import com.galrilor.app.daemon.DaemonLauncher

/** Starts the daemon, capturing any failure in the result. */
internal suspend fun startDaemon(context: Context): Result<String> = runCatching {
    // Any exception thrown here becomes a failed Result instead of propagating.
    DaemonLauncher.start(context)
}

/** Setup's helper start: a failure is thrown, as the start threw it. */
internal suspend fun startHelper(context: Context) {
    startDaemon(context).getOrThrow()
}
