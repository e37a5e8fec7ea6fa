/*
 * Wraps a numeric library error code, unchanged, in a JustinException.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

internal object ErrorCodeMapper {
    fun toException(code: Int): JustinException = JustinException(code)
}
