/*
 * Holds one file record: an identifier, its raw bytes, optional access rights and a secured flag,
 * and compares records by value. equals checks the identifier by reference, the raw bytes by
 * content, and the access rights ignoring order, where both must be null or both non-null, and
 * then checks isSecured. hashCode follows the same rules, so equal records get equal hashes.
 * toString gives the identifier, the hex bytes and each access-right name.
 */
package com.oblevex.justinmobile.obscured

class FileRecord(
    val identifier: FileIdentifier,
    var rawData: ByteArray,
    val accessRights: List<AccessRight>?,
    val isSecured: Boolean
) {
    /**
     * The hex string is computed again on every access, so it always matches the current rawData.
     */
    val rawDataHex: String
        get() = ByteEncoder.bytesToHex(rawData)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is FileRecord) return false
        // The identifiers are compared by reference (!==), not with equals.
        if (identifier !== other.identifier) return false
        if (!rawData.contentEquals(other.rawData)) return false
        // accessRights must be either both null or both non-null
        if (accessRights == null && other.accessRights != null) return false
        if (accessRights != null && other.accessRights == null) return false
        // Access rights are compared without regard to order or duplicates; hashCode hashes them
        // as a set to match.
        return if (accessRights != null && other.accessRights != null && !UnorderedListEquality.haveSameElements(
                accessRights,
                other.accessRights
            )
        ) false else isSecured == other.isSecured
    }


    override fun hashCode(): Int {
        var result = identifier.hashCode()
        // rawData is mutable, so changing it while the record is in a hashed collection changes
        // its hash.
        result = 31 * result + rawData.contentHashCode()
        // Converting to a set means [READABLE, WRITABLE] and [WRITABLE, READABLE, READABLE] hash
        // the same; a null list adds 0.
        result = 31 * result + (accessRights?.toSet()?.hashCode() ?: 0)
        result = 31 * result + isSecured.hashCode()
        return result
    }

    override fun toString(): String {
        // Produces "<identifier>-<hex>" followed by " (NAME)" for each access right; a null list
        // adds nothing.
        val str = StringBuilder(
            "$identifier-${ByteEncoder.bytesToHex(rawData)}"
        )
        for (ar in accessRights.orEmpty()) {
            str.append(" (").append(ar.name).append(")")
        }
        return str.toString()
    }

    /**
     * Each value is a distinct single bit, from 0x20 down to 0x01.
     */
    enum class AccessRight(val value: Byte) {
        WRITE_WITHOUT_SECURITY(0x20.toByte()), READ_WITHOUT_SECURITY(
            0x10.toByte()
        ),
        WRITABLE(0x08.toByte()), READABLE(0x04.toByte()), REMOVE_IF_ABSENT(0x02.toByte()), OVERWRITE_IF_PRESENT(
            0x01.toByte()
        )
    }
}

typealias KeyElement = FileRecord
