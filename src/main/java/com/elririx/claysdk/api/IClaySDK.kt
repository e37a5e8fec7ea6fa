package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

/**
 * Returned by ClaySDK.init. Every method may throw ClayException, and the results of key
 * operations arrive through the given callback.
 */
interface IClaySDK {

    /**
     * Initializes and enables the Justin SDK.
     *
     * @param digitalKey A Digital Key object encoded in Base64 with the all the data necessary to perform the Open Operation.
     */
    @Throws(ClayException::class)
    fun initializeHCEService(digitalKey: String, digitalKeyCallback: IDigitalKeyCallback)

    /**
     * Get the public key.
     *
     */
    @Throws(ClayException::class)
    fun getPublicKey(): String

    /**
     * Handles the unlocking process.
     *
     */
    @Throws(ClayException::class)
    fun sendDigitalKey(digitalKey: String, digitalKeyCallback: IDigitalKeyCallback)

}
