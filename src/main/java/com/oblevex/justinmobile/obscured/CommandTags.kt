/*
 * Single-byte arrays that name tags; KeyTagSet wraps tagOne and tagTwo in ByteArrayKey to look up
 * its required records.
 */
package com.oblevex.justinmobile.obscured

/**
 * Single-byte tag identifiers.
 */
internal object CommandTags {
    val instance: CommandTags get() = this

    val tagZero: ByteArray = byteArrayOf(0x00)
    val tagOne: ByteArray = byteArrayOf(0x1)
    val tagTwo: ByteArray = byteArrayOf(0x2)
    val tagThree: ByteArray = byteArrayOf(0x3)

    /**
     * These are decimal literals, so tagTen is the byte 0x0A and tagSixteen is 0x10.
     */
    val tagTen: ByteArray = byteArrayOf(10)
    val tagEleven: ByteArray = byteArrayOf(11)
    val tagSixteen: ByteArray = byteArrayOf(16)
}
