package com.galrilor.app.adb

import android.content.Context

import io.github.muntashirakon.adb.android.AdbMdns

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * On-device ADB over Wireless debugging: discover the local service over
 * mDNS, pair with the code the user enters, connect over loopback
 * ([LOOPBACK]) and run shell commands.
 */
object LocalAdb {

    private const val LOOPBACK = "127.0.0.1"

    /**
     * Find the port for [serviceType] over mDNS. Blocks until a port is
     * resolved or [timeoutMs] elapses; null on timeout.
     */
    fun discoverPort(context: Context, serviceType: String, timeoutMs: Long): Int? {
        val port = AtomicInteger(-1)
        val done = CountDownLatch(1)
        // The callback can fire more than once. compareAndSet keeps the first positive port and
        // releases the latch only once.
        val mdns = AdbMdns(context, serviceType) { _, p ->
            if (p > 0 && port.compareAndSet(-1, p)) done.countDown()
        }
        mdns.start()
        try {
            // A timeout is not an error here; port stays -1 and becomes null below.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // The discovery is stopped whether the wait finished, timed out or was interrupted.
            mdns.stop()
        }
        return port.get().takeIf { it > 0 }
    }

    /** Pair this device with the user's Wireless debugging code. */
    fun pair(context: Context, port: Int, code: String): Boolean =
        AdbManager.get(context).pair(LOOPBACK, port, code.trim())

    /**
     * Discover the paired `adb-tls-connect` port and open a connection.
     * Throws (with a message we can show) if nothing is found.
     */
    fun connect(context: Context, timeoutMs: Long = 10_000): Boolean {
        val mgr = AdbManager.get(context)
        // An open connection is reused without a new mDNS lookup.
        if (mgr.isConnected) return true
        val port = discoverPort(context, "adb-tls-connect", timeoutMs)
            ?: throw IllegalStateException(
                "Couldn't find Wireless debugging. Make sure it's on and the phone is on Wi-Fi."
            )
        return mgr.connect(LOOPBACK, port)
    }

    /** Run a shell command on the connected adbd and return its output. */
    fun exec(context: Context, command: String): String {
        val stream = AdbManager.get(context).openStream("shell:$command")
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        try {
            while (true) {
                val n = stream.read(buf, 0, buf.size)
                if (n < 0) break
                out.write(buf, 0, n)
            }
        } catch (e: IOException) {
            // Reading from a closed stream counts as end of output. An IOException on an open
            // stream is rethrown.
            if (!stream.isClosed) throw e
        } finally {
            runCatching { stream.close() }
        }
        // Decoding the whole buffer at the end keeps multi-byte UTF-8 characters split across
        // reads intact.
        return out.toString(Charsets.UTF_8.name())
    }
}
