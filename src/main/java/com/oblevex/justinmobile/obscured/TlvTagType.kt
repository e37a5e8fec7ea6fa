/*
 * Maps the two TLV tag kinds to byte codes 0 and 1.
 */
package com.oblevex.justinmobile.obscured

internal enum class TlvTagType(val value: Byte) {
    Primitive(0.toByte()), Constructed(1.toByte());
}
