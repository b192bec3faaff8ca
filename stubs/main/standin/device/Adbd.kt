// Stand-in for the phone's adbd under Wireless debugging: the pairing port (open while "Pair device with
// pairing code" shows its code; accepts only that code), the connect port (only for paired keys, which
// prove themselves by signing a challenge) and `shell:` streams run by the device stand-in (Device).
// Plain sockets on 127.0.0.1; AdbMdns (stand-in) reads the ports it announces.
package standin.device

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Adbd {
    // Paired public keys, with the device names Settings lists.
    private val paired = ConcurrentHashMap<String, String>()
    private val open = ConcurrentHashMap.newKeySet<Socket>()
    private val random = SecureRandom()
    @Volatile private var pairing: ServerSocket? = null
    @Volatile private var code: String? = null
    @Volatile private var connect: ServerSocket? = null

    init {
        wirelessDebugging(true)
    }

    /** Turns Wireless debugging on or off; off closes both ports and every connection. */
    @Synchronized
    fun wirelessDebugging(on: Boolean) {
        if (on && connect == null) connect = serve(::session)
        if (!on) {
            closePairingScreen()
            connect?.close(); connect = null
            open.forEach { runCatching { it.close() } }
            Device.killAll()
        }
    }

    /** Opens "Pair device with pairing code" and returns the code it shows. */
    @Synchronized
    fun openPairingScreen(): String {
        check(connect != null) { "Wireless debugging is off" }
        closePairingScreen()
        code = "%06d".format(random.nextInt(1_000_000))
        pairing = serve(::pair)
        return code!!
    }

    @Synchronized
    fun closePairingScreen() {
        pairing?.close(); pairing = null; code = null
    }

    /** The port announced for an mDNS service type, or -1. */
    fun announced(serviceType: String): Int = when (serviceType) {
        "adb-tls-pairing" -> pairing?.localPort
        "adb-tls-connect" -> connect?.localPort
        else -> null
    } ?: -1

    private fun serve(handler: (Socket) -> Unit): ServerSocket {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                open += s
                Thread { runCatching { s.use(handler) }; open -= s }.apply { isDaemon = true; start() }
            }
        }.apply { isDaemon = true; name = "adbd-${server.localPort}"; start() }
        return server
    }

    private fun pair(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val name = input.readUTF()
        val cert = Base64.getDecoder().decode(input.readUTF())
        val proof = Base64.getDecoder().decode(input.readUTF())
        val shown = code
        val ok = shown != null && MessageDigest.isEqual(proof, Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(shown.toByteArray(), "HmacSHA256")) }.doFinal(cert))
        if (ok) {
            paired[keyOf(cert)] = name
            // Settings closes the pairing dialog once a device has paired.
            closePairingScreen()
        }
        DataOutputStream(s.getOutputStream()).writeBoolean(ok)
    }

    private fun session(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = DataOutputStream(s.getOutputStream())
        val cert = Base64.getDecoder().decode(input.readUTF())
        val challenge = ByteArray(32).also(random::nextBytes)
        out.writeUTF(Base64.getEncoder().encodeToString(challenge))
        val signature = Base64.getDecoder().decode(input.readUTF())
        val service = input.readUTF()
        val key = keyOf(cert)
        val ok = paired.containsKey(key) && Signature.getInstance("SHA256withRSA").run {
            initVerify(certificate(cert).publicKey); update(challenge); verify(signature)
        }
        out.writeBoolean(ok)
        if (!ok) return
        when {
            service == "host:" -> while (input.read() >= 0) Unit
            service.startsWith("shell:") -> Device.shell(service.removePrefix("shell:"), out)
        }
        out.flush()
    }

    private fun certificate(der: ByteArray) =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

    private fun keyOf(der: ByteArray) = Base64.getEncoder().encodeToString(certificate(der).publicKey.encoded)
}
