package com.elririx.claysdk.api.error

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/** An error of the SDK: its code, and ClayErrorCode's message or the library's own for 400-507. */
class ClayException private constructor(val errorCode: ClayErrorCode, message: String?, cause: Throwable?) :
    Exception(message, cause) {

    constructor(errorCode: ClayErrorCode) : this(errorCode, ClayErrorCode.message(errorCode), null)

    constructor(exception: JustinException) : this(
        ClayErrorCode.forInt(exception.errorCode),
        ClayErrorCode.message(ClayErrorCode.forInt(exception.errorCode)).ifEmpty { exception.message },
        exception
    )
}
