package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Callback to report the result of an operation.
 *
 */
interface JustinCallback {
    fun onSuccess(result: JustinResult)
    fun onFailure(e: JustinException)
}
