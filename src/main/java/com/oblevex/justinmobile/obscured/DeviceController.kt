package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Controller for the device.
 */
interface DeviceController {

    /**
     * Sets the [ScanResult2] device to connect to.
     *
     */
    fun setDevice(justinBluetoothDevice: ScanResult2)

    /**
     * Starts the reading process.
     *
     * @param digitalKey The [DigitalKey].
     * @param flags to be open
     * @param callback The [ConnectionEventListener].
     */
    fun start(digitalKey: DigitalKey?, flags: Int, callback: ConnectionEventListener)

    /**
     * Cancel process.
     *
     */
    fun cancel()

}
