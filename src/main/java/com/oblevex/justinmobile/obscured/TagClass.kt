/*
 * Holds four tag classes with byte values 0 to 3.
 */
package com.oblevex.justinmobile.obscured

internal enum class TagClass(val value: Byte) {
    Universal(0),
    Application(1),
    ContextSpecific(2),
    Private(3),
}
