package com.oblevex.justinmobile.obscured

/**
 * Wrapper of a byte array to safely use as key in a collection.
 *
 */
class ByteArrayKey(val bytes: ByteArray) : Comparable<ByteArrayKey> {

    /**
     * Compares the keys by the numeric value of their bytes.
     *
     * @param other the other key.
     * @return the comparison result.
     */
    override operator fun compareTo(other: ByteArrayKey): Int {
        // Ordering follows the unsigned big-endian value of the bytes, but arrays longer than 8
        // bytes lose their leading bytes in that value.
        val l1: Long = ByteArrays.bytesToLong(this.bytes)
        val l2: Long = ByteArrays.bytesToLong(other.bytes)

        return if (l1 < l2) -1 else if (l1 > l2) 1 else 0
    }

    override fun equals(other: Any?): Boolean {

        // Equality compares the byte content and not the array identity, so two separately built
        // keys with the same bytes match.
        return when {
            other == null -> false
            other !is ByteArrayKey -> false
            else ->
                bytes.contentEquals(other.bytes)
        }
    }

    override fun hashCode(): Int {
        var h = 1
        for (i in bytes.indices) {
            // Bytes are added signed, which keeps the hash consistent with the content-based
            // equals.
            h = 17 * h + bytes[i]
        }
        return h
    }

    override fun toString(): String {
        return ByteArrays.bytesToHex(bytes)
    }

}

typealias FileIdentifier = ByteArrayKey
