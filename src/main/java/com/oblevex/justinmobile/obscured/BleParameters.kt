package com.oblevex.justinmobile.obscured

/**
 * The protocol info a lock answers, as hex: one type byte, two bytes of protocol version, then the
 * installation info of that version.
 */
class BleParameters(data: String, version: ProtocolVersion) {
    val typeCode: String
    val parameterHex: String
    val extraParams: InstallationInfo?

    init {
        val bytes = HexCodec.parseHexBytes(data)
        require(bytes.size >= 3) { "Protocol info too short" }
        typeCode = ByteArrays.byteToHex(bytes[0])
        parameterHex = ByteArrays.bytesToHex(bytes.copyOfRange(1, 3))
        extraParams = if (bytes.size > 3) InstallationInfo(bytes.copyOfRange(3, bytes.size), version) else null
    }
}
