package com.oblevex.justinmobile.sdk.hce

import android.app.KeyguardManager
import android.content.Context
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justinmobile.obscured.BackendStateStore
import com.oblevex.justinmobile.obscured.BackendType
import com.oblevex.justinmobile.obscured.Iso7816Layer
import com.oblevex.justinmobile.obscured.StackType
import com.oblevex.justinmobile.obscured.StackVersionDetector

/**
 * The card Android starts when a lock's reader selects one of the SDK's AIDs. The SELECT picks the
 * stack; the APDUs that follow go through its ISO 7816-4 layer, and the result reaches the app's
 * callback when the reader goes away.
 */
class JustinHceService : HostApduService() {
    private var layer: Iso7816Layer? = null

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (!BackendStateStore.isEnabled(BackendType.HCE) || JustinHceBase.getKeyRetriever() == null) return NOT_AVAILABLE
        if (JustinHceBase.isUnlockRequired() &&
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked
        ) return Iso7816Layer.securityErrorStatus()
        if (commandApdu.size > 1 && commandApdu[1] == SELECT) {
            layer?.close()
            val stack = StackVersionDetector().detectStackVersion(commandApdu)
            if (stack == StackType.STACK_UNKNOWN) {
                layer = null
                return FILE_NOT_FOUND
            }
            layer = Iso7816Layer(stack)
            return OK
        }
        return layer?.exchange(commandApdu) ?: NOT_AVAILABLE
    }

    override fun onDeactivated(reason: Int) {
        layer?.reset()
        layer?.close()
        layer = null
    }

    private companion object {
        const val SELECT = 0xA4.toByte()
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        val FILE_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        val NOT_AVAILABLE = byteArrayOf(0x6F, 0x00)
    }
}
