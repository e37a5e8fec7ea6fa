package com.elririx.claysdk.internal.keystore

import java.security.KeyStore

import javax.crypto.Cipher

/**
 * Both operations return null on failure and pass input through unchanged when the keystore is
 * unsupported.
 */
interface IClayKeystoreWrapper {

    /**
     * Shared across calls and reinitialised with the required mode for each operation.
     */
    val cipher: Cipher?

    val keystore: KeyStore?

    /**
     * Encrypts plainText with the provided alias key
     *
     * @param plainText the text to encrypt
     * @param keyAlias  the alias of the key to use to encrypt the plain text
     * @return the encrypted string or null if any error
     */
    fun encrypt(plainText: String?, keyAlias: String?): String?

    /**
     * Decrypt encryptedText with the provided alias key
     *
     * @param encryptedText the text to decrypt
     * @param keyAlias      the alias of the key to use to decrypt the text
     * @return the decrypted string or null if any error
     */
    fun decrypt(encryptedText: String?, keyAlias: String?): String?
}
