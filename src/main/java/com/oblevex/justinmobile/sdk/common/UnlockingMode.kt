package com.oblevex.justinmobile.sdk.common

/**
 * Possible unlocking modes.
 *
 */
public enum class UnlockingMode(public val type: Byte) {
    /*
     * Default unlocking mode.
     */
    STANDARD_MODE(0),

    /**
     * Office unlocking mode.
     */
    OFFICE_MODE(1);

    public companion object {
        /**
         * Throws NoSuchElementException when no mode has this type, for example any value other
         * than 0 or 1.
         */
        public fun fromInt(value: Byte): UnlockingMode = values().first { it.type == value }
    }
}
