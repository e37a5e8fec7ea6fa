/*
 * Stores private keys in a private SharedPreferences file, encrypting them on save and decrypting
 * them on read through the injected keystore wrapper. Entries are stored under
 * "private_key.<connectKey>"; a null connectKey gives "private_key.null".
 */
package com.elririx.claysdk.internal.shared_preferences

import android.content.Context
import android.content.SharedPreferences
import com.elririx.claysdk.internal.keystore.IClayKeystoreWrapper

/**
 * Every private key is stored under the single keystore alias com.elririx.sdk.privatekey, whatever
 * its connect key.
 */
class SDKSharedPreferences(
    context: Context,
    keystoreWrapper: IClayKeystoreWrapper
) : ISharedPreferences {

    private val mSharedPreferences: SharedPreferences =
        context.getSharedPreferences("com.elririx.sdk.encrypted_data", Context.MODE_PRIVATE)

    private val mKeystoreWrapper: IClayKeystoreWrapper = keystoreWrapper

    override fun savePrivateKey(privateKey: String?, connectKey: String?) {
        val encryptedPrivateKey: String? = mKeystoreWrapper.encrypt(
            privateKey,
            "com.elririx.sdk.privatekey"
        )
        val sharedPreferenceKey: String =
            String.format("%s.%s", "private_key", connectKey)

        // If encryption returned null, putString with a null value removes the entry instead of
        // storing one.
        mSharedPreferences.edit().putString(sharedPreferenceKey, encryptedPrivateKey).apply()
    }

    override fun getPrivateKey(connectKey: String?): String? {
        val sharedPreferenceKey: String =
            String.format("%s.%s", "private_key", connectKey)
        // A missing entry gives null here, and decrypt then also returns null.
        val privateKey: String? = mSharedPreferences.getString(sharedPreferenceKey, null)

        return mKeystoreWrapper.decrypt(privateKey, "com.elririx.sdk.privatekey")
    }
}
