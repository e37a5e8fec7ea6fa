package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/** Where the protocol layer takes its key from. */
interface DigitalKeySource {
    fun getDigitalKey(): DigitalKey

    /** The key for an OPEN command's payload, and whether it is in read-write mode. */
    fun acquireKey(data: ByteArray): Pair<DigitalKey, Boolean>
}
