/*
 * Tests JustinHceService by sending it command APDUs from a LockReader, so each reader call is one
 * synchronous processCommandApdu round trip. setUp enables JustinHce, declares the host card
 * emulation feature and registers two objects with JustinHce.initialize before creating the
 * service: a key retriever that records its parameters and throws on demand, and result callbacks
 * that append to results. The tests then walk a select, open, authenticate and secure-command
 * session, or refusals of it, and read results only after onDeactivated. A separate test checks
 * the preferred card service across an activity's resume and pause.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import lockstub.LockReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation

@RunWith(RobolectricTestRunner::class)
class JustinHceServiceTest {
    /**
     * The reader signs and checks its HMACs with this key, and it repeats the last 16 bytes of
     * keyHex, so changing one without the other makes authenticate return false.
     */
    private val authKey = HexCodec.parseHexBytes("00112233445566778899AABBCCDDEEFF")
    private val installationId = HexCodec.parseHexBytes("0102030405060708")
    private val keyHex = "C001AAC1080A0B0C0D0E0F1011C210" + "00112233445566778899AABBCCDDEEFF"
    /**
     * Both JustinResult and JustinException land here, so a test can tell which callback fired and
     * how many times.
     */
    private val results = mutableListOf<Any>()
    /**
     * Holds the parameters of the most recent retrieve call, and stays null until an open reaches
     * the retriever.
     */
    private var asked: DigitalKeyRetrieveParams? = null
    /**
     * Tests flip this mid-session to make the next retrieve throw.
     */
    private var failRetrieval = false
    private lateinit var service: JustinHceService
    private lateinit var reader: LockReader

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        JustinHce.enable()
        JustinHce.initialize(app, object : IJustinHceDigitalKeyRetriever {
            override fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey {
                asked = params
                if (failRetrieval) throw IllegalStateException("no key")
                return DigitalKey(keyHex)
            }
        }, object : IJustinHceResultCallbacks {
            override fun onSuccess(justinResult: JustinResult) { results += justinResult }
            override fun onFailure(ex: JustinException) { results += ex }
        }, false)
        service = Robolectric.setupService(JustinHceService::class.java)
        // Null extras are passed, and the reader's Le and status handling sit in LockReader.
        reader = LockReader({ service.processCommandApdu(it, null) }, authKey)
    }

    @Test
    fun readerUnlocksThroughTheServiceAndTheResultReachesTheCallback() {
        assertArrayEquals(OK, reader.select(HexCodec.parseHexBytes("F04A4D4B0100")))
        assertEquals(true, reader.open(installationId))
        // The eight installation id bytes reach the retriever as uppercase hex text, here 01 02 …
        // 08 giving "0102030405060708".
        assertEquals("0102030405060708", asked?.installationId)
        assertEquals(true, reader.authenticate())
        assertArrayEquals(byteArrayOf(0) + HexCodec.parseHexBytes("0A0B0C0D0E0F1011"), reader.readTag(1))
        // These are the same bytes that HostAppExample writes over NFC and that its BleLock
        // reports.
        val audit = HexCodec.parseHexBytes("00" + "C10411223344" + "C2025566")
        assertArrayEquals(byteArrayOf(0), reader.writeTag(11, audit))
        assertArrayEquals(byteArrayOf(0), reader.close(3))
        // single() requires exactly one entry, so the success callback must fire once by the time
        // deactivation returns.
        service.onDeactivated(0)

        val result = results.single() as JustinResult
        // 3 is the byte passed to close(3).
        assertEquals(3, result.opResult)
        assertNotNull(result.auditTrailEvents)
    }

    @Test
    fun unknownStackIsRefusedAndAFailedKeyRetrievalEndsInFailure() {
        // 6A82 is the ISO 7816-4 status for a file or application that was not found.
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), reader.select(HexCodec.parseHexBytes("F04A4D4B0300")))

        JustinHce.disable()
        // While JustinHce is disabled, a select for the supported AID is answered 6F00 instead, so
        // it is enabled again before the rest of the test.
        assertArrayEquals(byteArrayOf(0x6F, 0x00), reader.select(HexCodec.parseHexBytes("F04A4D4B0100")))
        JustinHce.enable()

        failRetrieval = true
        assertArrayEquals(OK, reader.select(HexCodec.parseHexBytes("F04A4D4B0100")))
        assertEquals(false, reader.open(installationId))
        // Once open has failed, the authentication exchange gets no 9000 answer and the reader
        // reports false.
        assertEquals(false, reader.authenticate())
        service.onDeactivated(0)
        // The test asserts that the failed retrieval leaves no callback recorded at all.
        assertEquals(true, results.isEmpty())
    }

    @Test
    fun anOpenRefusedForWantOfAKeyCanBeRetriedInTheSameSession() {
        failRetrieval = true
        assertArrayEquals(OK, reader.select(HexCodec.parseHexBytes("F04A4D4B0100")))
        assertEquals(false, reader.open(installationId))
        failRetrieval = false
        // No new select is needed: the second open in the same session succeeds once the retriever
        // stops throwing.
        assertEquals(true, reader.open(installationId))
        assertEquals(true, reader.authenticate())
    }

    @Test
    fun preferredServiceIsTheSdkCardWhileTheActivityIsResumed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        @Suppress("UNCHECKED_CAST")
        JustinHce.setPreferredService(activity.get(), JustinHceService::class.java as Class<out Activity>)
        activity.resume()
        // Resume makes the SDK's service the preferred card emulation component, and the pause
        // below clears it back to null.
        assertEquals(ComponentName(app, JustinHceService::class.java), ShadowCardEmulation.getPreferredService())
        activity.pause()
        assertNull(ShadowCardEmulation.getPreferredService())
    }

    private companion object {
        /**
         * 90 00 is the ISO 7816-4 success status word.
         */
        val OK = byteArrayOf(0x90.toByte(), 0x00)
    }
}
