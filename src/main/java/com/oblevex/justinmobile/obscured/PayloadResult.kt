package com.oblevex.justinmobile.obscured

/**
 * Carries a result token and message, or an error.
 */
class PayloadResult : ErrorCarrier() {
    var token: OpResultReport? = null
    var message: String? = null

    /**
     * Clears every field so the result can be reused for another operation.
     */
    override fun reset() {
        message = null
        exception = null
        token = null
    }
}
