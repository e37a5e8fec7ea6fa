package com.oblevex.justinmobile.obscured

/** One field of a BLE advertisement record: its type and its value. */
class AdvertisementField(val type: Int, val value: ByteArray) {

    override fun toString(): String = "$type=${ByteArrays.bytesToHex(value)}"

    companion object {
        /** Splits a scan record (length, type, value...) into its fields by type; stops at a zero length. */
        @JvmStatic
        fun parse(record: ByteArray): Map<Int, AdvertisementField> {
            val fields = LinkedHashMap<Int, AdvertisementField>()
            var i = 0
            while (i < record.size) {
                val length = record[i].toInt() and 0xFF
                if (length == 0 || i + 1 + length > record.size) break
                val type = record[i + 1].toInt() and 0xFF
                fields[type] = AdvertisementField(type, record.copyOfRange(i + 2, i + 1 + length))
                i += length + 1
            }
            return fields
        }

        /** The signed TX power level in dBm. */
        @JvmStatic
        fun parseTxPower(field: AdvertisementField): Int = field.value.firstOrNull()?.toInt() ?: 0

        /** A UUID list's value as read in text order (the record holds it least significant byte first). */
        @JvmStatic
        fun valueBytes(field: AdvertisementField): ByteArray = field.value.reversedArray()

        /** The lock's response frame in the manufacturer data, or null when it is too short. */
        @JvmStatic
        fun parseResponse(field: AdvertisementField): ResponseFrame? =
            if (field.value.size >= 5) ResponseFrame(field.value) else null
    }
}
