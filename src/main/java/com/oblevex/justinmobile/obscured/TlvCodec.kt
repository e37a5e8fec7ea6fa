/*
 * Converts between Tlv objects and bytes in the BER tag-length-value layout. A tag byte holds the
 * class, the primitive/constructed bit and the tag number, with 31 announcing a number in 7-bit
 * groups. It is followed by a short or long form length and then the raw value. encode joins the
 * encoded records. decode reads record after record from an offset, advancing by each record's
 * size.
 */
package com.oblevex.justinmobile.obscured

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

internal class TlvCodec {

    /**
     * Tag header, length and value are copied back to back, and the cursor advances by the size of
     * each part.
     */
    private fun encodeTlv(tlv: Tlv): ByteArray {
        val tagBytes   = encodeTagHeader(tlv)
        val lenBytes   = encodeValueLength(tlv)
        val valueBytes = valueBytes(tlv)

        return allocate(tagBytes.size + lenBytes.size + valueBytes.size).also { dst ->
            var cursor = 0
            tagBytes .copyInto(dst, cursor);                    cursor += tagBytes.size
            lenBytes .copyInto(dst, cursor);                    cursor += lenBytes.size
            valueBytes.copyInto(dst, cursor)
        }
    }

    private fun valueBytes(tlv: Tlv): ByteArray = tlv.value

    /**
     * The outer Boolean tells whether a record was read. The inner pair is the Tlv and its byte
     * size, or (null, 0) at the end of the data.
     */
    private fun decodeIfAvailable(arr: ByteArray, offset: Int): Pair<Boolean, Pair<Tlv?, Int>> {
        if (offset >= arr.size) return false to (null to 0)
        return true to decodeTlv(arr, offset)
    }

    /**
     * Gives the smallest power of two at or above x: 3 gives 4, 5 gives 8 and 1 gives 1.
     */
    private fun ceilPowerOfTwo(x: Int): Int =
        2.0.pow(ceil(ln(x.toDouble()) / ln(2.0))).toInt()

    /**
     * Returns the tag number bytes and the index after them. Low bits below 31 are the number
     * itself. With 31, the following bytes give 7-bit groups, each with bit 7 set while more
     * follow: 1F 81 01 yields [01, 01] and offset + 3.
     */
    private fun decodeTagNumber(arr: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var i       = offset
        val initial = (arr[i++].toInt() and 0x1F).toByte()

        return if (initial.toInt() != 31) {
            byteArrayOf(initial) to i
        } else {
            val bytes = mutableListOf<Byte>()
            while (true) {
                bytes += (arr[i].toInt() and 0x7F).toByte()
                if (((arr[i].toInt() shr 7) and 0x01) != 0x01) {
                    i++
                    break
                }
                i++
            }
            bytes.toByteArray() to i
        }
    }

    /**
     * The short form is used only for one byte below 0x80. Otherwise the output is 0x80 plus the
     * byte count, then the bytes: a stripped [C8] is negative as a Byte, so it becomes [81, C8].
     */
    private fun encodeLength(bytes: ByteArray): ByteArray {
        val stripped = stripLeadingZeros(bytes)
        return when {
            stripped.isEmpty() ->
                byteArrayOf(0.toByte())

            stripped.size == 1 && stripped[0] >= 0 ->
                byteArrayOf(stripped[0])

            else ->
                ByteEncoder.instance.concat(
                    byteArrayOf((0x80 or stripped.size).toByte()),
                    stripped
                )!!
        }
    }

    private fun encodeValueLength(tlv: Tlv): ByteArray =
        encodeLength(intToBytes(tlv.value.size))

    private fun intToBytes(value: Int): ByteArray = ByteEncoder.instance.intToBytes(value)

    private fun tagClassOf(b: Byte): TagClass =
        when ((b.toInt() shr 6) and 0x03) {
            0 -> TagClass.Universal
            1 -> TagClass.Application
            2 -> TagClass.ContextSpecific
            3 -> TagClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }

