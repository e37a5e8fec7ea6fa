/*
 * Looks for the nearest connectable device by BLE advertisement. The constructor throws unless the
 * adapter exists and is on, and unless location and permission checks pass. startScan resets the
 * per-scan state, posts ScanTicker on the main looper every 500 ms and asks the subclass to start
 * scanning. Each advertisement goes through onDeviceFound, which parses it, computes path loss and
 * stores qualifying devices in deviceAdapter. The ticker shares scanning, tickCount, maxTicks,
 * handler and deviceAdapter to decide when to report a device or time out.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** Class to perform proximity-based BLE scanning and device filtering. */
internal abstract class ProximityScanner(
    context: Context,
    technologyVersion: TechnologyVersion,
    manager: BluetoothManager?,
    blePermissionUtils: BlePermissionChecker
) {
  /**
   * This one runnable is both posted to the handler and run directly from onDeviceFound, so
   * removeCallbacks in stopScanning removes its pending posts.
   */
  private val ticker: ScanTicker = ScanTicker(this)
  /**
   * onDeviceFound and ScanTicker both return without acting when this is false, so callbacks that
   * are already queued do nothing after a stop.
   */
  internal val scanning: AtomicBoolean = AtomicBoolean()
  /**
   * Serves as transmit power when an advertisement has no field under key 10. For example, with
   * rssi -70 this gives path loss -8 - (-70) = 62.
   */
  private val defaultPathLoss = -8
  /**
   * A near-only device whose path loss is above this value is dropped: 50 for V1, 60 otherwise.
   */
  internal val thresholdPathLoss: Float
  /**
   * A device added with path loss below this value triggers a tick at once.
   */
  private val strongPathLoss = 45.0f
  internal val tickIntervalMs = 500.0f
  internal val connectAfterTicks = 10.0f
  internal var tickCount = 0
  /**
   * startScan sets this to scanDuration / 500, so 5000 ms gives 10 ticks. With 1200 ms it is 2.4,
   * and because the ticker compares with >=, the timeout happens on the third tick.
   */
  internal var maxTicks = 0.0f
  internal var handler: Handler? = null
  private var bluetoothAdapter: BluetoothAdapter? = null
  internal var deviceAdapter: DeviceListAdapter? = null
  internal val logger: ILogger = LoggerFactory.getLogger(ProximityScanner::class.java)
  internal var callback: ScanListener? = null

  init {
    thresholdPathLoss =
        if (TechnologyVersion.V1 == technologyVersion)
            50.0f
        else 60.0f

    bluetoothAdapter = manager?.adapter
    if (bluetoothAdapter == null) {
      throw JustinException(403)
    }
    if (bluetoothAdapter!!.isEnabled.not()) {
      throw JustinException(405)
    }

    // The location check runs only when the checker reports that location permission is required.
    // The error code thrown depends on whether the OS is Android Q or later.
    if (blePermissionUtils.isLocationPermissionRequired() && !LocationUtils.isLocationEnabled(context)) {
      throw if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          JustinException(505)
      else JustinException(502)
    }

    if (blePermissionUtils.isBleSupported()) {
      val exception = blePermissionUtils.checkPermissions()
      if (exception != null) throw exception
    }

    if (deviceAdapter == null) {
      deviceAdapter = DeviceListAdapter()
    } else {
      deviceAdapter?.clearDevices()
    }
  }

  protected fun getAdapter(): BluetoothAdapter? {
    return bluetoothAdapter
  }

  fun cancel() {
    stopScanning()
  }

  /**
   * ScanResultHandler calls this when a scan fails. Stopping comes first so the ticker cannot
   * report a result after the error.
   */
  internal open fun fail() {
    stopScanning()
    logger.debug("Finished Scanning and calling failure")
    if (callback != null) {
      callback?.onError(JustinException(416))
    }
  }

  /**
   * This resets the devices and tick count, and replaces any earlier listener. The first tick runs
   * 500 ms later, after scanning has already been set to true.
   */
  fun startScan(scanDuration: Int, callback: ScanListener) {
    logger.debug("Starting a " + scanDuration + " ms scanning with a threshold of " + thresholdPathLoss + " dBm")
    this.callback = callback
    deviceAdapter?.clearDevices()
    tickCount = 0
    this.maxTicks = scanDuration / tickIntervalMs
    handler = Handler(Looper.getMainLooper())
    handler!!.postDelayed(ticker, tickIntervalMs.toLong())
    scanning.set(true)
    startPlatformScan()
  }

  abstract fun startPlatformScan()

  /**
   * scanning is cleared before the platform scan stops, so results that arrive in between are
   * ignored. After that the stored devices are dropped and pending ticks are removed.
   */
  internal fun stopScanning() {
    scanning.set(false)
    stopPlatformScan()
    deviceAdapter?.clearDevices()
    if (handler != null) handler!!.removeCallbacks(ticker)
  }

  abstract fun stopPlatformScan()

  fun onDeviceFound(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
    // Compare with expected value and filter.
    if (!scanning.get()) {
      return
    }

    // Only negative rssi readings are handled; zero or positive values are skipped.
    if (rssi < 0) {
      logger.debug(
          String.format(
              Locale.US, "New Device: %s @ %d %s", device.name, rssi, device.address
          )
      )

      val map = AdvertisementField.parse(scanRecord)
      val txPower = if (map[10] != null) {
        AdvertisementField.parseTxPower(map[10]!!)
      } else defaultPathLoss
      // For example, transmit power -8 and rssi -50 give a path loss of 42, which is below
      // strongPathLoss.
      val pathLoss = txPower - rssi

      if (map.isEmpty()) {
        logger.debug("Scan Record Empty")
      } else {
        logger.debug(
            "Scan Record: MAC=" + device.address + " PathLoss=" + pathLoss + "dBm TxPower=" + (if (map[10] == null) "null" else AdvertisementField.parseTxPower(
                map[10]!!
            )) + "dBm Rssi=" + rssi + "dBm " + map
        )
      }

      // A device counts as legacy when its field under key 7 matches ServiceUuid.uuidBytes byte
      // for byte.
      var isLegacy = false
      if (map.containsKey(7)) {
        if (Arrays.equals(
                ServiceUuid.uuidBytes,
                AdvertisementField.valueBytes(map[7]!!)
            )
        ) {
          isLegacy = true
          logger.debug("Found legacy device")
        }
      }
      var hasResponses = false
      // This starts as true and only changes when a valid response frame reports isNear().
      var isNearOnly = true
      val responseFrame =
          if (map.containsKey(255)) AdvertisementField.parseResponse(map[255]!!) else null
      if (responseFrame != null && responseFrame.hasValidHeader()) {
        hasResponses = true
        val justinBluetoothDevice =
            JustinBluetoothDevice(device, pathLoss, responseFrame)
        logger.debug(
            "New device found: mac=" + (device.address) + ", name=" + device.name + ", rssi=" + rssi + ", path_loss=" + pathLoss + ", tx_power=" + txPower + ", isDigitalKeyReady: " + justinBluetoothDevice.isConnectable + ", isNearOnly: " +
                responseFrame.isNear()
        )
        isNearOnly = responseFrame.isNear()
      }

      // This drops non-legacy, near-only devices that are too far away, such as path loss 62
      // against the V1 threshold of 50. Any other device must be legacy or carry a valid response
      // frame to be kept.
      if (!isLegacy && hasResponses && isNearOnly && pathLoss > thresholdPathLoss) {
        logger.debug("Near only device detected, ignoring device with path loss $pathLoss dBm")
      } else if ((isLegacy || hasResponses) && scanning.get()) {
        val justinBluetoothDevice = JustinBluetoothDevice(device, pathLoss, responseFrame)
        // Only connectable devices are stored. scanning is checked again here because a stop may
        // have run since the earlier check.
        if (scanning.get() && justinBluetoothDevice.isConnectable) {
          deviceAdapter!!.addOrReplaceDevice(justinBluetoothDevice)
          deviceAdapter!!.notifyDataSetChanged()
          // If we found a device with a strong path loss connect to it right away
          if (pathLoss < strongPathLoss) {
            logger.debug(
                "\u04ff Found a device with a strong path loss (" + pathLoss + " dBm), connect directly"
            )
            // This runs a tick now instead of waiting for the next one, but the ticker still
            // applies its own conditions before it reports anything.
            ticker.run()
          }
        }
      }
    }
  }
}
