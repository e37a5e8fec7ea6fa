package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Callback that is also notified when a digital key is updated.
 */
interface DigitalKeyListener : JustinCallback {
    /**
     * Called with the updated key together with the parameters it was retrieved for.
     */
    fun onDigitalKeyUpdated(digitalKey: DigitalKey, params: DigitalKeyRetrieveParams)
}
