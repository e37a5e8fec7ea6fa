package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/** Told of the result of an NFC exchange with a lock. */
interface IJustinHceResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)
    fun onFailure(ex: JustinException)
}

interface IJustinHceResultCallbacks : IJustinHceResultBaseCallbacks
