/*
 * Runs the BLE challenge-response unlock as a state machine driven by the BLE service's broadcasts
 * to onPair. updateDigitalKey starts it by enabling indications. Each later broadcast advances the
 * state only when it matches the expected step, and indicated data goes to onData. Success and
 * failure both pass through finish, which stops listening and disconnects, before the callback is
 * told.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import java.util.UUID

/**
 * Protocol 0100: enable indications on the lock's characteristic 0002, write the key's identity
 * (IDD, tag 1) and access tag (AT, tag 0) to 0003, receive the random nonce, write it signed with
 * the key's tag 2, and receive the lock's op result.
 */
internal class AuthenticationProcess(
    context: Context,
    bleService: JustinBleService,
    private val callback: ConnectionEventListener,
    status: FlagHolder
) : BaseKeyProcess(context, bleService, status) {
    /**
     * Moves from ENABLE_INDICATION through WRITE_IDD_AND_AT, READ_RANDOM_NONCE and
     * WRITE_SIGNED_RANDOM to PROCESS_OK; onPair and onData check it so that out-of-order events
     * are ignored.
     */
    private var state = ConnectionState.IDLE

    /**
     * singleOrNull yields null unless the lock exposes exactly one service.
     */
    private fun characteristic(uuid: UUID) =
        getBleService().supportedGattServices?.singleOrNull()?.getCharacteristic(uuid)

    override fun updateDigitalKey(digitalKey: DigitalKey) {
        super.updateDigitalKey(digitalKey)
        state = ConnectionState.ENABLE_INDICATION
        if (!getBleService().enableIndication(characteristic(NOTIFY))) fail(JustinException(411))
    }

    private fun write(data: ByteArray): Boolean {
        val target = characteristic(WRITE) ?: return false
        target.value = data
        return getBleService().writeCharacteristic(target)
    }

    /**
     * Throws NullPointerException when no key is set or the key lacks the tag.
     */
    private fun tag(id: ByteArray) = getDigitalKey()!!.getKeyTag(ByteArrayKey(id))!!.rawData

    override fun onPair(action: String, data: String?) {
        when (action) {
            JustinBleService.ACTION_GATT_DISCONNECTED -> fail(JustinException(406))
            JustinBleService.ACTION_DESCRIPTOR_WRITE_FINISHED -> if (state == ConnectionState.ENABLE_INDICATION) {
                state = ConnectionState.WRITE_IDD_AND_AT
                val idd = encodeTlvs(listOf(Tlv(1, tag(CommandTags.tagOne)), Tlv(0, tag(CommandTags.tagZero))))
                if (!write(idd)) fail(JustinException(400))
            }
            JustinBleService.ACTION_DATA_WRITE_FINISHED -> if (state == ConnectionState.WRITE_IDD_AND_AT) {
                state = ConnectionState.READ_RANDOM_NONCE
            }
            // A broadcast without data is ignored.
            JustinBleService.ACTION_DATA_AVAILABLE -> onData(HexCodec.parseHexBytes(data ?: return))
        }
    }

    private fun onData(bytes: ByteArray) {
        when (state) {
            ConnectionState.READ_RANDOM_NONCE -> {
                state = ConnectionState.WRITE_SIGNED_RANDOM
                // The HMAC-SHA256 of the nonce is 32 bytes; only the first 16 are written.
                val signed = SecureProtocolLayer.mac(tag(CommandTags.tagTwo), bytes).copyOf(16)
                if (!write(signed)) fail(JustinException(400))
            }
            ConnectionState.WRITE_SIGNED_RANDOM -> {
                // Set before finish, so a disconnect broadcast after success makes fail return at
                // once.
                state = ConnectionState.PROCESS_OK
                finish()
                callback.reportResult(OpResultReport(bytes))
            }
            else -> {}
        }
    }

    private fun finish() {
        setActive(false)
        unregister()
        getBleService().disconnect()
    }

    private fun fail(error: JustinException) {
        // Allows one report per run: nothing after success, and nothing once the process is
        // inactive.
        if (state == ConnectionState.PROCESS_OK || !isActive) return
        val key = getDigitalKey()
        finish()
        callback.reportError(error, key)
    }

    companion object {
        val NOTIFY: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val WRITE: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
    }
}
