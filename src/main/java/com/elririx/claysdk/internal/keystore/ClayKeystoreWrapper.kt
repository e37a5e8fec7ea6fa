/*
 * Encrypts strings with an RSA key pair held in the Android keystore and returns them as Base64,
 * and decrypts such Base64 text back to strings. The constructor loads the keystore first and then
 * builds a cipher from it; building the cipher calls getKeyForAlias, so the key pair for the fixed
 * alias exists once construction ends. Each encrypt or decrypt call makes sure the key pair for
 * its alias exists, puts the one shared cipher into the mode it needs, and streams the bytes
 * through it. When Config.Keystore.isSupported is false, both methods return their input
 * unchanged; when any step throws, they log the error and return null.
 */
package com.elririx.claysdk.internal.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.elririx.claysdk.internal.ClaySDKLog
import com.elririx.claysdk.internal.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

/**
 * Holds one Cipher that encrypt and decrypt both reuse, so each call sets the cipher's mode and
 * key before using it.
 */
class ClayKeystoreWrapper : IClayKeystoreWrapper {
    /**
     * This is null when initCipher failed; encrypt creates a cipher here on demand.
     */
    override var cipher: Cipher?

    override val keystore: KeyStore?

    init {
        // The keystore must be assigned before initCipher runs, because initCipher and
        // getKeyForAlias both read it.
        this.keystore = this.initKeystore()
        this.cipher = initCipher(this.keystore)
    }

    companion object {
        private val TAG = ClayKeystoreWrapper::class.java.simpleName
    }

    /*
     *  Encrypts a plain text with the key under the provided Algorithm
     */
    override fun encrypt(plainText: String?, keyAlias: String?): String? {
        // Starting from the input means that an unsupported keystore, or a failed key lookup,
        // returns the plain text unchanged.
        var stringBuilder: String? = plainText
        if (Config.Keystore.isSupported) {
            try {
                // getKeyForAlias returns null for a null alias or when key generation throws.
                if (this.getKeyForAlias(keyAlias) == null) {
                    Log.e(
                        ClayKeystoreWrapper::class.java.simpleName,
                        "Could not get/create key for alias com.elririx.sdk.privatekey"
                    )
                    return stringBuilder
                }

                if (this.cipher == null) {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                }

                // Encryption needs only the public key, which is read from the certificate stored
                // with the alias.
                this.cipher?.init(
                    Cipher.ENCRYPT_MODE,
                    this.keystore?.getCertificate(keyAlias)?.publicKey
                )

                val outputStream = ByteArrayOutputStream()
                // The RSA block is produced only at close, when the stream calls doFinal; if the
                // stream is not closed, the output stays empty. For an RSA key of n bytes, PKCS#1
                // padding allows at most n−11 input bytes and gives n output bytes, for example
                // 256 bytes from a 2048-bit key.
                val cipherOutputStream = CipherOutputStream(outputStream, this.cipher)
                cipherOutputStream.write(plainText?.toByteArray(StandardCharsets.UTF_8))
                cipherOutputStream.close()
                val vals = outputStream.toByteArray()
                // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag,
                // which accepts them.
                stringBuilder = Base64.encodeToString(vals, Base64.DEFAULT)
            } catch (e: Exception) {
                ClaySDKLog.logError(TAG, e)
                stringBuilder = null
            }
        }
        return stringBuilder
    }

