package com.oblevex.justinmobile.obscured

internal object ByteBits {

  /**
   * Checks if a bit is set in the specified position of a byte.
   *
   * @param value The byte to check.
   * @param bitIndex The index of the bit to look for.
   * @return Returns True if the bit is set, false otherwise.
   */
  fun isBitSet(value: Byte, bitIndex: Int): Boolean {
    // Shifts right and masks the lowest bit; e.g. 0b0100 with bitIndex 2 gives true.
    return 1 == (value.toInt() shr bitIndex) and 0x01
  }
}

internal typealias BitUtils = ByteBits
