/*
 * Unit tests of the SDK's internal codecs and helpers, each run on its own. They cover digital key
 * parsing and rebuilding, how lock reports map to the host's results, parsing protocol info by
 * version, the flow state machine, TLV round trips, FileRecord equality and BitReader seeking. The
 * expected values come from the asserts, not from a spec.
 */
package com.oblevex.justinmobile.obscured

import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodecsTest {
    /**
     * The same key hex that ClaySdkTest encrypts and sends.
     */
    private val keyHex = "C001AAC1080A0B0C0D0E0F1011C210" + "00112233445566778899AABBCCDDEEFF"

    @Test
    fun digitalKeyParsesItsTagsAndWritesThemBack() {
        val key = DigitalKey(keyHex)
        assertEquals(true, key.isValid())
        assertArrayEquals(HexCodec.parseHexBytes("0A0B0C0D0E0F1011"), key.getKeyTag(ByteArrayKey(CommandTags.tagOne))!!.rawData)
        // Rebuilding an unchanged key gives back exactly the input hex.
        assertEquals(keyHex, key.buildHexData())
        // A general purpose tag (3) keeps its access rights through a round trip.
        val withGeneral = DigitalKey(keyHex + "C3062CC5037A7B7C")
        assertEquals(
            listOf(FileRecord.AccessRight.WRITE_WITHOUT_SECURITY, FileRecord.AccessRight.WRITABLE, FileRecord.AccessRight.READABLE),
            withGeneral.getKeyTag(ByteArrayKey(byteArrayOf(5)))!!.accessRights
        )
        // Compares one rebuild with a second one rather than with the input, so the rebuilt form
        // may differ from the input but must stay the same from then on.
        assertEquals(withGeneral.buildHexData(), DigitalKey(withGeneral.buildHexData()).buildHexData())
    }

    @Test
    fun keysWithoutTheSecuredTagsOrWithBadHexAreRefusedWith402() {
        for (bad in listOf("C001AA", "XYZ", "C0")) {
            // A key that does not throw yields 0, which fails the assert.
            val code = try { DigitalKey(bad); 0 } catch (e: JustinException) { e.errorCode }
            assertEquals(402, code)
        }
    }

    @Test
    fun lockRepliesBecomeResults() {
        // The first byte sets opResult, so this report gives 2.
        val report = OpResultReport(HexCodec.parseHexBytes("02C10411223344C2025566")).toJustinResult()
        assertEquals(2, report.opResult)
        // 2 is in OpResult's accepted range 0-9, so the result is SUCCESS.
        assertEquals(ClayResult.SUCCESS, report.mapToClayResult())
        assertEquals(true, report.auditTrailEvents != null)
        // A report with only the result byte carries no audit trail.
        assertNull(OpResultReport(byteArrayOf(0x0B)).toJustinResult().auditTrailEvents)
        // 0x0B is 11, the cancel case inside the rejected range, so the result is CANCELLED.
        assertEquals(ClayResult.CANCELLED, OpResultReport(byteArrayOf(0x0B)).toJustinResult().mapToClayResult())
        // 0x20 is 32, rejected by the lock but not a cancel, so the result is FAILURE.
        assertEquals(ClayResult.FAILURE, OpResultReport(byteArrayOf(0x20)).toJustinResult().mapToClayResult())
    }

    @Test
    fun protocolInfoAndInstallationInfoFollowTheirVersion() {
        // Under BLE 2, the info splits into a type code, a parameter part and tagged extra params.
        val ble2 = BleParameters("010200" + "C0080102030405060708" + "C10411223344", ProtocolVersion.VERSION_BLE_2)
        assertEquals("01", ble2.typeCode)
        assertEquals("0200", ble2.parameterHex)
        assertEquals("0102030405060708", ble2.extraParams!!.installationId)
        assertEquals("11223344", ble2.extraParams!!.unitId)
        // BLE 1 info carries no extra params.
        assertNull(BleParameters("010100", ProtocolVersion.VERSION_BLE_1).extraParams)
        // Three bytes are refused for NFC 1 with IllegalArgumentException rather than
        // JustinException.
        val refused = runCatching { InstallationInfo(byteArrayOf(1, 2, 3), ProtocolVersion.VERSION_NFC_1) }
        assertEquals(true, refused.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun flowMachineFollowsItsTransitionsAndRefusesOthers() {
        // One transition from IDLE to CONNECTED_WITH_SERVICES, with a child disconnect leading
        // back to IDLE.
        val context = StateMachineBuilder.from(ConnectionState.IDLE)
            .transitions(
                StateMachineBuilder.on(ConnectionEvent.connectedWithServices).to(ConnectionState.CONNECTED_WITH_SERVICES)
                    .withChildren(StateMachineBuilder.on(ConnectionEvent.disconnect).to(ConnectionState.IDLE))
            )
            .build(DefaultListener())
        val entered = mutableListOf<State>()
        // Entering CONNECTED_WITH_SERVICES records the state and posts disconnect, so the machine
        // ends back at IDLE.
        context.on(ConnectionState.CONNECTED_WITH_SERVICES) { entered += it.state; it.postEvent(ConnectionEvent.disconnect) }
        // IDLE has no disconnect transition, so the state stays IDLE.
        context.trigger(ConnectionEvent.disconnect)
        assertEquals(ConnectionState.IDLE, context.state)
        context.trigger(ConnectionEvent.connectedWithServices)
        assertEquals(listOf<State>(ConnectionState.CONNECTED_WITH_SERVICES), entered)
        assertEquals(ConnectionState.IDLE, context.state)
        // An event with no transition from the current state returns false.
        assertEquals(false, context.performAction(ConnectionEvent.disconnect))
    }
    @Test
    fun tlvLengthsAndTagNumbersOfSeveralBytesSurviveARoundTrip() {
        // 0x101 is 257 bytes, more than one length byte can hold.
        val value = ByteArray(0x101) { it.toByte() }
        val back = TlvCodec().decode(TlvCodec().encode(listOf(Tlv(0x81, value)))).single()
        assertEquals(0x81L, back.tag)
        assertArrayEquals(value, back.value)
    }

    @Test
    fun recordsEqualInAnyRightsOrderHashAlikeAndPrintWithoutRights() {
        val id = ByteArrayKey(byteArrayOf(5))
        val rights = listOf(FileRecord.AccessRight.WRITABLE, FileRecord.AccessRight.READABLE)
        val first = FileRecord(id, byteArrayOf(1), rights, false)
        val second = FileRecord(id, byteArrayOf(1), rights.reversed(), false)
        // Equality ignores the order of the rights.
        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
        // A record without rights prints its id, a dash and the hex data.
        assertEquals("$id-01", FileRecord(id, byteArrayOf(1), null, false).toString())
    }

    @Test
    fun bitReaderSeeksFromTheEndInBits() {
        // Two bytes make 16 bits, so seeking 4 bits back from the end gives position 12.
        val reader = BitReader(byteArrayOf(0x00, 0x0F))
        assertEquals(12, reader.seek(-4, BitReader.SeekOrigin.END))
        val buffer = arrayOf(0u)
        assertEquals(4, reader.readBits(buffer, 0, 4))
        // The four set bits of 0x0F come back as 0xF0 in the buffer element.
        assertEquals(0xF0u, buffer[0])
    }
}
