/*
 * Parses an installation payload into optional hex strings for installationId and unitId, choosing
 * the byte layout by protocol version. NFC_1 treats the whole payload as an 8-byte id. NFC_2 and
 * BLE_2 read TLV entries whose tag numbers differ between them, and BLE_1 reads nothing. Any
 * failure while parsing surfaces as IllegalArgumentException.
 */
package com.oblevex.justinmobile.obscured

class InstallationInfo(bytes: ByteArray?, version: BleProtocolVersion) {
    var installationId: String? = null
        private set

    var unitId: String? = null
        private set

    init {
        try {
            when (version) {
                BleProtocolVersion.VERSION_NFC_1 -> {
                    // A null payload also fails here, because a null size never equals 8.
                    require(bytes?.size == 8) {
                        "Invalid installationId size, got ${bytes?.size} bytes"
                    }
                    installationId = ByteArrays.bytesToHex(bytes)
                }

                BleProtocolVersion.VERSION_NFC_2 -> {
                    // Not empty payload optionally contains installationId and unitId
                    bytes?.run {
                        val tlvTuple = decodeTlvs(bytes)

                        // Only the first entry with a given tag counts, and later duplicates are
                        // ignored. Under NFC_2, tag 0x01 is the installation id and 0x02 is the
                        // unit id.
                        val installationIdBytes = tlvTuple.firstOrNull { it.tag == 0x01L }?.value
                        require (installationIdBytes == null || installationIdBytes.size == 8) {
                            "Invalid installationId size, got ${installationIdBytes?.size} bytes"
                        }
                        installationId = installationIdBytes?.let(ByteArrays::bytesToHex)

                        val unitIdBytes = tlvTuple.firstOrNull { it.tag == 0x02L }?.value
                        require(unitIdBytes == null || unitIdBytes.size == 4) {
                            "Invalid unitId size, got ${unitIdBytes?.size} bytes"
                        }
                        unitId = unitIdBytes?.let(ByteArrays::bytesToHex)
                    }
                }

                BleProtocolVersion.VERSION_BLE_1 -> {
                    // Payload is ignored, no installationId or unitId
                }

                BleProtocolVersion.VERSION_BLE_2 -> {
                    // Not empty payload optionally contains installationId and unitId
                    bytes?.run {
                        val tlvTuple = decodeTlvs(bytes)

                        // BLE_2 numbers its tags one lower than NFC_2: 0x00 is the installation id
                        // and 0x01 is the unit id.
                        val installationIdBytes = tlvTuple.firstOrNull { it.tag == 0x00L }?.value
                        require (installationIdBytes == null || installationIdBytes.size == 8) {
                            "Invalid installationId size, got ${installationIdBytes?.size} bytes"
                        }
                        installationId = installationIdBytes?.let(ByteArrays::bytesToHex)

                        val unitIdBytes = tlvTuple.firstOrNull { it.tag == 0x01L }?.value
                        require(unitIdBytes == null || unitIdBytes.size == 4) {
                            "Invalid unitId size, got ${unitIdBytes?.size} bytes"
                        }
                        unitId = unitIdBytes?.let(ByteArrays::bytesToHex)
                    }
                }
            }
        } catch (iae: Throwable) {
            // Rethrows require failures unchanged and wraps anything else thrown in the block, so
            // callers only need to catch IllegalArgumentException.
            throw iae as? IllegalArgumentException ?: IllegalArgumentException(iae)
        }
    }
}
