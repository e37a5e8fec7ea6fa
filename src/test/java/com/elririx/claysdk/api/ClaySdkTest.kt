/*
 * Runs the host SDK under Robolectric. It covers API key checks, the device key kept per user id,
 * the order of checks in sendDigitalKey, and a full HCE tap against a stub reader. setUp makes a
 * fresh backend key pair for each test, and its public key in base64 is the API key. sealFor signs
 * a hex key with a backend key and encrypts it for the SDK's device key, which is the form the SDK
 * accepts. Callback events are collected as text, so one assertion checks both their order and
 * their content.
 */
package com.elririx.claysdk.api

import android.content.pm.PackageManager
import android.util.Base64
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.sdk.hce.JustinHce
import com.oblevex.justinmobile.sdk.hce.JustinHceService
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import com.virgilsecurity.sdk.crypto.VirgilKeyPair
import lockstub.LockReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** These create a VirgilCrypto, whose native library is built for x86-64 only (see pom.xml's arm profile). */
@RunWith(RobolectricTestRunner::class)
@Category(NeedsVirgilNative::class)
class ClaySdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var crypto: VirgilCrypto
    private lateinit var backend: VirgilKeyPair
    private lateinit var apiKey: String
    /**
     * The same key hex that CodecsTest shows DigitalKey accepting as valid.
     */
    private val keyHex = "C001AAC1080A0B0C0D0E0F1011C210" + "00112233445566778899AABBCCDDEEFF"
    private val events = mutableListOf<String>()
    private val callback = object : IDigitalKeyCallback {
        override fun onLockFound() { events += "found" }
        // Records whether audit trail events came with the result, not their content.
        override fun onSuccess(result: ClayResult, auditTrailEvents: String?) { events += "success $result ${auditTrailEvents != null}" }
        override fun onFailure(clayException: ClayException) { events += "failure ${clayException.errorCode}" }
    }

    @Before
    fun setUp() {
        crypto = VirgilCrypto(KeyPairType.SECP256R1, true)
        backend = crypto.generateKeyPair()
        // NO_WRAP keeps the key on one line. init accepts only a key that imports, as the next
        // test shows.
        apiKey = Base64.encodeToString(crypto.exportPublicKey(backend.publicKey), Base64.NO_WRAP)
    }

    /**
     * Signing with any key other than the backend's makes decryption fail with
     * DIGITAL_KEY_DECRYPT_FAILED.
     */
    private fun sealFor(sdk: IClaySDK, hex: String, signer: VirgilKeyPair = backend): String {
        val device = crypto.importPublicKey(Base64.decode(sdk.getPublicKey(), Base64.NO_WRAP))
        return Base64.encodeToString(crypto.signThenEncrypt(hex.toByteArray(), signer.privateKey, device), Base64.NO_WRAP)
    }

    /**
     * Returns null when the block throws nothing. Any other exception type propagates and fails
     * the test.
     */
    private fun codeOf(block: () -> Unit): ClayErrorCode? = try {
        block(); null
    } catch (e: ClayException) {
        e.errorCode
    }

    @Test
    fun initRefusesEmptyOrInvalidApiKeys() {
        assertNull(ClaySDK.init(app, "", "uid"))
        // Text that is not a valid key is refused just like an empty one: init returns null
        // instead of throwing.
        assertNull(ClaySDK.init(app, "not a key", "uid"))
        assertNotNull(ClaySDK.init(app, apiKey, "uid"))
    }

    @Test
    fun publicKeyIsMadeOnceAndKeptForTheInstallation() {
        val first = ClaySDK.init(app, apiKey, "uid-1")!!.getPublicKey()
        // Importing the key proves it is a real public key, not just some string.
        crypto.importPublicKey(Base64.decode(first, Base64.NO_WRAP))
        assertEquals(first, ClaySDK.init(app, apiKey, "uid-1")!!.getPublicKey())
        // A different user id gets a different key, while the same id gets the same key back.
        assertEquals(false, first == ClaySDK.init(app, apiKey, "uid-2")!!.getPublicKey())
    }

    @Test
    fun sendDigitalKeyChecksTheKeyBeforeTheBleUnlock() {
        val sdk = ClaySDK.init(app, apiKey, "uid")!!
        // The four inputs each fail at a later stage: base64, then decrypt and signature check,
        // then key parsing, then BLE setup.
        assertEquals(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY, codeOf { sdk.sendDigitalKey("%%%", callback) })
        assertEquals(ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED, codeOf { sdk.sendDigitalKey(sealFor(sdk, keyHex, crypto.generateKeyPair()), callback) })
        // Decrypts fine, but CodecsTest shows DigitalKey refusing this hex with 402.
        assertEquals(ClayErrorCode.INVALID_DIGITAL_KEY, codeOf { sdk.sendDigitalKey(sealFor(sdk, "C001AA"), callback) })
        // Without the Bluetooth permissions the BLE process cannot be created.
        assertEquals(ClayErrorCode.JUSTIN_BLE_INITIALIZATION, codeOf { sdk.sendDigitalKey(sealFor(sdk, keyHex), callback) })
    }

    @Test
    fun initializeHceServiceLetsAReaderUnlockAndReportsTheResult() {
        val sdk = ClaySDK.init(app, apiKey, "uid")!!
        // Without the HCE feature the library's error reaches the host with the library's own text.
        val refused = try {
            sdk.initializeHCEService(sealFor(sdk, keyHex), callback); null
        } catch (e: ClayException) {
            e
        }
        // Code 503 maps to HCE_FEATURE_NOT_AVAILABLE, and the text is JustinException's own
        // message for 503.
        assertEquals(ClayErrorCode.HCE_FEATURE_NOT_AVAILABLE to "HCE feature not available", refused?.errorCode to refused?.message)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        JustinHce.enable()
        // Turns off the locked-screen check that JustinHceService makes before answering.
        JustinHce.isUnlockRequired = false
        sdk.initializeHCEService(sealFor(sdk, keyHex), callback)

        val service = Robolectric.setupService(JustinHceService::class.java)
        // The reader's key matches the trailing part of keyHex, so authentication passes. The
        // stranger below uses a different key.
        val reader = LockReader({ service.processCommandApdu(it, null) }, HexCodec.parseHexBytes("00112233445566778899AABBCCDDEEFF"))
        // The SELECT makes the service pick a stack. An unknown one would get the file-not-found
        // status.
        reader.select(HexCodec.parseHexBytes("F04A4D4B0100"))
        reader.open(HexCodec.parseHexBytes("0102030405060708"))
        reader.authenticate()
        reader.writeTag(11, HexCodec.parseHexBytes("00C10411223344C2025566"))
        reader.close(0)
        // The result reaches the callback only once the reader deactivates.
        service.onDeactivated(0)
        assertEquals(listOf("success SUCCESS true"), events)

        // A second tap whose authentication fails writes no result: it ends in a failure, not in tap 1's result again.
        val stranger = LockReader({ service.processCommandApdu(it, null) }, HexCodec.parseHexBytes("FFEEDDCCBBAA99887766554433221100"))
        stranger.select(HexCodec.parseHexBytes("F04A4D4B0100"))
        stranger.open(HexCodec.parseHexBytes("0102030405060708"))
        assertEquals(false, stranger.authenticate())
        service.onDeactivated(0)
        // Events keep building up, so the list holds tap 1's success followed by this tap's
        // failure.
        assertEquals(listOf("success SUCCESS true", "failure CONNECTION_GENERAL"), events)
    }
}
