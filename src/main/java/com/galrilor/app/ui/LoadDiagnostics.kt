package com.galrilor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.galrilor.app.adb.LocalAdb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs "id" over the local ADB connection off the main thread and stores the result or the failure text.
private suspend fun loadDiagnostics(
    context: Context,
    output: MutableState<String?>,
) {
    // The state is assigned once, after the IO block returns, so readers never see a partial
    // value.
    output.value = withContext(Dispatchers.IO) {
        try {
            val ok = LocalAdb.connect(context)
            // error() throws IllegalStateException, so the output becomes "Failed:
            // IllegalStateException: connect failed". A null message leaves the text ending in ":
            // ".
            if (!ok) error("connect failed")
            // trim drops the trailing newline from the command output.
            LocalAdb.exec(context, "id").trim()
        } catch (e: Throwable) {
            "Failed: ${e::class.java.simpleName}: ${e.message ?: ""}"
        }
    }
}

/** Tests the shell over Wireless debugging: the output of "id", or the failure, goes to [onOutput]. */
internal suspend fun connectWirelessDebugging(context: Context, onOutput: (String) -> Unit) {
    val output = mutableStateOf<String?>(null)
    loadDiagnostics(context, output)
    onOutput(output.value.orEmpty())
}
