/*
 * Supplies one process-wide ADB connection manager aimed at loopback, along with the RSA key and
 * certificate it hands back through the overridden getters. The companion's get() creates that
 * instance lazily. The constructor either loads a key and certificate saved by an earlier run or
 * generates, self-signs and saves new ones, so both are fixed before any getter can be called.
 */
package com.galrilor.app.adb

import android.content.Context
import android.os.Build

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Owns one localhost ADB connection to this same device.
 *
 * On first use it generates an RSA-2048 keypair and a self-signed X.509
 * certificate for it, and stores both under the app's files dir as
 * PKCS#8 and X.509 DER; later instances load them back from there.
 */
class AdbManager private constructor(context: Context) : AbsAdbConnectionManager() {

    private val privateKey: PrivateKey
    private val certificate: Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        setHostAddress(LOOPBACK)

        val dir = File(context.filesDir, "adb").apply { mkdirs() }
        val keyFile = File(dir, "adbkey.pk8")
        val certFile = File(dir, "adbkey.crt")

        // Both files must be present; if either is missing, a fresh pair is generated and both
        // files are overwritten, so a loaded key and certificate always come from the same run.
        if (keyFile.exists() && certFile.exists()) {
            privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            certificate = certFile.inputStream().use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
        } else {
            val pair = KeyPairGenerator.getInstance("RSA")
                .apply { initialize(2048) }
                .generateKeyPair()
            val subject = X500Name("CN=Tongs")
            val now = System.currentTimeMillis()
            // The serial is the creation time in milliseconds. Validity starts one day (86,400,000
            // ms) in the past, and the 30L keeps the thirty-year span in Long arithmetic instead
            // of Int.
            val cert = JcaX509v3CertificateBuilder(
                subject,
                BigInteger.valueOf(now),
                Date(now - 86_400_000L),
                Date(now + 30L * 365 * 24 * 3600 * 1000), // thirty years
                subject,
                pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))

            privateKey = pair.private
            certificate = JcaX509CertificateConverter().getCertificate(cert)

            // If either write throws, the constructor fails and instance stays null, so the next
            // get() tries again.
            keyFile.writeBytes(privateKey.encoded)
            certFile.writeBytes(certificate.encoded)
        }
    }

    override fun getPrivateKey(): PrivateKey = privateKey
    override fun getCertificate(): Certificate = certificate
    override fun getDeviceName(): String = "Tongs"

    companion object {
        private const val LOOPBACK = "127.0.0.1"

        @Volatile
        private var instance: AdbManager? = null

        /**
         * The volatile read skips locking once the instance exists, and the second check inside
         * the lock stops two threads from each constructing one.
         */
        fun get(context: Context): AdbManager = instance ?: synchronized(this) {
            instance ?: AdbManager(context.applicationContext).also { instance = it }
        }
    }
}
