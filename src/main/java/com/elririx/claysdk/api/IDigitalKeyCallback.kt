package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

/**
 * onSuccess means the round finished, and its ClayResult may still be FAILURE or CANCELLED.
 * auditTrailEvents may be null.
 */
interface IDigitalKeyCallback {

    /**
     * Lock is found. This will be part of the protocol within the SDK.
     *
     */
    fun onLockFound()

    /**
     * The round between Mobile Device and the lock was executed successfully, but it does not mean that the lock was unlocked or locked. Will return [ClayResult] with status of the operation.
     *
     */
    fun onSuccess(result: ClayResult, auditTrailEvents: String?)

    /**
     * An exception occurred during the flow.
     *
     */
    fun onFailure(clayException: ClayException)

}
