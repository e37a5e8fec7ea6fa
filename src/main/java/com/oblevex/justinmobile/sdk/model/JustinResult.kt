/*
 * Holds an operation's result code and optional audit trail events, which can be set after
 * construction.
 */
package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.sdk.common.OpResult

/**
 * Result of operation.
 */
data class JustinResult @JvmOverloads constructor(val opResult: Int, var auditTrailEvents: String? = null) {

    /**
     * Adds OpResult.getGroup of the code to the printed form.
     */
    override fun toString(): String =
        "JustinResult(opResult=$opResult, group=${OpResult.getGroup(opResult)}, auditTrailEvents=$auditTrailEvents)"
}
