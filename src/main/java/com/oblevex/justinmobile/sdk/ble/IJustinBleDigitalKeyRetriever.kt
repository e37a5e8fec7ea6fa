package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Interface to be implemented by the user to retrieve the digital key to use the BLE service.
 *
 */
public interface IJustinBleDigitalKeyRetriever {
    /**
     * This method returns the digital key to be used in a BLE service.
     *
     * @param params Information to be used to retrieve the key.
     * @return The digital key to be used in the BLE service.
     */
    public fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey
}
