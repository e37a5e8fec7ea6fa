package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/** Event that can carry an error */
abstract class ErrorCarrier : FlowEvent() {
    /**
     * Null when the event carries no error.
     */
    var exception: JustinException? = null

    internal companion object
}
