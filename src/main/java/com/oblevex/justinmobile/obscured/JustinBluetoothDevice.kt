package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothDevice

/**
 * Bluetooth device found during a scan, with its RSSI and advertisement
 * */
open class JustinBluetoothDevice(
    private val device: BluetoothDevice,
    open val rssi: Int,
    private val advertisement: ResponseFrame?
) {

    /** Name of the device, or empty if unknown */
    open val name: String get() = device.name ?: ""

    /** MAC address of the device, or empty if unknown */
    open val address: String get() = device.address ?: ""

    /** whether this device can be connected to; true when no valid advertisement is known */
    open val isConnectable: Boolean get()  {
        // A device with no valid advertisement is treated as connectable.
        var status = true
        if(hasAdvertisement) {
            // Only types 1 and 2 with the second mode flag set count as connectable; any other
            // advertised combination is not.
            val hasValidProximity = advertisement!!.type.toInt() == 1 ||
                    advertisement.type.toInt() == 2
            if (!hasValidProximity || !advertisement.mode.isSecondFlagSet()) {
                status = false
            }
        }
        return status
    }

    /** whether a valid advertisement is known for this device */
    open val hasAdvertisement: Boolean get() = (advertisement != null && advertisement.hasValidHeader())
}
