/*
 * Extension wrappers that delegate to the shared ByteEncoder instance. The hex conversions
 * upper-case their output with Locale.ROOT, so the letters do not depend on the device locale.
 */
package com.oblevex.justinmobile.obscured

import java.util.Locale

fun Byte.toHexString(): String = ByteEncoder.instance.byteToHex(this).uppercase(Locale.ROOT)

fun ByteArray.toHexString(): String = ByteEncoder.instance.bytesToHex(this).uppercase(Locale.ROOT)

fun ByteArray.toLong(): Long = ByteEncoder.instance.bytesToLong(this)

fun ByteArray.stripLeadingZeros(): ByteArray = ByteEncoder.instance.stripLeadingZeros(this)

/**
 * The !! turns a null result from concat into a NullPointerException, so callers always get a
 * non-null array.
 */
fun ByteArray.concat(data: ByteArray): ByteArray = ByteEncoder.instance.concat(this, data)!!
