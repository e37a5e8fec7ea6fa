package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/** The way back from a protocol process to the unlock that started it. */
interface ConnectionEventListener {
    fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?
    fun reportError(ex: JustinException, key: DigitalKey?)
    fun reportResult(opResultReportData: OpResultReport)
}

/** The unlock process's side of [ConnectionEventListener], under its own names. */
interface OperationCallback : ConnectionEventListener {
    fun retrieveDigitalKey(params: DigitalKeyRetrieveParams): DigitalKey?
    fun onSuccess(opResultReportData: OpResultReport)
    fun onFailure(ex: JustinException, digitalKey: DigitalKey?)

    override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) = retrieveDigitalKey(digitalKeyRetrieveParams)
    override fun reportError(ex: JustinException, key: DigitalKey?) = onFailure(ex, key)
    override fun reportResult(opResultReportData: OpResultReport) = onSuccess(opResultReportData)
}