    /** Joins the 7-bit groups of a tag number into one big-endian value. */
    private fun bytesToLong(arr: ByteArray): Long {
        // Each group is isolated and shifted right by its distance from the end in bits. This
        // closes the spare bit 7 between groups before they are ORed together.
        val long = arr.indices.fold<Int, ByteArray?>(ByteArray(arr.size)) { acc, index ->
            val position = arr.size - 1 - index
            val isolated = ByteArray(arr.size) { i ->
                when (i) {
                    position -> arr[i]
                    else  -> 0.toByte()
                }
            }

            acc?.let { ByteEncoder.instance.bitwiseOr(ByteEncoder.instance.shiftRight(isolated, index), it) }
        }!!

        val diff = ceilPowerOfTwo(long.size) - long.size

        return ByteEncoder.instance.bytesToLong(if (diff > 0) {
            ByteArray(long.size + diff) { i ->
                when (i < diff) {
                    true -> 0
                    false -> long[i - diff]
                }

            }
        } else {
            long
        })
    }

    private fun tagTypeOf(b: Byte): TlvTagType =
        when (((b.toInt() shr 5) and 1) == 0) {
            true -> TlvTagType.Primitive
            false -> TlvTagType.Constructed
        }

    /**
     * Bit 7 of the first byte picks the form. When it is clear, the low seven bits are the length.
     * When it is set, they count the length bytes that follow: 82 01 2C yields [01, 2C] and offset
     * + 3. Throws when fewer bytes remain than that count.
     */
    private fun decodeLengthBytes(bytes: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var i       = offset
        val first   = bytes[i++]
        val initial = (first.toInt() and 0x7F).toByte()
        val flag = ((first.toInt() and 0x7F.inv()).toByte().toInt() shr 7) and 0x01
        return when (flag) {
            0x01 -> {
                if (initial.toInt() > bytes.size - i) {
                    throw IndexOutOfBoundsException("TLV length field exceeds available data")
                }
                ByteArray(initial.toInt()) { idx -> bytes[i + idx] } to (i + initial)
            }

            else ->
                byteArrayOf(initial) to i
        }
    }

    private fun parseLength(arr: ByteArray): Long {
        // Left-pads with zeros to a power-of-two size before ByteEncoder.bytesToLong, so 3 bytes
        // become 4. bytesToLong above pads the same way.
        val diff = ceilPowerOfTwo(arr.size) - arr.size
        val arr1 = if (diff > 0) {
            ByteArray(arr.size + diff) { i ->
                when (i < diff) {
                    true -> 0
                    false -> arr[i - diff]
                }
            }
        } else {
            arr
        }
        return ByteEncoder.instance.bytesToLong(arr1)
    }

    /**
     * Class and type are read from the first byte before decodeTagNumber moves past it. The
     * returned Int is the whole record's size, which decode adds to its offset.
     */
    private fun decodeTlv(bytes: ByteArray, offset: Int): Pair<Tlv, Int> {
        val tlvClass = tagClassOf(bytes[offset])
        val vt       = tagTypeOf(bytes[offset])

        val (tagNumberBytes, afterTagNo) = decodeTagNumber(bytes, offset)
        val tag = bytesToLong(tagNumberBytes)

        val (lenBytes, afterLen) = decodeLengthBytes(bytes, afterTagNo)
        val valLen = parseLength(lenBytes)

        val (valBytes, afterVal) = readBytes(bytes, valLen, afterLen)
        val tlv = Tlv(tlvClass, vt, tag, valBytes)

        return tlv to afterVal - offset
    }

    private fun readBytes(bytes: ByteArray, l: Long, offset: Int): Pair<ByteArray, Int> {
        // A negative length, or one longer than the remaining data, throws
        // IndexOutOfBoundsException instead of being copied.
        if (offset < 0 || offset > bytes.size || l < 0 || l > (bytes.size - offset).toLong()) {
            throw IndexOutOfBoundsException("TLV value length $l exceeds available data")
        }
        return bytes.copyOfRange(offset, offset + l.toInt()) to offset + l.toInt()
    }


    /**
     * A positive count stops after that many records. A zero or negative count decodes until the
     * offset reaches the end. Exceptions from a malformed record propagate, and the records
     * already decoded are lost.
     */
    fun decode(data: ByteArray, offset: Int = 0, count: Int = -1): List<Tlv> {

        val result = mutableListOf<Tlv>()
        var off    = offset

        while (true) {
            if (count > 0 && count == result.size) return result
            val (status, data) = decodeIfAvailable(data, off)
            when (status) {
                true -> {
                    off += data.second
                    if (data.first != null) result += data.first!!
                }
                false ->
                    return result
            }
        }
    }

