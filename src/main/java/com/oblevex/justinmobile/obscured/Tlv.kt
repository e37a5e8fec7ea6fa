package com.oblevex.justinmobile.obscured

/**
 * Tag-length-value data object.
 */
internal class Tlv(
    /** The tag class.  */
    val tlvClass: TagClass,
    /** The content type.  */
    val contentType: TlvTagType,
    /** The tag number.  */
    val tag: Long, /** A byte array of data  */
    val value: ByteArray
) {

    /**
     * The length is recomputed from value on every read, so it always tracks the array.
     */
    val valueLength: Int
        get() = value.size

    /**
     * Creates a primitive Private tag.
     */
    constructor(tag: Long, value: ByteArray) : this(
        TagClass.Private,
        TlvTagType.Primitive,
        tag,
        value
    )

}
