/*
 * Exposes HexCodec's hex checks and parsing as String extensions and as top-level functions that
 * Java calls by their JvmName names.
 */
package com.oblevex.justinmobile.obscured

fun String.isHex(): Boolean = HexCodec.isValidHex(this)
fun String.hexToByte(): Byte = HexCodec.parseHexByte(this)
fun String.hexToBytes(): ByteArray = HexCodec.parseHexBytes(this)
@JvmName("parseHex") fun hexToBytes(hexData: String): ByteArray = HexCodec.parseHexBytes(hexData)
@JvmName("checkHex") fun isHex(hexData: String): Boolean = HexCodec.isValidHex(hexData)
