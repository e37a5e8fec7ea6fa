package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer

/**
 * Utility class for byte arrays.
 */
object ByteArrays {
    val instance: ByteArrays get() = this

    /**
     * Rotate left.
     *
     * @param arr the array to be rotated.
     * @return a new rotated array.
     */
    private fun rotateLeft(arr: ByteArray): ByteArray {
        // Callers must pass a non-empty array; rotate filters out sizes 0 and 1 before reaching
        // here.
        val arrLen = arr.size
        val rotated = ByteArray(arrLen)
        val firstByte = arr[0]
        // Bytes 1..n-1 move down one slot, so for [A,B,C] the result is [B,C,A].
        System.arraycopy(arr, 1, rotated, 0, arrLen - 1)
        rotated[arrLen - 1] = firstByte
        return rotated
    }

    /**
     * Rotate right
     *
     * @param arr the array to be rotated.
     * @return a new rotated array.
     */
    private fun rotateRight(arr: ByteArray): ByteArray {
        val arrLen = arr.size
        val rotated = ByteArray(arrLen)
        val lastByte = arr[arr.size - 1]
        // Bytes 0..n-2 move up one slot, so for [A,B,C] the result is [C,A,B].
        System.arraycopy(arr, 0, rotated, 1, arrLen - 1)
        rotated[0] = lastByte
        return rotated
    }

    /**
     * Converts one byte to hex representation.
     *
     * @param b the byte to be converted.
     * @return the hex representation.
     */
    fun byteToHex(b: Byte): String {
        // Masking with 0xFF stops sign extension, so byte -1 formats as "FF" and not as a negative
        // number.
        return String.format("%02X", b.toInt() and 0xFF)
    }

    /**
     * Trims the leading 00-bytes of the input array.
     *
     * @param input the array to be stripped.
     * @return the stripped array. If the input is full of 0-bytes, returns an array with a single 0-byte.
     */
    fun stripLeadingZeros(input: ByteArray): ByteArray {

        var start = -1
        val inputLen = input.size

        for (i in 0 until inputLen) {
            if (input[i] != 0.toByte()) {
                start = i
                break
            }
        }

        // A start of -1 means no non-zero byte was found, and an empty input also lands there and
        // yields [0].
        return if (start != -1) {
            val stripped = ByteArray(inputLen - start)
            System.arraycopy(input, start, stripped, 0, input.size - start)
            stripped
        } else {
            byteArrayOf(0)
        }
    }

    /**
     * Converts a byte array to hex string representation.
     *
     * @param data the byte array to be converted.
     * @return the hex string representation.
     */
    fun bytesToHex(data: ByteArray): String {
        val result = StringBuilder()
        for (b in data) {
            result.append(byteToHex(b))
        }
        return result.toString()
    }

    /**
     * Concatenates two byte arrays.
     *
     * @param one the first byte array.
     * @param other the second byte array.
     * @return the concatenated byte array or null if both arrays are null.
     */
    fun concat(one: ByteArray?, other: ByteArray?): ByteArray? {
        one?.let {
            other?.let {
                // copyOf pads with zeros up to the combined length, and the arraycopy then fills
                // the tail with other.
                val output = one.copyOf(one.size + other.size)
                System.arraycopy(other, 0, output, one.size, other.size)
                return output
            }
            // When only one side is non-null, a copy of it is returned, so the result never
            // aliases a caller's array.
            return copyBytes(one)
        }
        return copyBytes(other)
    }

    /**
     * Rotate the input array to the given side. If the size of the array is 1, the same array is returned.
     *
     * @param arr the byte array to be rotated.
     * @param direction the direction to rotate.
     * @return a new rotated byte array or the same array if the size is 1.
     * @return null if the input array is empty.
     */
    fun rotate(arr: ByteArray, direction: Side): ByteArray? {
        if (arr.isEmpty()) {
            return null
        }

        if (arr.size == 1) {
            // A one-byte array is returned as the same instance, not a copy, so changes to the
            // result also change the input.
            return arr
        }

        return if (direction == Side.LEFT) {
            rotateLeft(arr)
        } else {
            rotateRight(arr)
        }
    }

    /**
     * Logical bitwise OR.
     *
     * @param data the first byte array.
     * @param that the second byte array.
     * @return the result of bitwise OR between the input arrays or null if arrays are not the
     *         same length.
     */
    fun bitwiseOr(data: ByteArray, that: ByteArray): ByteArray? {

        if (data.size != that.size) {
            return null
        }

        val len = data.size
        val result = ByteArray(len)

        for (i in 0 until len) {
            result[i] = (data[i].toInt() or that[i].toInt()).toByte()
        }

        return result
    }

    /**
     * Prepends the given byte at the beginning of the byte array.
     *
     * @param b the given byte
     * @param second the given byte array
     * @return a new appended byte array (a copy of second)
     */
    fun prepend(b: Byte, second: ByteArray): ByteArray {
        val resultLen = second.size + 1
        val result = ByteArray(resultLen)
        System.arraycopy(second, 0, result, 1, resultLen - 1)
        result[0] = b
        return result
    }

    private fun byteAt(arr: ByteArray, position: Int, default: Byte): Byte {
        // Out-of-range positions read as the default, which lets the shift loops pull zeros in
        // past either end of the array.
        return if (position >= 0 && position < arr.size) arr[position] else default
    }

