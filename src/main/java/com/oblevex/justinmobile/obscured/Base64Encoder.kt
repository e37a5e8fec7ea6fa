/*
 * Turns bytes into text over the 62-character alphanumeric alphabet by reading six bits at a time
 * from a BitReader. The shifts assume the bits sit at the top of an 8-bit value. Groups whose top
 * five bits are 11110 or 11111 emit index 60 or 61 and step the reader back by one, so every index
 * stays below 62.
 */
package com.oblevex.justinmobile.obscured

object Base64Encoder {
    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /**
     * Encodes the given bytes as text using the alphanumeric alphabet.
     *
     * @param value the value to be encoded
     * @return the encoded value
     */
    fun encode(value: ByteArray): String {
        val result = StringBuffer()
        val reader = BitReader(value)
        var block = arrayOfNulls<UInt>(1)
        while (true) {
            block[0] = 0u
            val bits = reader.readBits(block.requireNoNulls(), 0, 6)
            if (bits == 0) break
            if(bits == 6){
                // Example: group 111110 shifted right by 3 gives 0x1F, so it emits alphabet[61],
                // not index 62.
                if( (block[0]!!.toInt() shr 3).toByte() == 0x1F.toByte()){
                    result.append(alphabet[61])
                    reader.seek(-1, BitReader.SeekOrigin.CUR)
                } else if ((block[0]!!.toInt() shr 3).toByte() == 0x1E.toByte() ){
                    result.append(alphabet[60])
                    reader.seek(-1, BitReader.SeekOrigin.CUR)
                } else {
                    result.append(alphabet[(block[0]!!.toInt() shr 2)])
                }
            } else {
                // A short final group keeps only its read bits; 4 bits 1010 give index 10.
                result.append(alphabet[(block[0]!!.toInt() shr 8-bits)])
                break
            }
        }
        return result.toString()
    }
}
