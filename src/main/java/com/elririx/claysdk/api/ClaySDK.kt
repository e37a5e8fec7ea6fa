/*
 * Public factory that assembles the internal SDK from a P-256 VirgilCrypto instance and
 * keystore-backed shared preferences, and hands it out as IClaySDK. The class itself cannot be
 * instantiated.
 */
package com.elririx.claysdk.api

import android.content.Context
import com.elririx.claysdk.internal.ClaySDKLog
import com.elririx.claysdk.internal.keystore.ClayKeystoreWrapper
import com.elririx.claysdk.internal.shared_preferences.SDKSharedPreferences
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto

class ClaySDK private constructor() {

    companion object {
        internal val TAG = ClaySDK::class.java.simpleName

        @JvmStatic
        fun init(context: Context, apiKey: String, installationUID: String): IClaySDK? {
            return try {
                com.elririx.claysdk.internal.ClaySDK(
                        context,
                        VirgilCrypto(KeyPairType.SECP256R1, true),
                        SDKSharedPreferences(context, ClayKeystoreWrapper()),
                        apiKey, installationUID)
            } catch (e: Exception) {
                // Any construction error is logged and swallowed, so callers must check the result
                // for null.
                ClaySDKLog.logError(TAG, e)
                null
            }
        }

    }

    init {
        // The private constructor is not called here, and this throw blocks any other route to an
        // instance.
        throw IllegalStateException("Call ClaySDK init to instantiate")
    }

}
