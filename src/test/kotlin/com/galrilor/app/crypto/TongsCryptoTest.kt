/*
 * Exercises TongsCrypto: labelled authenticated sealing with a fresh nonce per box, Ed25519
 * signatures bound to a label, the X25519 session derivation both phones must agree on, and keyed
 * ids with URL-safe base64. Each check pairs a success with changes that must make it fail.
 */
package com.galrilor.app.crypto

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TongsCryptoTest {
    private val key = TongsCrypto.randomBytes(32)
    private val plain = "hello".toByteArray()

    @Test fun sealedBoxOpensOnlyWithItsKeyAndLabelUnchanged() {
        val box = TongsCrypto.seal(key, "notify", plain)
        assertArrayEquals(plain, TongsCrypto.open(key, "notify", box))
        assertFalse("fresh nonce per box", box.contentEquals(TongsCrypto.seal(key, "notify", plain)))
        // Opening under another label or key throws, so the label is authenticated along with the
        // ciphertext.
        assertThrows(InvalidCipherTextException::class.java) { TongsCrypto.open(key, "reply", box) }
        assertThrows(InvalidCipherTextException::class.java) { TongsCrypto.open(TongsCrypto.randomBytes(32), "notify", box) }
        // Flipping the low bit of any single byte, wherever it falls in the box, must make open
        // throw.
        for (i in box.indices) {
            val bad = box.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertThrows(InvalidCipherTextException::class.java) { TongsCrypto.open(key, "notify", bad) }
        }
        // A box cut to 20 bytes is refused with the same exception, not some other error.
        assertThrows(InvalidCipherTextException::class.java) { TongsCrypto.open(key, "notify", box.copyOf(20)) }
    }

    @Test fun signatureIsBoundToItsLabel() {
        val id = TongsCrypto.Identity.generate()
        val sig = id.sign("auth", plain)
        assertTrue(verify(id.ed25519Public, "auth", plain, sig))
        assertFalse(verify(id.ed25519Public, "grant", plain, sig))
        assertFalse(verify(id.ed25519Public, "auth", "other".toByteArray(), sig))
        // Reloaded from its stored private keys, the identity is the same device.
        val again = TongsCrypto.Identity(id.ed25519Private, id.x25519Private)
        assertEquals(id.deviceId, again.deviceId)
        assertArrayEquals(id.x25519Public, again.x25519Public)
        // deviceId depends on the Ed25519 public key alone, so a peer can compute it from that
        // key.
        assertEquals(id.deviceId, TongsCrypto.deviceId(id.ed25519Public))
        assertNotEquals(id.deviceId, TongsCrypto.Identity.generate().deviceId)
    }

    @Test fun bothSidesOfASessionDeriveTheSameKeysAndCode() {
        val android = TongsCrypto.Identity.generate()
        val iphone = TongsCrypto.Identity.generate()
        // Each side passes its own private key and the other's public key, but both name the keys
        // in the same android and iphone roles, so the result follows the roles, not which side
        // computes it.
        val a = TongsCrypto.sessionKeys(android.x25519Private, iphone.x25519Public,
            androidX25519 = android.x25519Public, iphoneX25519 = iphone.x25519Public)
        val i = TongsCrypto.sessionKeys(iphone.x25519Private, android.x25519Public,
            androidX25519 = android.x25519Public, iphoneX25519 = iphone.x25519Public)
        assertArrayEquals(a.androidToIphone, i.androidToIphone)
        assertArrayEquals(a.iphoneToAndroid, i.iphoneToAndroid)
        assertEquals(a.checkCodeDisplay, i.checkCodeDisplay)
        // The two directions get distinct keys, and the check code shows as two groups of three
        // digits, such as "123 456".
        assertFalse(a.androidToIphone.contentEquals(a.iphoneToAndroid))
        assertTrue(a.checkCodeDisplay, Regex("\\d{3} \\d{3}").matches(a.checkCodeDisplay))
        val other = TongsCrypto.Identity.generate()
        val m = TongsCrypto.sessionKeys(other.x25519Private, android.x25519Public,
            androidX25519 = android.x25519Public, iphoneX25519 = other.x25519Public)
        assertFalse(m.androidToIphone.contentEquals(a.androidToIphone))
    }

    @Test fun derivedIdsAreStableDistinctAndKeyed() {
        val secret = TongsCrypto.randomBytes(32)
        // pairRoom is deterministic and equals neither pairKey nor the raw secret in base64url.
        assertEquals(TongsCrypto.pairRoom(secret), TongsCrypto.pairRoom(secret))
        assertNotEquals(TongsCrypto.pairRoom(secret), TongsCrypto.b64u(TongsCrypto.pairKey(secret)))
        assertNotEquals(TongsCrypto.pairRoom(secret), TongsCrypto.b64u(secret))
        assertEquals(TongsCrypto.collapseId(key, "k1"), TongsCrypto.collapseId(key, "k1"))
        assertNotEquals(TongsCrypto.collapseId(key, "k1"), TongsCrypto.collapseId(key, "k2"))
        assertNotEquals(TongsCrypto.collapseId(key, "k1"), TongsCrypto.collapseId(TongsCrypto.randomBytes(32), "k1"))
        assertEquals(TongsCrypto.blobId(key, plain), TongsCrypto.blobId(key, plain))
        assertNotEquals(TongsCrypto.blobId(key, plain), TongsCrypto.blobId(TongsCrypto.randomBytes(32), plain))
        // The same key and bytes give different ids from blobId and collapseId.
        assertNotEquals(TongsCrypto.blobId(key, "k1".toByteArray()), TongsCrypto.collapseId(key, "k1"))
        val bytes = byteArrayOf(-1, -2, 0, 62, 63)
        assertArrayEquals(bytes, TongsCrypto.fromB64u(TongsCrypto.b64u(bytes)))
        // b64u output contains no '+', '/' or '=': the URL-safe alphabet without padding.
        assertFalse(Regex("[+/=]").containsMatchIn(TongsCrypto.b64u(bytes)))
    }

    /** The documented signature format: Ed25519 over `label || 0x00 || payload`. */
    private fun verify(pub: ByteArray, label: String, payload: ByteArray, sig: ByteArray): Boolean {
        // BouncyCastle verifies directly, so the signature format is checked apart from
        // TongsCrypto.
        val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(pub, 0)) }
        val msg = label.toByteArray() + byteArrayOf(0) + payload
        v.update(msg, 0, msg.size)
        return v.verifySignature(sig)
    }
}
