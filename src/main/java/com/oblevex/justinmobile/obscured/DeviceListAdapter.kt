/*
 * A list adapter that holds scanned Bluetooth devices, keyed by address, and reports the one with
 * the lowest RSSI. Devices are added or replaced one at a time and removed only all together. It
 * does not build views; only its count, items and lowest-signal lookup carry data.
 */
package com.oblevex.justinmobile.obscured

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

open class DeviceListAdapter : BaseAdapter() {

    private val devices = ArrayList<JustinBluetoothDevice>()

    open fun addOrReplaceDevice(device: JustinBluetoothDevice) {
        // When an entry with the same address exists, it is overwritten in place, so the position
        // and count stay the same. A new address is appended.
        val lastIndex = devices.indexOfLast { it.address == device.address }
        if (lastIndex >= 0) {
            devices[lastIndex] = device
        } else {
            devices.add(device)
        }
    }

    override fun getCount(): Int = devices.size

    override fun getItem(i: Int): Any = devices[i]

    override fun getItemId(i: Int): Long = devices[i].rssi.toLong()

    override fun getView(i: Int, view: View, viewGroup: ViewGroup): View? = null

    /**
     * The fold starts from the first device and keeps whichever device has the smaller RSSI. For
     * RSSIs -40, -70 and -55 it returns the -70 device. An empty list returns null.
     */
    open val lowestDevice: JustinBluetoothDevice?
        get() = devices.fold(devices.firstOrNull()) { acc, device ->
            if (acc == null) {
                null
            } else if (device.rssi < acc.rssi) {
                device
            } else {
                acc
            }
        }

    open fun clearDevices() {
        devices.clear()
    }
}
