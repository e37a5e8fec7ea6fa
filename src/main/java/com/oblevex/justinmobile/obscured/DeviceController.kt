package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Controller for the device.
 */
interface DeviceController {

    /**
     * Sets the [JustinBluetoothDevice] device to connect to.
     *
     */
    fun setDevice(justinBluetoothDevice: JustinBluetoothDevice)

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
