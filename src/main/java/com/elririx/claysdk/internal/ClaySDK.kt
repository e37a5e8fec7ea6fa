/*
 * Gives the host app its crypto identity and hands decrypted digital keys to the lock library's
 * BLE or HCE path. The constructor imports the API public key and then loads or creates the device
 * key pair, throwing ClayException if either step fails. Each unlock method first runs the
 * backend's string through openDigitalKey, which throws before any BLE or HCE work starts. Later
 * results and library errors reach the host through IDigitalKeyCallback.
 */
package com.elririx.claysdk.internal

import android.content.Context
import android.util.Base64
import com.elririx.claysdk.api.IClaySDK
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.elririx.claysdk.internal.shared_preferences.ISharedPreferences
import com.oblevex.justinmobile.sdk.ble.BleUnlockingProcess
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.IJustinHceDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.hce.IJustinHceResultCallbacks
import com.oblevex.justinmobile.sdk.hce.JustinHce
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import com.virgilsecurity.sdk.crypto.VirgilKeyPair
import com.virgilsecurity.sdk.crypto.VirgilPublicKey

/**
 * The SDK the host app gets from ClaySDK.init: the device's key pair (its private key kept through
 * the preferences under the installation UID) and digital keys that the backend encrypted for this
 * device and signed with the API key.
 */
internal class ClaySDK(
    private val context: Context,
    private val crypto: VirgilCrypto,
    private val preferences: ISharedPreferences,
    apiKey: String,
    private val installationUID: String
) : IClaySDK {

    private val apiPublicKey: VirgilPublicKey
    private val keyPair: VirgilKeyPair
    /**
     * Created by the first sendDigitalKey and reused by later calls; a failed creation leaves it
     * null, so the next call tries again.
     */
    private var bleProcess: BleUnlockingProcess? = null

    init {
        if (apiKey.isEmpty()) throw ClayException(ClayErrorCode.EMPTY_API_PUBLIC_KEY)
        apiPublicKey = try {
            // Malformed Base64 and a key that cannot be imported both become
            // INVALID_API_PUBLIC_KEY.
            crypto.importPublicKey(Base64.decode(apiKey, Base64.NO_WRAP))
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY)
        }
        // Runs only after the API key is accepted, so a bad API key never creates or stores a
        // device key.
        keyPair = loadKeyPair()
    }

    private fun loadKeyPair(): VirgilKeyPair {
        var stored = preferences.getPrivateKey(installationUID)
        if (stored == null) {
            val created = crypto.generateKeyPair()
            // Only on first use: the new pair's private key is saved as Base64 and then read back,
            // so the key in use always comes from what the preferences hold.
            preferences.savePrivateKey(Base64.encodeToString(crypto.exportPrivateKey(created.privateKey), Base64.NO_WRAP), installationUID)
            stored = preferences.getPrivateKey(installationUID) ?: throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_NULL)
        }
        if (stored.isEmpty()) throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_EMPTY)
        return try {
            crypto.importPrivateKey(Base64.decode(stored, Base64.NO_WRAP))
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.INVALID_PRIVATE_KEY)
        }
    }

    override fun getPublicKey(): String =
        Base64.encodeToString(crypto.exportPublicKey(keyPair.publicKey), Base64.NO_WRAP)

    /** Base64 -> decrypted with the device key and verified with the API key -> checked hex key data. */
    private fun openDigitalKey(digitalKey: String): String {
        val sealed = try {
            // Base64.decode throws IllegalArgumentException on bad input and require throws the
            // same on an empty result, so both become INVALID_BASE64_DIGITAL_KEY.
            Base64.decode(digitalKey, Base64.NO_WRAP).also { require(it.isNotEmpty()) }
        } catch (e: IllegalArgumentException) {
            throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        }
        val hex = try {
            // Fails unless the data was encrypted for this device's key and signed with the API
            // key; a failure of either step is DIGITAL_KEY_DECRYPT_FAILED.
            String(crypto.decryptThenVerify(sealed, keyPair.privateKey, listOf(apiPublicKey)), Charsets.UTF_8)
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED)
        }
        val key = try {
            DigitalKey(hex)
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
        }
        if (!key.isValid()) throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
        // Returns the hex text rather than the parsed key, so each caller can build its own
        // DigitalKey.
        return hex
    }

    override fun sendDigitalKey(digitalKey: String, digitalKeyCallback: IDigitalKeyCallback) {
        // Built once per call; the retriever below hands this same instance to every request.
        val key = DigitalKey(openDigitalKey(digitalKey))
        val process = bleProcess ?: try {
            BleUnlockingProcess(context)
        } catch (e: Exception) {
            ClaySDKLog.logError(com.elririx.claysdk.api.ClaySDK.TAG, e)
            throw ClayException(ClayErrorCode.JUSTIN_BLE_INITIALIZATION)
        }
        bleProcess = process
        process.startUnlocking(object : IJustinBleDigitalKeyRetriever {
            override fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey = key
        }, BLEDiscoveryCallback(digitalKeyCallback))
    }

    override fun initializeHCEService(digitalKey: String, digitalKeyCallback: IDigitalKeyCallback) {
        // A bad key throws here, before JustinHce is set up.
        val hex = openDigitalKey(digitalKey)
        try {
            // A new key for each tap: the exchange writes its audit tag into the key it is handed.
            JustinHce.initialize(context, object : IJustinHceDigitalKeyRetriever {
                override fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey = DigitalKey(hex)
            }, object : IJustinHceResultCallbacks {
                override fun onSuccess(justinResult: JustinResult) {
                    digitalKeyCallback.onSuccess(justinResult.mapToClayResult(), justinResult.auditTrailEvents)
                }

                override fun onFailure(ex: JustinException) {
                    digitalKeyCallback.onFailure(ClayException(ex))
                }
            }, JustinHce.isUnlockRequired)
        } catch (e: JustinException) {
            // Only errors thrown during setup land here; later failures go to onFailure.
            throw ClayException(e)
        }
    }
}
