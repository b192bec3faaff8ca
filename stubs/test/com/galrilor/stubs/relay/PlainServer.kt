// Part of the relay stand-in (it stands in for the relay server's front end): a plain HTTP/1.1
// server on the JDK that also upgrades /v1/ws to a WebSocket (RFC 6455, whole text frames,
// ping/pong and close), so that the relay can drop a connection the way a network cut does.
package com.galrilor.stubs.relay

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class PlainServer(
    port: Int,
    /** Answers a plain request: (status, body). */
    private val http: (method: String, path: String, body: ByteArray) -> Pair<Int, String>,
    /** Takes a WebSocket upgrade, or refuses it with null. */
    private val upgrade: (path: String) -> ((Conn) -> Unit)?,
) {
    /** One WebSocket connection. */
    class Conn(private val socket: Socket) {
        private val out = socket.getOutputStream()
        @Volatile var onText: (String) -> Unit = {}
        @Volatile var onGone: () -> Unit = {}

        fun send(text: String): Boolean = runCatching { frame(0x1, text.toByteArray()) }.isSuccess

        /** Closes the TCP connection without a close handshake. */
        fun abort() { runCatching { socket.close() } }

        fun close() { runCatching { frame(0x8, byteArrayOf(0x03, 0xe8.toByte())) }; abort() }

        internal fun read(input: InputStream) {
            val data = DataInputStream(input)
            try {
                while (true) {
                    val b0 = data.readUnsignedByte()
                    val b1 = data.readUnsignedByte()
                    val len = when (val l = b1 and 0x7f) { 126 -> data.readUnsignedShort().toLong(); 127 -> data.readLong(); else -> l.toLong() }
                    // Unmasked client frames are accepted here, whereas RFC 6455 requires a server
                    // to fail the connection on any client frame that is not masked.
                    val mask = if (b1 and 0x80 != 0) ByteArray(4).also { data.readFully(it) } else null
                    val payload = ByteArray(len.toInt()).also { data.readFully(it) }
                    mask?.let { m -> for (i in payload.indices) payload[i] = (payload[i].toInt() xor m[i % 4].toInt()).toByte() }
                    // The FIN bit is ignored and continuation frames (opcode 0) are dropped, so a
                    // fragmented text message reaches onText as its first fragment only; RFC 6455
                    // joins the fragments into one message.
                    when (b0 and 0x0f) {
                        0x1 -> onText(String(payload))
                        0x8 -> { runCatching { frame(0x8, payload) }; break }
                        0x9 -> frame(0xA, payload)
                    }
                }
            } catch (_: IOException) {
            } finally {
                abort()
                onGone()
            }
        }

        @Synchronized
        private fun frame(opcode: Int, payload: ByteArray) {
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode)
            when {
                payload.size < 126 -> head.write(payload.size)
                payload.size < 65_536 -> { head.write(126); head.write(payload.size shr 8); head.write(payload.size and 0xff) }
                else -> { head.write(127); for (i in 7 downTo 0) head.write((payload.size.toLong() shr (8 * i)).toInt() and 0xff) }
            }
            out.write(head.toByteArray() + payload)
            out.flush()
        }
    }

    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    init {
        thread(isDaemon = true, name = "relay-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                open.add(socket)
                thread(isDaemon = true, name = "relay-conn") {
                    runCatching { serve(socket) }
                    socket.close()
                    open.remove(socket)
                }
            }
        }
    }

    fun stop() {
        server.close()
        open.forEach { runCatching { it.close() } }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val request = line(input).split(' ')
        val headers = generateSequence { line(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val out = socket.getOutputStream()
        if (headers["upgrade"].equals("websocket", ignoreCase = true)) {
            val take = upgrade(request[1])
            if (take == null) {
                out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                return
            }
            // Sec-WebSocket-Version is not checked, and a missing key still yields an accept
            // value, where RFC 6455 has the server refuse such a handshake.
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            out.flush()
            val conn = Conn(socket)
            take(conn)
            conn.read(input)
            return
        }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        DataInputStream(input).readFully(body)
        val (status, text) = http(request[0], request[1], body)
        val bytes = text.toByteArray()
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
        out.flush()
    }

    private fun line(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) buffer.write(c)
        }
        return buffer.toString(Charsets.UTF_8)
    }
}