    /*
         *  Decrypt an Encrypted text with the key under the provided Algorithm
         */
    override fun decrypt(encryptedText: String?, keyAlias: String?): String? {
        // As in encrypt, the input is returned unchanged when the keystore is unsupported or the
        // key cannot be obtained.
        var decryptedString: String? = encryptedText
        if (Config.Keystore.isSupported) {
            try {
                if (this.getKeyForAlias(keyAlias) == null) {
                    Log.e(TAG, "Could not get/create key for alias $keyAlias")
                    return decryptedString
                }

                // Keys in the Android keystore take no password, so null is passed; the cast gives
                // null when there is no entry.
                val privateKey: PrivateKey? = this.keystore?.getKey(keyAlias, null) as PrivateKey?
                this.cipher?.init(Cipher.DECRYPT_MODE, privateKey)
                val inputStream =
                    ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT))

                // Decryption happens as the stream is read, and the final block is released when
                // the underlying input reaches its end.
                val cipherInputStream = CipherInputStream(inputStream, this.cipher)
                val bufferData = ArrayList<Byte>()

                var nextByte: Int
                // Reads one byte at a time until read returns -1, which marks the end of the
                // stream.
                while (true) {
                    nextByte = cipherInputStream.read()
                    if (nextByte == -1) {
                        break
                    }
                    bufferData.add(nextByte.toByte())
                }

                // Copies the boxed bytes in the list into a primitive array so that they can be
                // decoded as a String.
                val values = ByteArray(bufferData.size)

                for (i in values.indices) {
                    values[i] = bufferData[i]
                }

                // Decodes as UTF-8, the same charset that encrypt used to encode the text.
                decryptedString = String(values, 0, values.size, StandardCharsets.UTF_8)

            } catch (e: Exception) {
                ClaySDKLog.logError(TAG, e)
                decryptedString = null
            }
        }
        return decryptedString
    }

    /**
     * Get a key for encrypting or create in case it doesn't exist
     */
    private fun getKeyForAlias(keyName: String?): String? {
        // Returns the alias itself to signal success and null to signal failure; callers only
        // check the result for null.
        if (keyName == null) return null
        try {
            // A key pair is generated only when the alias is absent, so an existing pair is
            // reused. When the keystore is null, nothing is generated and the alias is still
            // returned.
            if (this.keystore != null && !this.keystore!!.containsAlias(keyName)) {
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                // The key stays valid for 50 years from the moment it is created.
                end.add(Calendar.YEAR, 50)
                val builder = KeyGenParameterSpec.Builder(
                    keyName,
                    KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                )
                    .setCertificateSubject(X500Principal("CN=Sample Labs, O=Android Authority, C=NL"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setKeyValidityStart(start.time)
                    .setKeyValidityEnd(end.time)
                    // Restricts the key to RSA PKCS#1 encryption in ECB mode
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)


                // Generating through the AndroidKeyStore provider stores the pair under keyName,
                // so containsAlias returns true on later calls.
                val kpGenerator =
                    KeyPairGenerator.getInstance(Config.getKeyAlgorithmRSA(), "AndroidKeyStore")

                kpGenerator.initialize(builder.build())
                kpGenerator.generateKeyPair()
            }
        } catch (e: Exception) {
            ClaySDKLog.logError(TAG, e)
            return null
        }
        return keyName
    }


    /**
     * Initialize the keystore
     *
     * @return the keystore created or null otherwise
     */
    private fun initKeystore(): KeyStore? {
        // Returns null if any of the four caught exceptions occurs.
        var keystore: KeyStore? = null
        try {
            // Get the AndroidKeyStore instance.
            val instance = KeyStore.getInstance("AndroidKeyStore")
            // Load the previously persisted entries of the AndroidKeyStore instance.
            instance.load(null, null)
            // load(null, null) has to succeed before the AndroidKeyStore instance can be used.
            keystore = instance

        } catch (e: KeyStoreException) {
            ClaySDKLog.logError("Error", e)
        } catch (e: CertificateException) {
            ClaySDKLog.logError("Error", e)
        } catch (e: NoSuchAlgorithmException) {
            ClaySDKLog.logError("Error", e)
        } catch (e: IOException) {
            ClaySDKLog.logError("Error", e)
        }
        return keystore
    }

    /**
     * Needed to perform encrypt and decrypt operations
     */
    private fun initCipher(keystore: KeyStore?): Cipher? {
        // Returns a cipher set up for decryption with the fixed alias's private key, or null on
        // any exception. encrypt and decrypt set up the cipher again on every call.
        var cipher: Cipher? = null
        try {
            val instance = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            // As a side effect, this generates the fixed alias's key pair during construction.
            val alias: String? = this.getKeyForAlias("com.elririx.sdk.privatekey")

            val secretKey = keystore?.getKey(
                alias,
                null
            ) as PrivateKey?

            instance.init(Cipher.DECRYPT_MODE, secretKey)
            cipher = instance
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Error when obtaining a cipher >> ${e.localizedMessage}")
        } catch (e: NoSuchPaddingException) {
            Log.e(TAG, "Error when obtaining a cipher >> ${e.localizedMessage}")
        } catch (e: InvalidKeyException) {
            Log.e(TAG, "Invalid Key Exception")
        } catch (e: KeyStoreException) {
            Log.e(TAG, "KeyStoreException")
        } catch (e: UnrecoverableEntryException) {
            Log.e(TAG, "UnrecoverableEntryException")
        } catch (ne: NullPointerException) {
            Log.e(TAG, "NullPointerException")
        } catch (e: Exception) {
            Log.e(TAG, e.javaClass.simpleName)
        }
        return cipher
    }
}
