/*
 * Converts a key's tag data between a TLV byte stream and a map of FileRecord entries keyed by
 * FileIdentifier, and can add an office-mode record to a DigitalKey. parseTags stores direct
 * tagZero, tagOne and tagTwo TLVs as secured records. It unpacks tagThree wrappers, each a flag
 * byte plus one inner TLV, into unsecured records that carry access rights. serializeTags does the
 * reverse and returns hex. Both skip the reserved tags ten, eleven and sixteen.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.and
import kotlin.experimental.or

internal object KeyTagCodec {
    /**
     * Returns the object itself, so callers using instance share the same logger and reserved-tag
     * list.
     */
    val instance: KeyTagCodec get() = this

    private val logger: ILogger = LoggerFactory.getLogger(KeyTagCodec::class.java)

    // Tags that are skipped when parsing and serializing key data
    private val reservedTags = listOf(
        CommandTags.instance.tagTen,
        CommandTags.instance.tagEleven,
        CommandTags.instance.tagSixteen
    )

    /**
     * Parses a byte array of TLV-structured tags into a map of file identifiers and records.
     *
     * @param bytes The byte array to parse.
     * @return A map containing file identifiers and their corresponding records.
     * @throws JustinException If there is an error parsing the tags.
     */

    @JvmStatic
    fun parseTags(bytes: ByteArray?): MutableMap<FileIdentifier, FileRecord> {
        val map: MutableMap<FileIdentifier, FileRecord> = ConcurrentHashMap()
        val tlvHandler = TlvCodec()
        // A null bytes argument fails the !! inside the try, so it ends in error 402 just as any
        // decode failure does, before any record is built.
        val tlvs = try {
            tlvHandler.decode(bytes!!)
        } catch (e: Exception) {
            throw JustinException(402)
        }

        val tags = CommandTags.instance
        val defaultAccessRights = mutableListOf(
            FileRecord.AccessRight.WRITABLE,
            FileRecord.AccessRight.WRITE_WITHOUT_SECURITY
        )

        // tagEleven and tagTen are seeded with empty data and write-without-security rights before
        // the loop, so both are always in the result.
        val fileIdentifierEleven = FileIdentifier(tags.tagEleven)
        map[fileIdentifierEleven] =
            FileRecord(fileIdentifierEleven, byteArrayOf(), defaultAccessRights, false)

        // This is a separate list from defaultAccessRights, so changing one seeded record's rights
        // leaves the other's alone.
        val tenAccessRights = mutableListOf(
            FileRecord.AccessRight.WRITABLE,
            FileRecord.AccessRight.WRITE_WITHOUT_SECURITY
        )

        val fileIdentifierTen = FileIdentifier(tags.tagTen)
        map[fileIdentifierTen] =
            FileRecord(fileIdentifierTen, byteArrayOf(), tenAccessRights, false)

        // A repeated tagZero, tagOne or tagTwo TLV overwrites the earlier one, so the last
        // occurrence wins.
        for (tlv in tlvs) {
            // This list stays empty for tagZero, tagOne and tagTwo, which are stored as secured
            // records with no access rights.
            val accessRights = mutableListOf<FileRecord.AccessRight>()
            // Leading zero bytes are stripped so that the tag number, turned into bytes, can be
            // compared by content with the CommandTags byte arrays.
            val tagBytes = ByteArrays.stripLeadingZeros(ByteConverter.toBytes(tlv.tag))

            // Input TLVs under tag ten, eleven or sixteen are ignored, so the seeded ten and
            // eleven records keep their empty defaults.
            if (isReservedTag(tagBytes)) continue

            if (tagBytes.contentEquals(tags.tagZero)) {
                val fileIdentifierZero = FileIdentifier(tags.tagZero)
                map[fileIdentifierZero] = FileRecord(fileIdentifierZero, tlv.value, accessRights, true)
            } else if (tagBytes.contentEquals(tags.tagOne)) {
                val fileIdentifierOne = FileIdentifier(tags.tagOne)
                map[fileIdentifierOne] = FileRecord(fileIdentifierOne, tlv.value, accessRights, true)
            } else if (tagBytes.contentEquals(tags.tagTwo)) {
                val fileIdentifierTwo = FileIdentifier(tags.tagTwo)
                map[fileIdentifierTwo] = FileRecord(fileIdentifierTwo, tlv.value, accessRights, true)
            } else if (tagBytes.contentEquals(tags.tagThree)) {
                // General purpose tag: first byte holds the access-right flags, the rest an inner TLV
                val value = tlv.value
                try {
                    // An empty value throws here, and the catch below logs it, drops only this tag
                    // and lets the loop go on.
                    val flags = value[0]
                    // A right is added only when every bit of its value is set in flags; for
                    // example, a value of 0x03 matches flags 0x07 but not 0x05.
                    if ((FileRecord.AccessRight.WRITE_WITHOUT_SECURITY.value and flags)
                            == FileRecord.AccessRight.WRITE_WITHOUT_SECURITY.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.WRITE_WITHOUT_SECURITY)
                    }
                    if ((FileRecord.AccessRight.READ_WITHOUT_SECURITY.value and flags)
                            == FileRecord.AccessRight.READ_WITHOUT_SECURITY.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.READ_WITHOUT_SECURITY)
                    }
                    if ((FileRecord.AccessRight.WRITABLE.value and flags)
                            == FileRecord.AccessRight.WRITABLE.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.WRITABLE)
                    }
                    if ((FileRecord.AccessRight.READABLE.value and flags)
                            == FileRecord.AccessRight.READABLE.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.READABLE)
                    }
                    if ((FileRecord.AccessRight.REMOVE_IF_ABSENT.value and flags)
                            == FileRecord.AccessRight.REMOVE_IF_ABSENT.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.REMOVE_IF_ABSENT)
                    }
                    if ((FileRecord.AccessRight.OVERWRITE_IF_PRESENT.value and flags)
                            == FileRecord.AccessRight.OVERWRITE_IF_PRESENT.value
                    ) {
                        accessRights.add(FileRecord.AccessRight.OVERWRITE_IF_PRESENT)
                    }

                    val tagsList = try {
                        // The 1 skips the flag byte read above.
                        tlvHandler.decode(value, 1)
                    } catch (e: Exception) {
                        throw JustinException(402)
                    }

                    // A wrapper holding zero inner TLVs or several of them adds no record.
                    if (tagsList.size == 1) {
                        val innerTlv = tagsList[0]
                        val fileId = FileIdentifier(ByteArrays.stripLeadingZeros(ByteConverter.toBytes(innerTlv.tag)))
                        if (!isReservedTag(ByteArrays.stripLeadingZeros(ByteConverter.toBytes(innerTlv.tag)))) {
                            val containsKey = map.keys.any { it == fileId }
                            // An inner tag naming tagZero, tagOne, tagTwo or an id already in the
                            // map is dropped, so a wrapper cannot replace a secured record, and
                            // among wrappers with the same id the first one wins.
                            if (!fileId.bytes.contentEquals(tags.tagZero) &&
                                !fileId.bytes.contentEquals(tags.tagOne) &&
                                !fileId.bytes.contentEquals(tags.tagTwo) &&
                                !containsKey
                            ) {
                                // The record is stored unsecured, which makes serializeTags wrap
                                // it in tagThree again with these rights.
                                map[fileId] = FileRecord(fileId, innerTlv.value, accessRights, false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.error("Error adding general purpose tags", e)
                }
            }
        }

        // The parse succeeds only if tagZero, tagOne and tagTwo all appeared in the input;
        // otherwise it fails with 402, whatever else was parsed.
        if (!map.containsKey(FileIdentifier(tags.tagZero))
            || !map.containsKey(FileIdentifier(tags.tagOne))
            || !map.containsKey(FileIdentifier(tags.tagTwo))
        ) {
            throw JustinException(402)
        }

        return map
    }

    /**
     * Serializes a map of file identifiers and records into TLV-structured tags.
     *
     * @param key A map containing file identifiers and their corresponding records to serialize.
     * @return The serialized tags as a string.
     */
    @JvmStatic
    fun serializeTags(key: MutableMap<FileIdentifier, FileRecord>): String {
        val tlvHandler = TlvCodec()

        // Records are written in sorted key order, so the output follows the FileIdentifier
        // ordering and not the map's iteration order.
        val sortedTags = key.keys.sorted()

        val tlvs = mutableListOf<Tlv>()

        for (id in sortedTags) {
            val file = key[id]!!
            // Reserved tags are dropped here, which matches parseTags ignoring them on input; the
            // seeded ten and eleven records and any tagSixteen record are never written.
            if (isReservedTag(file.identifier.bytes)) continue

            // A secured record goes out as a bare TLV under its own tag, the form parseTags reads
            // for tagZero, tagOne and tagTwo.
            if (file.isSecured) {
                val tlv = Tlv(ByteArrays.bytesToLong(file.identifier.bytes), file.rawData)
                tlvs.add(tlv)
            } else {
                val tlv = Tlv(ByteArrays.bytesToLong(file.identifier.bytes), file.rawData)
                val tlvEncoded = tlvHandler.encode(arrayListOf(tlv))
                // The rights are ORed into one flag byte: rights valued 0x01 and 0x04 give 0x05,
                // an empty list gives 0, and a null list throws at the !!.
                var accessRightsClusteredByte: Byte = 0
                for (accessRight in file.accessRights!!) {
                    accessRightsClusteredByte = (accessRightsClusteredByte or accessRight.value)
                }

                // The flag byte and the encoded inner TLV become the value of a tagThree TLV, the
                // wrapper form that parseTags unpacks.
                val js = accessRightsClusteredByte.prepend(tlvEncoded)
                val tlvJustin = Tlv(ByteArrays.bytesToLong(CommandTags.instance.tagThree), js)
                tlvs.add(tlvJustin)
            }
        }

        // All TLVs are encoded in one pass and returned as a hex string, not as bytes.
        return ByteArrays.bytesToHex(tlvHandler.encode(tlvs))
    }

    private fun isReservedTag(bytes: ByteArray): Boolean {
        // Byte arrays are compared by content, because ByteArray equality compares references.
        return reservedTags.any { it.contentEquals(bytes) }
    }

    /**
     * Adds the unlocking mode tag to the key when opening in office mode.
     */
    fun applyUnlockingMode(digitalKey: DigitalKey, unlockingMode: UnlockingMode) {
        // Any mode other than OFFICE_MODE leaves the key unchanged.
        if (unlockingMode != UnlockingMode.OFFICE_MODE) {
            return
        }
        val rights = mutableListOf<FileRecord.AccessRight>()
        rights.add(FileRecord.AccessRight.READABLE)

        val id = FileIdentifier(CommandTags.instance.tagSixteen)
        // The record holds the single byte unlockingMode.type under tagSixteen, readable and
        // unsecured.
        val file = FileRecord(
            id,
            byteArrayOf(unlockingMode.type),
            rights,
            false
        )
        digitalKey.updateKeyTag(file)
    }
}
