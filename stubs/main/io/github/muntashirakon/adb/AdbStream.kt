// Stand-in for libadb-android's AdbStream: one service stream opened on the adbd stand-in.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.net.Socket

class AdbStream internal constructor(private val socket: Socket) : Closeable {
    private val input = socket.getInputStream()

    /** Like InputStream.read: -1 once the service has closed the stream. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int = input.read(buffer, offset, length)

    val isClosed: Boolean get() = socket.isClosed

    override fun close() = socket.close()
}
