package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * HCE module of the Justin Mobile SDK.
 *
 * It manages the different NFC and HCE operations.
 * All public operations in the HCE module are done through this interface.
 *
 */
@Suppress("unused")
class JustinHce internal constructor(
    digitalKeyRetriever: IJustinHceDigitalKeyRetriever,
    mResultCallback: IJustinHceResultBaseCallbacks
) : JustinHceBase() {

    /**
     * Each construction registers this instance's retriever and callback and turns digital key
     * read-write mode off.
     */
    init {
        setUserApi(digitalKeyRetriever, mResultCallback)
        JustinHceBase.setDigitalKeyInRWMode(false)
    }

    companion object {
        /**
         * Checks the HCE permissions and creates or updates the HCE instance.
         *
         * @param context Context where all HCE will be contained.
         * @param digitalKeyRetriever Implementation of the [IJustinHceDigitalKeyRetriever] interface,
         * which the user must implement to get the digital key to use in a HCE service.
         * @param resultCallback Implementation of the [IJustinHceResultCallbacks] interface,
         * which the user must implement to receive the operations results.
         * @param isUnlockRequired Whether unlocking is required.
         */
        @Throws(JustinException::class)
        fun initialize(
            context: Context, digitalKeyRetriever: IJustinHceDigitalKeyRetriever,
            resultCallback: IJustinHceResultCallbacks, isUnlockRequired: Boolean,
        ) = with(JustinHceBase) {
            // Permissions are checked first, so when the check throws JustinException no instance
            // is created or updated.
            checkHCEPermissions(context)
            // A second call replaces the existing instance's retriever, callback and unlock flag
            // rather than failing.
            createOrUpdateInstance(digitalKeyRetriever, resultCallback, isUnlockRequired)
        }

        /**
         * The flag is stored in JustinHceBase, so reads and writes apply to whichever instance is
         * current.
         */
        @JvmStatic
        var isUnlockRequired: Boolean
            get() = JustinHceBase.isUnlockRequired()
            set(value) = JustinHceBase.setUnlockRequired(value)

        /**
         * Passes the activity and its class to JustinHceBase so this activity can be set as the
         * preferred card emulation service.
         */
        @JvmStatic
        fun setPreferredService(activity: Activity, cls: Class<out Activity>) =
            JustinHceBase.setPreferredService(activity, cls)

        /**
         * Disables the Host Card Emulation service.
         */
        @JvmStatic
        fun disable() = JustinHceBase.disable()

        /**
         * Enables the Host Card Emulation service.
         */
        @JvmStatic
        fun enable() = JustinHceBase.enable()

    }
}
