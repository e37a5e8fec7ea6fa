package com.elririx.claysdk.internal.shared_preferences

/**
 * Stores private keys per connect key, encrypted through the keystore wrapper.
 */
interface ISharedPreferences {

    /**
     * Save the encrypted private key in sharedPreferences
     *
     * @param privateKey the key in string format
     * @param connectKey the connection key linked to private key
     */
    fun savePrivateKey(privateKey: String?, connectKey: String?)

    /**
     * Get a formatted private key in memory, it will decrypt the private key depending the SDK config
     *
     * @param connectKey the connection key associated to the private key
     * @return the private key or null otherwise
     */
    fun getPrivateKey(connectKey: String?): String?
}