    /**
     * reduce needs at least one element, so an empty list throws instead of giving an empty array.
     */
    private fun List<ByteArray>.concatAll(): ByteArray =
        reduce { acc, bytes -> acc + bytes }

    fun encode(tlvs: List<Tlv>): ByteArray =
        tlvs.map(::encodeTlv).concatAll()

    companion object {
        // Selects bits 0-6, 7-13, 14-20 and 21-27 of a four-byte value, so only 28 bits of a tag
        // number are used.
        private val bitMasks: List<ByteArray> = listOf(
            byteArrayOf(0, 0, 0, 0x7F),   // 0x0000_007F
            byteArrayOf(0, 0, 0x3F, 0x80.toByte()), // 0x0000_3F80
            byteArrayOf(0, 0x1F, 0xC0.toByte(), 0), // 0x001F_C000
            byteArrayOf(0x0F, 0xE0.toByte(), 0, 0)  // 0x0FE0_0000
        )

        // Returns the bytes from the first non-zero byte onward. An all-zero or empty input gives
        // an empty array.
        private fun stripLeadingZeros(bytes: ByteArray): ByteArray {
            var index = 0
            while (index < bytes.size) {
                if (bytes[index] != 0.toByte()) return when (index) {
                    -1   -> byteArrayOf()
                    else -> bytes.copyOfRange(index, bytes.size)
                }
                index++
            }
            return when (index) {
                -1   -> byteArrayOf()
                else -> bytes.copyOfRange(index, bytes.size)
            }
        }

        private fun encodeTagClass(tagClass: TagClass): Byte =
            ((tagClass.value.toInt() shl 6) and 0xC0).toByte()

        private fun encodeTagType(vt: TlvTagType): Byte =
            ((vt.value.toInt() shl 5) and 0x20).toByte()

        // Expects one 7-bit group per byte. Numbers up to 30 fit in the tag byte. Larger numbers
        // get bit 7 set on every group but the last, after the 31 that decodeTagNumber checks for.
        // stripped is a new copy, so the caller's array is left unchanged.
        private fun encodeTagNumber(bytes: ByteArray): ByteArray {
            val stripped = stripLeadingZeros(bytes)

            if (stripped.isEmpty()) return byteArrayOf(0)
            if (stripped.size == 1 && stripped[0] <= 30) return byteArrayOf(stripped[0])

            for (i in 0 until stripped.size - 1) {
                stripped[i] = (stripped[i].toInt() or 0x80).toByte()
            }
            stripped[stripped.size - 1] = (stripped[stripped.size - 1].toInt() and 0x7F).toByte()
            return ByteArrays.prepend(31, stripped)
        }

        /** Spreads the tag number into 7-bit groups, one group per byte. */
        private fun maskBytes(value: Long): ByteArray? {
            val valBytes = ByteEncoder.instance.intToBytes(value.toInt())
            var acc = allocate(valBytes.size)
            // Group i is masked and shifted left i bits, which leaves one spare bit above each
            // group.
            for (i in valBytes.indices) {
                acc = ByteEncoder.instance.bitwiseOr(
                    ByteEncoder.instance.shiftLeft(
                        ByteEncoder.instance.bitwiseAnd(valBytes, bitMasks[i]),
                        i
                    ),
                    acc
                ) ?: return null
            }
            return acc
        }


        // Class goes into bits 7-6 and type into bit 5 of the first byte. encodeTagNumber fills
        // only the low five bits of that byte, with a number up to 30 or with 31.
        private fun encodeTagHeader(tlv: Tlv): ByteArray {
            val classBits = encodeTagClass(tlv.tlvClass)
            val typeBits  = encodeTagType(tlv.contentType)
            val mask = encodeTagNumber(maskBytes(tlv.tag)!!)
            mask[0] = (classBits.toInt() or mask[0].toInt()).toByte()
            mask[0] = (mask[0].toInt() or typeBits.toInt()).toByte()
            return mask
        }

        private fun allocate(size: Int) = ByteArray(size).apply {
            fill(0)
        }

    }
}
