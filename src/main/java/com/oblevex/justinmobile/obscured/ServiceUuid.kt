/*
 * Holds a UUID's bytes, produced by hexToBytes after the hyphens are removed.
 */
package com.oblevex.justinmobile.obscured

object ServiceUuid {
    val uuidBytes: ByteArray = hexToBytes("B6E60001-E2E3-BC82-4C72-929D0D29CA17".replace("-", ""))
}
