/*
 * Keeps one process-wide JustinHceBase that connects the caller's key retriever and result
 * callbacks to internal DigitalKeyRetriever and DigitalKeyListener adapters. It also holds static
 * mode flags and the NFC host card emulation setup. createOrUpdateInstance builds a JustinHce on
 * the first call; later calls rebind the existing instance through setUserApi, and every call
 * stores the unlock flag. The adapters read mKeyRetriever and mResultCallback each time they are
 * called, so a rebind applies to later calls without replacing the adapters. setPreferredService
 * registers lifecycle callbacks that set the given service as preferred on resume and unset it on
 * pause.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.obscured.ActivityCallbackRegistrar
import com.oblevex.justinmobile.obscured.ActivityLifecycleAdapter
import com.oblevex.justinmobile.obscured.BackendStateStore
import com.oblevex.justinmobile.obscured.BackendType
import com.oblevex.justinmobile.obscured.DigitalKeyListener
import com.oblevex.justinmobile.obscured.DigitalKeyRetriever
import com.oblevex.justinmobile.obscured.JustinCallback
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class JustinHceBase {

    /**
     * This is the caller's retriever, assigned here only by setUserApi; the adapter below
     * dereferences it with !!, so it must be set before retrieve runs.
     */
    protected var mKeyRetriever: IJustinHceDigitalKeyRetriever? = null

    private val internalDigitalKeyRetriever: DigitalKeyRetriever = object : DigitalKeyRetriever {
        @Throws(ClayException::class)
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
            // Reads mKeyRetriever on every call, so a retriever swapped in by setUserApi is used
            // from the next retrieve on; a null field throws NullPointerException here.
            return mKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }

    /**
     * Null until setUserApi runs; getKeyRetriever hands out this field.
     */
    protected var mInternalKeyRetriever: DigitalKeyRetriever? = null

    /**
     * Each call overwrites all four references, so the most recent caller objects win.
     */
    internal fun setUserApi(
        keyRetriever: IJustinHceDigitalKeyRetriever,
        eventManager: IJustinHceResultBaseCallbacks
    ) {
        mKeyRetriever = keyRetriever
        mResultCallback = eventManager

        // Publishing the adapters rather than the caller objects keeps the caller's types out of
        // getKeyRetriever and getResultCallback.
        mInternalKeyRetriever = internalDigitalKeyRetriever
        mInternalResultCallback = internalResultWithDigitalKeyUpdatedCallback
    }

    protected var mResultCallback: IJustinHceResultBaseCallbacks? = null

    /**
     * Forwards success and failure to whatever mResultCallback holds when the event arrives.
     */
    private val internalResultWithDigitalKeyUpdatedCallback: DigitalKeyListener =
        object : DigitalKeyListener {
            override fun onSuccess(justinResult: JustinResult) {
                // When no callback is registered, the result is dropped without error.
                if (mResultCallback != null) {
                    mResultCallback!!.onSuccess(justinResult)
                }
            }

            override fun onDigitalKeyUpdated(
                newDigitalKey: DigitalKey,
                digitalKeyRetrieveParams: DigitalKeyRetrieveParams
            ) {
                // Updated keys are not forwarded to the result callback
            }

            override fun onFailure(ex: JustinException) {
                if (mResultCallback != null) {
                    mResultCallback!!.onFailure(ex)
                }
            }
        }

    /**
     * getResultCallback exposes this field, typed as JustinCallback, though it holds the
     * DigitalKeyListener adapter.
     */
    protected var mInternalResultCallback: JustinCallback? = null

    companion object {

        private val logger: ILogger = LoggerFactory.getLogger(JustinHceBase::class.java)

        // -----------------------------------------------------------------------
        // Static instance related methods
        // -----------------------------------------------------------------------

        // Declared volatile so multi-threads can see instance change
        @Volatile
        private var instance: JustinHceBase? = null

        /**
         * Defaults to false; it is changed only through setDigitalKeyInRWMode.
         */
        private var isDigitalKeyInRWMode = false

        /**
         * Defaults to true until createOrUpdateInstance stores the caller's value.
         */
        private var isUnlockRequired = true

        protected fun setInstance(justinHce: JustinHceBase?) {
            instance = justinHce
        }

        protected fun getInstance(): JustinHceBase? = instance

        internal fun createOrUpdateInstance(
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks,
            isUnlockRequired: Boolean
        ) {
            // Double-checked locking: the outer check skips the lock once an instance exists, and
            // the inner check stops two threads that both saw null from each creating an instance.
            if (getInstance() == null) {
                synchronized(JustinHceBase::class.java) {
                    if (getInstance() == null) {
                        setInstance(JustinHce(keyRetriever, resultWithDigitalKeyUpdatedCallback))
                    }
                }
            } else {
                // The existing instance is kept, and only its callbacks are replaced.
                getInstance()!!.setUserApi(keyRetriever, resultWithDigitalKeyUpdatedCallback)
            }
            // Runs on both branches, so the unlock flag always reflects the latest call.
            setUnlockRequired(isUnlockRequired)
        }

        internal fun getKeyRetriever(): DigitalKeyRetriever? = getInstance()?.mInternalKeyRetriever

        internal fun getResultCallback(): JustinCallback? = getInstance()?.mInternalResultCallback

        internal fun isDigitalKeyInRWMode(): Boolean = isDigitalKeyInRWMode

        internal fun setDigitalKeyInRWMode(digitalKeyInRWMode: Boolean) {
            isDigitalKeyInRWMode = digitalKeyInRWMode
        }

        internal fun isUnlockRequired(): Boolean = isUnlockRequired

        internal fun setUnlockRequired(unlockRequired: Boolean) {
            isUnlockRequired = unlockRequired
        }

        // -----------------------------------------------------------------------
        // Static enable/disable related methods
        // -----------------------------------------------------------------------

        internal fun setPreferredService(activity: Activity, cls: Class<*>) {
            // Nothing is registered if the device has no NFC adapter or lacks the host card
            // emulation feature.
            NfcAdapter.getDefaultAdapter(activity)?.let { adapter ->
                if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
                    return
                // Get an instance of the card emulation object for the NFC adapter we are setting preferred service for
                val cardEmulation: CardEmulation = CardEmulation.getInstance(adapter)
                // Lifecycle callbacks are installed only when the system allows foreground
                // preference for CATEGORY_OTHER.
                val setPreferredService =
                    cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)
                val application = activity.application
                if (application != null && setPreferredService) {
                    val activityLifecycleCallbacks = object : ActivityLifecycleAdapter() {
                        // CardEmulation errors are logged and swallowed, so a failure here does
                        // not escape into lifecycle dispatch.
                        override fun onActivityPaused(activity: Activity) {
                            try {
                                logger.debug("unsetPreferredService onActivityPaused")
                                cardEmulation.unsetPreferredService(activity)
                            } catch (exception: Throwable) {
                                logger.error("unsetPreferredService error: ", exception)
                            }
                        }

                        override fun onActivityResumed(activity: Activity) {
                            try {
                                logger.debug("setPreferredService onActivityResumed")

                                // ComponentName is built from the resumed activity's package and
                                // cls, so cls must be a service class in that package.
                                cardEmulation.setPreferredService(
                                    activity,
                                    ComponentName(activity, cls)
                                )
                            } catch (exception: Throwable) {
                                logger.error("setPreferredService error: ", exception)
                            }
                        }
                    }
                    // The same callback object is unregistered and then registered through the
                    // shared registrar.
                    ActivityCallbackRegistrar.instance.apply {
                        unregisterCallbacks(application, activityLifecycleCallbacks)
                        registerCallbacks(application, activityLifecycleCallbacks)
                    }
                }
            }
        }

        @Throws(JustinException::class)
        internal fun checkHCEPermissions(context: Context) {
            // Throws JustinException(503) when host card emulation is unsupported; otherwise it
            // returns without effect.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                throw JustinException(503)
            }
        }

        /**
         * Only flips the HCE entry in BackendStateStore; the instance and its callbacks are left
         * untouched, and disable mirrors this.
         */
        internal fun enable() {
            BackendStateStore.setEnabled(BackendType.HCE, enabled = true)
        }

        internal fun disable() {
            BackendStateStore.setEnabled(BackendType.HCE, enabled = false)
        }
    }
}
