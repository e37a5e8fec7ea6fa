package com.oblevex.justinmobile.obscured

object HexCodec {

    /**
     * Converts a hex String with given length to byteValue. Acceptable lengths: 1 or 2.
     *
     * @param hexData the hexadecimal String to be converted.
     * @return the byte.
     */
    fun parseHexByte(hexData: String): Byte {

        val l: Int = hexData.length

        // Any length other than 1 or 2 is rejected, including an empty string.
        if (l != 1 && l != 2) {
            throw java.lang.IllegalArgumentException("Hex string must have length 1 or 2 in order to convert to byte")
        }

        val result: Int

        if (l == 1) {
            result = digitValue(hexData[0], 0)
        } else {
            // The first character is the high nibble, so "A5" gives 0xA5.
            val i0: Int = digitValue(hexData[0], 0) shl 4
            result = i0 or digitValue(hexData[1], 1)
        }

        return (result and 0xFF).toByte()
    }

    /**
     * Converts a hex String with even length to android byte array.
     *
     * @param hexData the hexadecimal String to be converted.
     * @return the byte array.
     */
    @JvmStatic
    fun parseHexBytes(hexData: String): ByteArray {

        val data: CharArray = hexData.toCharArray()
        val len = data.size

        if (len == 0) {
            throw java.lang.IllegalArgumentException("Empty hex data.")
        }

        // Each byte needs two characters, so an odd count cannot be split evenly.
        if (len and 1 != 0) {
            throw java.lang.IllegalArgumentException("Odd number of characters.")
        }

        val out = ByteArray((len shr 1))

        var i = 0
        var j = 0
        while (j < len) {

            // j and j+1 are passed on so that an error message names the position of the bad
            // character.
            val bv: Int = (digitValue(data[j], j) shl 4) or digitValue(data[j + 1], j + 1)

            out[i] = (bv and 0xFF).toByte()

            i++
            j += 2
        }

        return out
    }


    fun isValidHex(hexData: String): Boolean {
        return try {
            // Strings of up to two characters go through the single-byte rule, so "F" counts as
            // valid but "FFF" does not, and "" counts as invalid.
            if (hexData.length <= 2) {
                parseHexByte(hexData)
            } else {
                parseHexBytes(hexData)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the value of the given hexadecimal character.
     *
     * @param digit the character to be converted.
     * @param index the position of the character, reported in the error message.
     * @return the integer value represented by the character in radix 16.
     */
    private fun digitValue(digit: Char, index: Int): Int {
        // Character.digit accepts upper- and lower-case hex letters and returns -1 for anything
        // else.
        val result: Int = Character.digit(digit, 16)
        if (result == -1) {
            throw IllegalArgumentException(
                "Illegal hexadecimal character " + digit + " at index " + index
            )
        }
        return result
    }


}
