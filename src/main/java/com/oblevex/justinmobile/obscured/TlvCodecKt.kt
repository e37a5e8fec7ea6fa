package com.oblevex.justinmobile.obscured

/** Convert list of TLV objects to byte array */
internal fun List<Tlv>.encodeTlvs(): ByteArray = TlvCodec().encode(this)

/** Convert byte array back into a list of TLV objects */
internal fun ByteArray.decodeTlvs(
    offsetInArray: Int = 0,
    fullTlvsCount: Int = -1
): List<Tlv> = TlvCodec().decode(data = this, offset = offsetInArray, count = fullTlvsCount)

internal fun decodeTlvs(data: ByteArray): List<Tlv> = data.decodeTlvs()

@JvmName("encodeTlvList") internal fun encodeTlvs(tlvs: List<Tlv>): ByteArray = tlvs.encodeTlvs()
