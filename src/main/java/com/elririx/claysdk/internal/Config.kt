package com.elririx.claysdk.internal

import android.security.keystore.KeyProperties
import java.security.Security

internal object Config {
    object Keystore {
        /** Whether the device has Android's key store, which keeps the stored private key encrypted. */
        val isSupported: Boolean
            get() = Security.getProvider("AndroidKeyStore") != null
    }

    fun getKeyAlgorithmRSA(): String = KeyProperties.KEY_ALGORITHM_RSA
}
