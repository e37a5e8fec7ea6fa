package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Callback to report the result of an operation.
 *
 */
interface JustinCallback {
    /**
     * Both callbacks take a nullable argument, so implementations must handle null.
     */
    fun onSuccess(result: JustinResult?)
    fun onFailure(e: JustinException?)
}
