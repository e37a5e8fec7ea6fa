package com.oblevex.justinmobile.obscured

/**
 * These forward to HexCodec, which handles rules for case and odd length.
 */
fun String.isHex(): Boolean = HexCodec.isValidHex(this)
fun String.hexToByte(): Byte = HexCodec.parseHexByte(this)
fun String.hexToBytes(): ByteArray = HexCodec.parseHexBytes(this)
