/*
 * Holds a paired device's id, name, two public keys and pairing time.
 */
package com.galrilor.app.pairing

data class PairedPeer(
    val deviceId: String,
    val name: String,
    val ed25519Public: ByteArray,
    val x25519Public: ByteArray,
    val pairedAt: Long,
)
