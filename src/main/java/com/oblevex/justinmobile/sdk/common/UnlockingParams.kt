package com.oblevex.justinmobile.sdk.common

/**
 * Class to concentrate all the parameters required to unlock a BLE device.
 *
 * Use the Builder in order to create a valid instance of this class
 *
 * @property unlockingMode          The unlocking mode. By default: (Standard Mode).
 * @property technologyVersion      The version of the unlocking technology to use. By default: V1.
 */
public class UnlockingParams (public val unlockingMode: UnlockingMode,
                              public val technologyVersion: TechnologyVersion) {

    /**
     * Each setter mutates and returns the same builder so calls can chain; build can be called
     * repeatedly and reads the current values.
     */
    public data class Builder(
        private var unlockingMode: UnlockingMode = UnlockingMode.STANDARD_MODE,
        private var technologyVersion: TechnologyVersion = TechnologyVersion.V1
    ) {
        public fun unlockingMode(unlockingMode: UnlockingMode): Builder {
            this.unlockingMode = unlockingMode
            return this
        }

        public fun technologyVersion(technologyVersion: TechnologyVersion): Builder {
            this.technologyVersion = technologyVersion
            return this
        }

        /**
         * Fields left unset keep their defaults, so an empty builder yields standard mode with
         * technology version V1.
         */
        public fun build(): UnlockingParams {
            return UnlockingParams(unlockingMode, technologyVersion)
        }
    }
}
