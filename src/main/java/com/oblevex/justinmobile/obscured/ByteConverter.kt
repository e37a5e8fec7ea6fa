package com.oblevex.justinmobile.obscured

/**
 * Utility class for byte arrays.
 */
internal abstract class ByteConverter {



    companion object {

        /**
         * @param l the long number.
         * @return the byte array of the long value.
         */
        @JvmStatic
        fun toBytes(l: Long): ByteArray {
            // Returns the 8-byte big-endian encoding of l.
            return ByteArrays.longToBytes(l)
        }

    }
}
