package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Protocol 0200: the NFC protocol stack over BLE. The lock indicates each stack packet on 0002 and
 * the answer is written to 0003. The link is the session: the key is selected from the start, so
 * the lock goes straight to authentication. An empty indication ends the exchange, and the op
 * result the lock stored in the key's audit tag is the result.
 */
internal class StackProcess(
    context: Context,
    bleService: JustinBleService,
    private val callback: ConnectionEventListener,
    status: FlagHolder
) : BaseKeyProcess(context, bleService, status), ProtocolMarker {
    private var stack: JustinStack0100Layer? = null
    private var done = false

    private val keySource = object : DigitalKeySource {
        override fun getDigitalKey(): DigitalKey = this@StackProcess.getDigitalKey()!!

        override fun acquireKey(data: ByteArray): Pair<DigitalKey, Boolean> = Pair(this@StackProcess.getDigitalKey()!!, true)
    }

    override fun updateDigitalKey(digitalKey: DigitalKey) {
        super.updateDigitalKey(digitalKey)
        done = false
        stack = JustinStack0100Layer(this, keySource)
        val notify = getBleService().supportedGattServices?.singleOrNull()?.getCharacteristic(AuthenticationProcess.NOTIFY)
        if (!getBleService().enableIndication(notify)) fail(JustinException(411))
    }

    override fun onPair(action: String, data: String?) {
        when (action) {
            JustinBleService.ACTION_GATT_DISCONNECTED -> fail(JustinException(406))
            JustinBleService.ACTION_DATA_AVAILABLE -> {
                if (data.isNullOrEmpty()) return complete()
                val answer = try {
                    stack!!.process(HexCodec.parseHexBytes(data))
                } catch (e: Exception) {
                    return fail(JustinException(413))
                }
                val target = getBleService().supportedGattServices?.singleOrNull()?.getCharacteristic(AuthenticationProcess.WRITE)
                    ?: return fail(JustinException(411))
                target.value = answer
                if (!getBleService().writeCharacteristic(target)) fail(JustinException(400))
            }
        }
    }

    private fun complete() {
        val audit = getDigitalKey()?.getKeyTag(ByteArrayKey(CommandTags.tagEleven))?.rawData
        if (audit == null || audit.isEmpty()) return fail(JustinException(413))
        done = true
        setActive(false)
        unregister()
        getBleService().disconnect()
        callback.reportResult(OpResultReport(audit))
    }

    private fun fail(error: JustinException) {
        if (done || !isActive) return
        done = true
        val key = getDigitalKey()
        setActive(false)
        unregister()
        getBleService().disconnect()
        callback.reportError(error, key)
    }
}
