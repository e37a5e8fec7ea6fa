package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps at most one handler per type for the life of the process; later calls reuse it and only
 * change its device.
 */
internal object BleHandlerFactory {
    val instance: BleHandlerFactory get() = this
    private enum class HandlerType {
        LEGACY,
        BLUENET
    }
    private val handlers: MutableMap<HandlerType, DeviceController> = ConcurrentHashMap()

    /**
     * Creates and returns a [DeviceController] chosen by whether the device has an
     * advertisement.
     *
     * @param context The application context.
     * @param justinBleService The Justin BLE service.
     * @param justinBluetoothDevice The Justin Bluetooth device.
     * @return The [DeviceController] of the matching connection handler.
     */
    fun createHandler(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: JustinBluetoothDevice
    ): DeviceController {
        // Devices with no advertisement use the legacy handler.
        val handler: DeviceController = if (!justinBluetoothDevice.hasAdvertisement) {
            // Under a race, putIfAbsent keeps only the first instance; the read that follows
            // returns whichever one was stored.
            handlers.putIfAbsent(
                HandlerType.LEGACY, LegacyConnectionHandler(
                    context,
                    justinBleService,
                    justinBluetoothDevice
                )
            )
            handlers[HandlerType.LEGACY]!!
        } else {
            handlers.putIfAbsent(
                HandlerType.BLUENET, BleConnectionHandler(
                    context,
                    justinBleService,
                    justinBluetoothDevice
                )
            )
            handlers[HandlerType.BLUENET]!!
        }

        // The stored handler may have been built for another device, so the current one is set on
        // every call.
        handler.setDevice(justinBluetoothDevice)
        return handler
    }
}
