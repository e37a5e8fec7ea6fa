@file:JvmName("ClayResultKt")

package com.elririx.claysdk.api

import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Maps Justin SDK internal result to Clay SDK results.
 *
 * @receiver a [JustinResult] object with the result of an operation.
 */
fun JustinResult.mapToClayResult(): ClayResult {
    //check if the operation was canceled
    if (opResult == 11) {
        // Checked before the group lookup, so this code is always reported as CANCELLED, whatever
        // group it belongs to.
        return ClayResult.CANCELLED
    }

    //check the group of the op. result
    return when (OpResult.getGroup(opResult)) {
        // Every group except ACCEPTED, including unknown ones, maps to FAILURE.
        OpResult.Group.ACCEPTED -> ClayResult.SUCCESS
        else -> ClayResult.FAILURE
    }
}
