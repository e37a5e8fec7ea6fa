/*
 * A digital key built from hex text by KeyTagSet; construction may throw JustinException.
 */
package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.KeyTagSet
import com.oblevex.justinmobile.sdk.exceptions.JustinException

open class DigitalKey @Throws(JustinException::class) constructor(hexData: String) : KeyTagSet(hexData)
