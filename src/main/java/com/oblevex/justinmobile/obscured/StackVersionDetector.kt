/*
 * Checks that an incoming packet is a well-formed ISO 7816-4 SELECT by AID. It then maps the last
 * two AID bytes to a known stack version. The header must be CLA 0x00, INS 0xA4, P1 0x04 and P2
 * 0x00, and Lc must be at least 1. The total length must equal Lc plus the 5 header bytes. Any
 * check that fails throws inside parseStackVersion, and detectStackVersion turns that into
 * STACK_UNKNOWN after logging. An unmatched code also gives STACK_UNKNOWN, so callers always
 * receive a StackType and never an exception.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

class StackVersionDetector {

    private val cla: Byte = 0x00
    private val selectInstruction: Byte = 0xA4.toByte()
    private val logger = LoggerFactory.getLogger(StackVersionDetector::class.java)

    private fun parseStackVersion(input: ByteArray): StackType {
        // Five bytes are the minimum needed to read CLA, INS, P1, P2 and Lc.
        if (input.size < 5) throw RuntimeException("Invalid ISO-7816-4 packet length")
        if (input[0] != cla) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
        if (input[1] != selectInstruction) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
        if (input[2].toInt() != 0x04) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte")
        if (input[3].toInt() != 0x00) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte")
        // The mask reads Lc as unsigned, so 0x80 gives 128 rather than -128.
        val length = input[4].toInt() and 0xFF
        if (length < 1) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte")
        // For example, Lc 7 requires exactly 12 bytes. A trailing Le byte makes the packet fail
        // this check.
        if (input.size != length + 5) throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length")

        // With Lc at least 1, the packet has at least 6 bytes. When Lc is 1, these two bytes are
        // the Lc byte and the single AID byte.
        val stackCode = lastTwoBytes(input)
        val result = when {
            stackCode.contentEquals(HexCodec.parseHexBytes(StackType.STACK_0100.stackCode)) -> {
                logger.debug("Select stack version is 0100")
                StackType.STACK_0100
            }
            stackCode.contentEquals(HexCodec.parseHexBytes(StackType.STACK_0200.stackCode)) -> {
                logger.debug("Select stack version is 0200")
                StackType.STACK_0200
            }
            else -> {
                logger.debug("Unknown stack version announced: ${ByteEncoder.instance.bytesToHex(stackCode)}")
                StackType.STACK_UNKNOWN
            }
        }
        return result
    }

    fun detectStackVersion(input: ByteArray): StackType {
        val result = try {
            parseStackVersion(input)
        } catch (e: Exception) {
            logger.error("Error determining stack version: ${e.localizedMessage}")
            StackType.STACK_UNKNOWN
        }
        return result
    }

    private fun lastTwoBytes(input: ByteArray): ByteArray {
        val data = ByteArray(2)
        System.arraycopy(input, input.size - 2, data, 0, 2)
        return data
    }
}
