package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/** Told when a BLE unlock fails. */
interface IJustinBleResultBaseCallbacks {
    fun onFailure(ex: JustinException)
}

/** Told of the result of a BLE unlock. */
interface IJustinBleResultCallbacks : IJustinBleResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)
}

/** Also told when the lock is found, before the result. */
interface IJustinBleResultAndDiscoverCallbacks : IJustinBleResultCallbacks {
    fun onDeviceFound()
}
