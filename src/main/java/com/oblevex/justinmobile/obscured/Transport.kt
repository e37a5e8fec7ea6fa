/*
 * Takes an APDU byte array and returns a byte array; it also offers close, reset and level
 * setting.
 */
package com.oblevex.justinmobile.obscured

interface Transport {
    fun exchange(apdu: ByteArray): ByteArray

    fun close()

    fun reset()

    fun setLevel(level: Int)
}
