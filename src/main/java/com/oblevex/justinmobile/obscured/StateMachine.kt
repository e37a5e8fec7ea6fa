/*
 * Error-carrying event for a BleParameters response; reset clears both.
 */
package com.oblevex.justinmobile.obscured

internal class StateMachine : ErrorCarrier() {
    var response: BleParameters? = null

    override fun reset() {
        exception = null
        response = null
    }
}
