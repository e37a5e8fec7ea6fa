/*
 * Computes a reflected, table-driven 16-bit CRC over a whole byte array and returns it as two
 * bytes, low byte first. checksum builds the 256-entry table, and crc16 runs every byte through
 * that table, starting from 0xFFFF and inverting the result at the end.
 */
package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer

internal object Crc16 {

    /**
     * Bit-reversed form of 0x1021, which suits the right-shifting updates in buildTable and crc16.
     */
    private const val POLYNOMIAL = 0x8408 // 1000 0100 0000 1000
    private const val initValue = 0

    @JvmStatic
    fun checksum(buffer: ByteArray): ByteArray {
        val table = buildTable(POLYNOMIAL)
        return crc16(table, initValue, buffer, 0, buffer.size)
    }

    private fun buildTable(polynomial: Int): IntArray {
        val TABLE_SIZE = 256
        val table = IntArray(TABLE_SIZE)


        for (idx in 0 until TABLE_SIZE) {
            var shift = idx
            for (i in 0..7) {
                shift = if (shift and 0b0000000000000001 == 1) {
                    shift.ushr(1) xor polynomial
                } else {
                    shift.ushr(1)
                }
            }
            table[idx] = shift
        }
        return table
    }

    private fun crc16(table: IntArray, seed: Int, bytes: ByteArray, offset: Int, len: Int): ByteArray {
        // A seed of 0 gives a starting register of 0xFFFF.
        var crc = seed.inv() and 0xFFFF
        for (b in bytes) {
            crc = crc.ushr(8) xor table[(crc xor b.toInt()) and 0xFF]
        }

        val buffer = ByteBuffer.allocate(2)
        crc = crc and 0xFFFF
        crc = crc xor 0xFFFF
        buffer.put((crc and 0xFF).toByte())
        buffer.put((crc.ushr(8) and 0xFF).toByte())

        return buffer.array()
    }

}
