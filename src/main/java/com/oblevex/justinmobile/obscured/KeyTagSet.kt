package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.KeyTagCodec.parseTags
import com.oblevex.justinmobile.obscured.KeyTagCodec.serializeTags
import android.text.TextUtils
import com.oblevex.justinmobile.sdk.exceptions.JustinException

abstract class KeyTagSet @Throws(JustinException::class) constructor(hexData: String) {

    /**
     * A tag 2 entry must hold exactly 32 hex characters, which is 16 bytes.
     */
    private val AUTHENTICATION_LENGTH: Byte = 0x20 // 32


    private val keyTags: MutableMap<ByteArrayKey, FileRecord>

    /**
     * Parse the hexadecimal input string and initialize the internal map of tags.
     *
     * @param hexData the string to be parsed.
     */
    init {
        // Try converting to byte array
        val dataBytes: ByteArray
        // Hex parse errors are turned into JustinException code 402, so callers see only the SDK
        // exception type.
        dataBytes = try {
            hexToBytes(hexData)
        } catch (e: IllegalArgumentException) {
            throw JustinException(402)
        }

        // Parse the tags
        keyTags = parseTags(dataBytes).toMutableMap()
    }

    open fun buildHexData(): String {
        return serializeTags(keyTags)
    }


    /**
     * Check whether the key set contains a given tag.
     *
     * @param tagId the tag identifier as key.
     * @return true if the set contains the tag.
     */
    internal open fun containsKeyTag(tagId: ByteArrayKey): Boolean {
        return keyTags.containsKey(tagId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val keyTags = other as KeyTagSet
        // Only the tag identifiers are compared, not their records, so sets with the same tags but
        // different values count as equal.
        return this.keyTags.keys == keyTags.keyTags.keys
    }

    /**
     * Gets a tag data.
     *
     * @param tagId the tag identifier as key.
     * @return the tag data or null if not found.
     */
    internal open fun getKeyTag(tagId: ByteArrayKey): FileRecord? {
        return keyTags[tagId]
    }

    override fun hashCode(): Int {
        // reduce throws when the set has no tags, so an empty key set cannot be hashed.
        return keyTags.keys.map { it.hashCode() }
            .reduce { acc, i -> 17 * acc + i }
    }

    /**
     * Checks that all necessary tags are present.
     *
     * @return true if all required tags are present in the set, false otherwise.
     */
    open fun isValid(): Boolean {
        val tag2id = ByteArrayKey(CommandTags.tagTwo)
        val tag1id = ByteArrayKey(CommandTags.tagOne)

        // Tag 2 must be present, non-empty, hex and exactly 32 characters long, while tag 1 only
        // needs to be present, non-empty and hex.
        return keyTags.containsKey(tag2id) && !TextUtils.isEmpty(
            keyTags[tag2id]!!.rawDataHex
        ) && isHex(keyTags[tag2id]!!.rawDataHex) &&
                keyTags[tag2id]!!.rawDataHex.length == AUTHENTICATION_LENGTH.toInt() &&
                keyTags.containsKey(tag1id) && !TextUtils.isEmpty(
            keyTags[tag1id]!!.rawDataHex
        ) && isHex(keyTags[tag1id]!!.rawDataHex)
    }

    /**
     * Adds or updates the value of a tag.
     *
     * @param tag the tag to be updated.
     */
    internal open fun updateKeyTag(tag: FileRecord) {
        // A record with an existing identifier replaces the old entry.
        keyTags[tag.identifier] = tag
    }

}
