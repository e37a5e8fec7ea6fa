package com.oblevex.justinmobile.obscured

/**
 * Represent the Proximity Advertisement flags for a bit array
 *
 **/
class ProximityFlags(private val flags: Byte) {

    /**
     * Returns the proximity type (NEAR or REMOTE) from the flags of the advertisement.
     *
     **/
    val proximity: Proximity
        get() = when (BitUtils.isBitSet(flags, 0)) {
            // Bit 0 set means REMOTE, clear means NEAR.
            true -> Proximity.REMOTE
            false -> Proximity.NEAR
        }

    /**
     * Checks if the second flag is set
     *
     **/
    fun isSecondFlagSet(): Boolean {
        return BitUtils.isBitSet(flags, 1)
    }

    enum class Proximity {
        NEAR,
        REMOTE
    }
}
