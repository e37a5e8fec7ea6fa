// Stand-in for a lock's NFC reader (a device, not rebuilt): it speaks to the phone's card the
// protocol the SDK's own code speaks: SELECT of the stack's AID, OPEN with the installation id,
// mutual authentication with the key's tag 2, then, encrypted, READ TAG, WRITE TAG of the audit tag
// 11 and CLOSE with the op result.
package lockstub

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class LockReader(private val card: (ByteArray) -> ByteArray, private val authKey: ByteArray) {
    private var sessionKey = ByteArray(0)
    private var counter = 0

    /** A plain ISO 7816-4 command with Le 0xC4; returns the data when the status is 9000, else null. */
    private fun transmit(data: ByteArray): ByteArray? {
        val response = card(byteArrayOf(0x00, 0x10, 0x00, 0x00, data.size.toByte()) + data + byteArrayOf(0xC4.toByte()))
        val ok = response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response.last() == 0x00.toByte()
        return if (ok) response.copyOfRange(0, response.size - 2) else null
    }

    fun select(aid: ByteArray): ByteArray = card(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid)

    /** OPEN in clear; true when the phone has a key for the installation. */
    fun open(installationId: ByteArray): Boolean =
        transmit(byteArrayOf(PLAIN, 0x00) + installationId)?.contentEquals(byteArrayOf(PLAIN, 0x00)) == true

    /** Challenges the phone, checks its proof with the lock's copy of the key, and proves itself. */
    fun authenticate(): Boolean {
        val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val answer = transmit(byteArrayOf(AUTH) + challenge) ?: return false
        if (answer.size != 49 || answer[0] != AUTH) return false
        val phoneChallenge = answer.copyOfRange(1, 17)
        sessionKey = mac(authKey, challenge + phoneChallenge).copyOf(16)
        if (!MessageDigest.isEqual(mac(sessionKey, byteArrayOf(AUTH) + challenge), answer.copyOfRange(17, 49))) return false
        counter = 0
        return transmit(byteArrayOf(CONFIRM) + mac(sessionKey, byteArrayOf(CONFIRM) + phoneChallenge))?.contentEquals(byteArrayOf(CONFIRM)) == true
    }

    /** One encrypted command; returns the phone's decrypted answer, or null. */
    fun secure(command: ByteArray): ByteArray? {
        val sealed = crypt(counter++, command)
        val answer = transmit(byteArrayOf(SECURE) + sealed + mac(sessionKey, sealed).copyOf(8)) ?: return null
        if (answer.size <= 9 || answer[0] != SECURE) return null
        val body = answer.copyOfRange(1, answer.size - 8)
        if (!MessageDigest.isEqual(mac(sessionKey, body).copyOf(8), answer.copyOfRange(answer.size - 8, answer.size))) return null
        return crypt(counter++, body)
    }

    fun readTag(tag: Byte): ByteArray? = secure(byteArrayOf(0x02, tag))
    fun writeTag(tag: Byte, data: ByteArray): ByteArray? = secure(byteArrayOf(0x03, tag) + data)
    fun close(opResult: Byte): ByteArray? = secure(byteArrayOf(0x01, opResult))

    private fun mac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun crypt(number: Int, data: ByteArray): ByteArray {
        val iv = ByteArray(16)
        for (i in 0..3) iv[8 + i] = (number shr (24 - 8 * i)).toByte()
        return Cipher.getInstance("AES/CTR/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv)) }
            .doFinal(data)
    }

    private companion object {
        const val PLAIN: Byte = 0
        const val AUTH: Byte = 1
        const val CONFIRM: Byte = 2
        const val SECURE: Byte = 3
    }
}
