/*
 * Starts the helper on the IO dispatcher and hands its report, or a one-line failure text, to a
 * callback.
 */
package com.galrilor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galrilor.app.daemon.DaemonLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runDiagnostics(context: Context, output: MutableState<String>) {
    // The try and catch branches both yield a String, so the state always ends up holding either
    // the report or a failure line.
    output.value = withContext(Dispatchers.IO) {
        try {
            // Any Throwable is turned into text; for example, an IllegalStateException with no
            // message gives "Failed: IllegalStateException: ".
            DaemonLauncher.start(context)
        } catch (t: Throwable) {
            "Failed: ${t.javaClass.simpleName}: ${t.message ?: ""}"
        }
    }
}

/** The Diagnostics page's helper start: what it reports, or its failure line, goes to [onOutput]. */
internal suspend fun startHelper(context: Context, onOutput: (String) -> Unit) {
    // This local state only carries the result out, and it is read once runDiagnostics returns.
    val output = mutableStateOf("")
    runDiagnostics(context, output)
    onOutput(output.value)
}
