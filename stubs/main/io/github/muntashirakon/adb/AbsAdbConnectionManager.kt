// Stand-in for libadb-android's AbsAdbConnectionManager (io.github.muntashirakon:libadb-android, not served
// on Maven Central here): pairs with a Wireless debugging code, connects with the paired key and opens
// service streams, speaking the small protocol of the adbd stand-in (standin.device.Adbd) over 127.0.0.1.
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

abstract class AbsAdbConnectionManager {
    private var api = 0
    private var hostAddress = "127.0.0.1"
    private var timeoutMs = 0L
    private var connectPort = -1
    @Volatile private var connection: Socket? = null

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    fun setApi(api: Int) { this.api = api }
    fun setHostAddress(host: String) { hostAddress = host }
    fun setTimeout(timeout: Long, unit: TimeUnit) { timeoutMs = unit.toMillis(timeout) }

    val isConnected: Boolean get() = connection?.isClosed == false

    /** Pairs with the code shown by Wireless debugging; false if adbd refuses the code. */
    fun pair(host: String, port: Int, code: String): Boolean = open(host, port).use { s ->
        val cert = getCertificate().encoded
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(code.toByteArray(), "HmacSHA256")) }
        val out = DataOutputStream(s.getOutputStream())
        out.writeUTF(getDeviceName()); out.writeUTF(b64(cert)); out.writeUTF(b64(mac.doFinal(cert)))
        DataInputStream(s.getInputStream()).readBoolean()
    }

    /** Connects with the paired key; the connection stays open until adbd closes it. */
    fun connect(host: String, port: Int): Boolean {
        hostAddress = host
        connectPort = port
        val s = authenticated("host:") ?: return false
        connection = s
        Thread {
            // adbd closing its side ends the connection.
            runCatching { while (s.getInputStream().read() >= 0) Unit }
            runCatching { s.close() }
        }.apply { isDaemon = true; start() }
        return true
    }

    /** Opens a service such as `shell:id` on the connected adbd. */
    fun openStream(destination: String): AdbStream {
        if (!isConnected) throw IOException("Not connected to adbd")
        return AdbStream(authenticated(destination) ?: throw IOException("adbd refused the stream"))
    }

    /** Signs adbd's challenge with the private key, then names the [service]; null if refused. */
    private fun authenticated(service: String): Socket? {
        val s = open(hostAddress, connectPort)
        val input = DataInputStream(s.getInputStream())
        val out = DataOutputStream(s.getOutputStream())
        out.writeUTF(b64(getCertificate().encoded))
        val challenge = Base64.getDecoder().decode(input.readUTF())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(getPrivateKey()); update(challenge) }.sign()
        out.writeUTF(b64(signature)); out.writeUTF(service)
        if (input.readBoolean()) return s
        s.close()
        return null
    }

    private fun open(host: String, port: Int) = Socket().apply {
        connect(InetSocketAddress(host, port), timeoutMs.toInt())
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}
