/*
 * Runs the platform half of ProximityScanner through BluetoothLeScanner. Starting a scan uses
 * low-latency mode and an empty filter list, so every advertisement reaches the shared
 * ScanResultHandler. Stopping passes the same callback instance back so the system can match it to
 * the running scan.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

internal open class LollipopScanner(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager,
    blePermissionUtils: BlePermissionChecker
) : ProximityScanner(context, technologyVersion, bluetoothManager, blePermissionUtils) {
  private val scanCallback: ScanCallback = ScanResultHandler(this)
  internal val lollipopLogger: ILogger = LoggerFactory.getLogger(LollipopScanner::class.java)

  /**
   * If the adapter or its scanner is null, no scan starts and no error is raised, but the ticker
   * posted by startScan still runs and finally reports null.
   */
  override fun startPlatformScan() {
    val bluetoothLeScanner: BluetoothLeScanner? = getAdapter()?.bluetoothLeScanner

    val settings: ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    val filters = ArrayList<ScanFilter>()
    lollipopLogger.debug("Starting post Lollipop scanning...")
    bluetoothLeScanner?.startScan(filters, settings, getScanCallback())
  }

  override fun stopPlatformScan() {
    lollipopLogger.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
    getAdapter()?.bluetoothLeScanner?.stopScan(getScanCallback())
  }

  /**
   * Start and stop both get the callback here, so an override must return the same instance each
   * time.
   */
  open fun getScanCallback(): ScanCallback {
    return scanCallback
  }
}
