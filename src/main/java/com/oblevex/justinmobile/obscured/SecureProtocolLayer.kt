package com.oblevex.justinmobile.obscured

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The secure layer over the protocol layer. Each packet starts with its kind: PLAIN carries a
 * command in clear (the OPEN that selects a key); AUTH carries the reader's 16-byte challenge and
 * is answered with the phone's challenge and a proof made with the key's tag 2; CONFIRM carries the
 * reader's proof; SECURE carries a command encrypted with AES-CTR under the session key and
 * authenticated with HMAC-SHA256, and the answer comes back the same way.
 */
class SecureProtocolLayer(private val linkLayer: JustinProtocolLayer) {
    private var pendingKey: ByteArray? = null
    private var phoneChallenge: ByteArray? = null
    private var sessionKey: ByteArray? = null
    private var counter = 0

    fun processPacket(input: ByteArray): ByteArray {
        if (input.isEmpty()) throw IsoException("Empty secure packet")
        val body = input.copyOfRange(1, input.size)
        return when (input[0]) {
            PLAIN -> byteArrayOf(PLAIN) + linkLayer.processCommand(body, false)
            AUTH -> {
                if (body.size != CHALLENGE_SIZE) throw IsoException("Invalid challenge size")
                val kn = linkLayer.getKeyBytes()
                if (kn.size != CHALLENGE_SIZE) throw IsoException("Invalid key size")
                val challenge = ByteArray(CHALLENGE_SIZE).also { SecureRandom().nextBytes(it) }
                val key = mac(kn, body + challenge).copyOf(CHALLENGE_SIZE)
                pendingKey = key
                phoneChallenge = challenge
                sessionKey = null
                byteArrayOf(AUTH) + challenge + mac(key, byteArrayOf(AUTH) + body)
            }
            CONFIRM -> {
                val key = pendingKey ?: throw IsoException("No authentication started")
                if (!MessageDigest.isEqual(mac(key, byteArrayOf(CONFIRM) + phoneChallenge!!), body)) {
                    pendingKey = null
                    throw IsoException("Reader authentication failed")
                }
                sessionKey = key
                counter = 0
                byteArrayOf(CONFIRM)
            }
            SECURE -> {
                val key = sessionKey ?: throw IsoException("No secure session")
                if (body.size <= MAC_SIZE) throw IsoException("Invalid secure packet size")
                val data = body.copyOfRange(0, body.size - MAC_SIZE)
                if (!MessageDigest.isEqual(mac(key, data).copyOf(MAC_SIZE), body.copyOfRange(data.size, body.size))) {
                    throw IsoException("Invalid packet MAC")
                }
                val response = linkLayer.processCommand(crypt(key, counter++, data), true)
                val sealed = crypt(key, counter++, response)
                byteArrayOf(SECURE) + sealed + mac(key, sealed).copyOf(MAC_SIZE)
            }
            else -> throw IsoException("Unknown secure packet kind")
        }
    }

    companion object {
        const val PLAIN: Byte = 0
        const val AUTH: Byte = 1
        const val CONFIRM: Byte = 2
        const val SECURE: Byte = 3
        const val CHALLENGE_SIZE = 16
        const val MAC_SIZE = 8

        fun mac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        /** AES-CTR with the message number as the counter block's start; the same call encrypts and decrypts. */
        fun crypt(key: ByteArray, number: Int, data: ByteArray): ByteArray {
            val iv = ByteArray(16).also { ByteArrays.intToBytes(number).copyInto(it, 8) }
            return Cipher.getInstance("AES/CTR/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                .doFinal(data)
        }
    }
}
