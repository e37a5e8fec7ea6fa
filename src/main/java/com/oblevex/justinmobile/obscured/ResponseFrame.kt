/*
 * Wraps a raw response and reads fixed positions: bytes 0–1 as header, byte 2 as type, byte 4 as
 * proximity flags.
 */
package com.oblevex.justinmobile.obscured

open class ResponseFrame constructor(private val data: ByteArray) {

    init {
        if (data == null) {
            throw IllegalArgumentException("Null argument")
        }
        // Five bytes is the least that covers index 4, the highest one read.
        if (data.size < 5) {
            throw IllegalArgumentException("Invalid data length")
        }
    }

    open fun hasValidHeader(): Boolean {
        return data[0] == 0x99.toByte() && data[1] == 0x01.toByte()
    }

    open fun isNear(): Boolean {
        return mode.proximity === ProximityFlags.Proximity.NEAR
    }

        open val type: Byte
            get() = data[2]

    open val mode: ProximityFlags
        get() = ProximityFlags(data[4])

}
