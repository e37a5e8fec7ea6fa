/*
 * Reads a byte array as a stream of bits, most significant bit first, using a cursor counted in
 * bits. seek moves the cursor relative to the start, the current point or the end. readBits copies
 * bits from the cursor and leaves the cursor after the last bit copied, so successive reads
 * continue in order.
 */
package com.oblevex.justinmobile.obscured

internal class BitReader(sourceArray: ByteArray) {

    private val data: IntArray = IntArray(sourceArray.size) { sourceArray[it].toInt() }

    private var bitPosition = 0

    fun getBitLength(): Int {
        return 8 * data.size
    }

    internal enum class SeekOrigin {
        SET,
        CUR,
        END
    }


    /** Moves the bit position relative to [origin] and returns the new position. */
    fun seek(position: Int, origin: SeekOrigin): Int {

        when (origin) {

            SeekOrigin.SET -> bitPosition = position
            SeekOrigin.CUR -> bitPosition += position
            SeekOrigin.END -> bitPosition = getBitLength() + position
        }
        return bitPosition
    }


    /** Copies up to [count] bits, starting [offset] bits after the current position, into [buffer]; returns the bits read. */
    fun readBits(buffer: Array<UInt>, offset: Int, count: Int): Int {


        var index = bitPosition + offset
        // Splits the bit index into a byte and a bit counted from the top: bit 11 is bit 3 of byte
        // 1.
        var srcIndex = index shr 3
        var srcBitIndex = index - (srcIndex shl 3)
        var destIndex = 0
        var destBitIndex = 0

        while (index < bitPosition + offset + count) {

            if (index >= getBitLength()) {
                break
            }

            val bit = data[srcIndex] and (1 shl 7 - srcBitIndex)
            if (bit != 0) {
                // Only the target bit of the buffer is set or cleared, and its other bits are
                // kept.
                buffer[destIndex] = (buffer[destIndex] or (1.toUInt() shl 7 - destBitIndex)) and 0xFFu

            } else {
                buffer[destIndex] =
                    buffer[destIndex] and (1.toUInt() shl 7 - destBitIndex).inv() and 0xFFu
            }

            index++

            if (srcBitIndex == 7) {
                srcIndex++
                srcBitIndex = 0
            } else {
                srcBitIndex++
            }

            if (destBitIndex == 7) {
                destIndex++
                destBitIndex = 0
            } else {
                destBitIndex++
            }
        }

        // The skipped offset is consumed as well. A read past the end stops early: at bit 12 of
        // 16, asking for 12 returns 4 and leaves the cursor at 16.
        val readBits = index - bitPosition - offset

        bitPosition = index

        return readBits
    }


}
