package com.oblevex.justinmobile.obscured

import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey
import kotlin.jvm.Throws

/**
 * Retrieves a digital key for the given parameters.
 */
interface DigitalKeyRetriever {
    /**
     * Declared so that Java callers see the checked ClayException.
     */
    @Throws(ClayException::class)
    fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey
}
