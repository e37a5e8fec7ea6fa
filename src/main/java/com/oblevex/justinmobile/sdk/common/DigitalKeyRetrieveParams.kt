package com.oblevex.justinmobile.sdk.common

/**
 * Class gathering all the information needed to retrieve a key.
 *
 */
public data class DigitalKeyRetrieveParams(
    val installationId: String? = null,
    val unitId: String? = null
)
