/*
 * Extension that puts a single byte in front of a byte array.
 */
package com.oblevex.justinmobile.obscured

fun Byte.prepend(data: ByteArray): ByteArray = ByteEncoder.instance.prepend(this, data)
