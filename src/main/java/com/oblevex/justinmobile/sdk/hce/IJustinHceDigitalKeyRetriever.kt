package com.oblevex.justinmobile.sdk.hce

import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Interface to be implemented by the user to retrieve the digital key to use the HCE service.
 *
 */
public interface IJustinHceDigitalKeyRetriever {
    /**
     * This method returns the digital key to be used in a HCE service.
     *
     * Throw a ClayException if any error occurs during the retrieval process.
     *
     * @param params Information to be used to retrieve the key.
     * @return The digital key to be used in the HCE service.
     */
    @Throws(ClayException::class)
    public fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey
}
