package com.galrilor.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * A small on-device trace of connection / state events.
 * Bounded (rolls over), append-only, best effort: an I/O failure is swallowed,
 * so the trace can never break the app, and `Log` still carries the same lines at Info.
 */
object HealthLog {
    private const val FILE = "health.log"

    /* Keep roughly the most recent events. */
    private const val MAX_BYTES = 256 * 1024

    @Volatile private var file: File? = null
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside the synchronized event.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun init(context: Context) {
        // Only the first call sets the file. Events logged before init reach Log alone.
        if (file == null) file = File(context.applicationContext.filesDir, FILE)
    }

    /* One timestamped line; past MAX_BYTES the file is cut to its newer half on a line boundary. */
    @Synchronized
    fun event(tag: String, text: String) {
        Log.i("Health", "$tag: $text")
        val f = file ?: return
        runCatching {
            if (f.length() > MAX_BYTES) {
                // Past MAX_BYTES (256 KiB) the newest 128 Ki characters are kept, then everything
                // up to the first newline is dropped so the file starts on a whole line. The cut
                // counts characters, not bytes.
                f.writeText(f.readText().takeLast(MAX_BYTES / 2).substringAfter('\n'))
            }
            f.appendText("${format.format(Date())} $tag $text\n")
        }
    }

    /* The last `lines` events, or "" when there is no trace. */
    fun tail(lines: Int = 30): String = runCatching { file?.readLines()?.takeLast(lines)?.joinToString("\n").orEmpty() }.getOrDefault("")
}
