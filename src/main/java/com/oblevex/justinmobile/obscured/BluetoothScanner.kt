package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/** Bluetooth scanner wrapper */
open class BluetoothScanner(
    /** for Bluetooth Service */
    private val context: Context,
) {
    /**
     * Only the most recently started scanner is kept; a scanner started earlier is not cancelled
     * when startScan is called again.
     */
    private var activeScanner: ProximityScanner? = null

    /** Context used to access Android APIs, e.g. Bluetooth */
    open val appContext: Context get() = context

    /**
     * Scan for nearby devices
     *
     * @param technologyVersion type of data transport
     * @param timeout how long to scan
     * @param scanListener callback for the scanner's events
     *  */
    fun startScan(
        technologyVersion: TechnologyVersion,
        timeout: Int,
        scanListener: ScanListener
    ) {
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // The permission checker comes from createPermissionChecker(), an open method, so a
        // subclass can supply its own.
        val bluetoothScanner: ProximityScanner =
            LollipopScanner(appContext, technologyVersion, bluetoothManager, createPermissionChecker())
        bluetoothScanner.startScan(timeout, scanListener)

        activeScanner = bluetoothScanner
    }

    /** Stop scanning for devices */
    fun stopScan() {
        // Does nothing if no scan was started.
        activeScanner?.cancel()
    }

    /** Callback for scan-related events */
    interface ScanListener {
        /**
         * Callback when a device is found during the scan.
         *
         * @param device
         * the scanned device
         */
        fun onDeviceFound(device: JustinBluetoothDevice?)

        /**
         * Callback when an error occurs during the scan.
         *
         * @param exception
         * the occurred error
         */
        fun onError(exception: JustinException)
    }

    /**
     * Creates the permission checker passed to the scanner
     */
    open fun createPermissionChecker(): BlePermissionChecker {
        return BlePermissionChecker(context)
    }
}

typealias ScanListener = BluetoothScanner.ScanListener
