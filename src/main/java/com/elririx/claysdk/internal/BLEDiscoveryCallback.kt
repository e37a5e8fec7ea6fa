/*
 * Adapter that forwards Justin BLE discovery and result callbacks to the caller's
 * IDigitalKeyCallback. It converts a JustinResult into a ClayResult and a JustinException into a
 * ClayException.
 */
package com.elririx.claysdk.internal

import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

internal class BLEDiscoveryCallback(private val mCallback: IDigitalKeyCallback) :
    IJustinBleResultAndDiscoverCallbacks {

    override fun onDeviceFound() {
        mCallback.onLockFound()
    }

    override fun onSuccess(justinResult: JustinResult) {
        // The audit trail is passed along even when the mapped result is FAILURE or CANCELLED.
        mCallback.onSuccess(justinResult.mapToClayResult(), justinResult.auditTrailEvents)
    }

    override fun onFailure(ex: JustinException) {
        val e = ClayException(ex)
        mCallback.onFailure(e)
    }

}