    /**
     * Shifts right the given array.
     *
     * @param data the byte array to be shifted.
     * @param toTheRight number of bits shifted to the right.
     * @return the shifted byte array.
     */
    fun shiftRight(data: ByteArray, toTheRight: Int): ByteArray {

        val len = data.size
        val result = ByteArray(len)

        // A shift that is a non-zero multiple of 8 is treated as a full 8-bit cross shift over one
        // byte fewer (see shift below), so 16 bits becomes one byte plus 8 bits.
        var crossBits = toTheRight % 8
        if (toTheRight == 0) {
            crossBits = 0
        } else if (crossBits == 0) {
            crossBits = 8
        }
        val moveBytes = toTheRight / 8
        val sharedBits: Int = 8 - crossBits
        // The mask keeps the low sharedBits bits that come from the current byte. For crossBits 3
        // it is 0x1F.
        val mask = ((1 shl sharedBits) - 1).toByte().toInt()
        val invMask = mask.inv()

        for (i in 0 until moveBytes)
        {
            result[i] = 0
        }

        // When crossBits is 8, the 8-bit cross shift already moves one whole byte, so one byte is
        // taken off the byte move.
        val shift = if (moveBytes != 0 && crossBits == 8) moveBytes - 1 else moveBytes

        for (i in moveBytes until len)
        {
            val j = i - shift
            // The high bits of result[i] come from the low bits of the previous source byte, and
            // the mask removes sign-extended bits.
            val x: Int = (byteAt(data, j - 1, 0).toInt() shl sharedBits) and invMask
            val y: Int = (byteAt(data, j, 0).toInt() shr crossBits) and mask
            val v = x or y
            result[i] = v.toByte()
        }

        return result
    }

    /**
     * Copies a byte array.
     *
     * @param data the byte array to copy.
     * @return the new byte array copied from input or null if input is null.
     */
    fun copyBytes(data: ByteArray?): ByteArray? {
        return data?.copyOf()
    }

    /**
     * Converts a long to byte array.
     *
     * @param num the long value to convert.
     * @return the byte array representing the long number.
     */
    fun longToBytes(num: Long): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(8)
        buffer.putLong(num)
        return buffer.array()
    }

    /**
     * Converts a byte array to a long number.
     *
     * @param byteArray the byte array.
     * @return the long number representing the bytes.
     */
    fun bytesToLong(byteArray: ByteArray): Long {
        val byteArrayLen = byteArray.size
        var result: Long = 0
        for (k in 0 until byteArrayLen) {
            result = result shl 8
            // Each byte is masked to 0..255 before it is added. Only the last 8 bytes survive the
            // shifts, so for [0x01, 0x02] the result is 0x0102.
            result += byteArray[k].toLong() and 0xFF
        }
        return result
    }

    /**
     * Converts int to byte array.
     *
     * @param num the integer number to convert.
     * @return the byte array representing the integer number.
     */
    fun intToBytes(num: Int): ByteArray {
        return ByteBuffer.allocate(4).putInt(num).array()
    }

    /**
     * Shifts left the given array.
     *
     * @param bytes the byte array to be shifted.
     * @param toTheLeft number of bits shifted to the left.
     * @return the shifted byte array.
     */
    fun shiftLeft(bytes: ByteArray?, toTheLeft: Int): ByteArray {
        // A null input throws NullPointerException even though the parameter type allows null.
        val result = ByteArray(bytes!!.size)

        val len = bytes.size
        var crossBits = toTheLeft % 8
        if (toTheLeft == 0) {
            crossBits = 0
        } else if (crossBits == 0) {
            crossBits = 8
        }
        val moveBytes = toTheLeft / 8

        val mask = ((1 shl crossBits) - 1).toByte().toInt()
        // invMask is limited to 8 bits, so the shifted high part keeps only bits that fit in one
        // byte.
        val invMask = mask.inv().toByte().toInt() and 0xFF

        for (i in 0 until moveBytes) {
            result[len - i - 1] = 0.toByte()
        }

        val shift = if (moveBytes != 0 && crossBits == 8) moveBytes - 1 else moveBytes

        // The last moveBytes positions were already zeroed above, and result[i] combines source
        // bytes j and j+1.
        for (i in len - moveBytes - 1 downTo 0) {
            val j = i + shift
            val x: Int = (byteAt(bytes, j, 0).toInt() shl crossBits) and invMask
            // ushr with the mask takes the top crossBits bits of the next byte as the low bits of
            // result[i].
            val y: Int = (byteAt(bytes, j + 1, 0).toInt() ushr (8 - crossBits)) and mask
            val `val` = x or y
            result[i] = `val`.toByte()
        }

        return result
    }

    /**
     * Logical bitwise AND.
     *
     * @param data the first byte array.
     * @param that the second byte array.
     * @return the result of bitwise AND between the input arrays or null if arrays are not
     *         the same length.
     */
    fun bitwiseAnd(data: ByteArray, that: ByteArray): ByteArray? {

        if (data.size != that.size) {
            return null
        }

        val len = data.size
        val res = ByteArray(len)

        for (i in 0 until len) {
            res[i] = (data[i].toInt() and that[i].toInt()).toByte()
        }

        return res
    }

}

typealias ByteEncoder = ByteArrays
