package com.oblevex.justinmobile.obscured

internal class ScanTicker(private val owner: ProximityScanner) : Runnable {

  /**
   * Each tick ends the scan with the best device, ends it on timeout, or posts itself again after
   * 500 ms.
   */
  override fun run() {
    // Are we scanning?
    if (!owner.scanning.get()) {
      return
    }

    // Increasing ticks.
    owner.logger.debug(("Ticker: " + owner.tickCount))
    owner.tickCount++

    // Best device found so far, if any
    val foundDevice: JustinBluetoothDevice? = owner.deviceAdapter?.lowestDevice

    // We found a device with a path loss below the threshold or waited long enough, finish
    if (foundDevice != null && (foundDevice.rssi < owner.thresholdPathLoss || owner.tickCount >= owner.connectAfterTicks)) {
      owner.logger.debug(
          ("We found some devices so we’re connecting to the one which has better path loss: " + foundDevice.rssi)
      )
      notifyResult(foundDevice)
      return
    }

    // We did not find a device, reschedule if we don't have to timeout.
    if (owner.tickCount >= owner.maxTicks) {
      owner.logger.debug("Global timeout reached, no devices found below any path loss")
      owner.deviceAdapter!!.clearDevices()
      notifyResult(foundDevice)
      return
    }

    // Rescheduling.
    if (owner.handler != null) {
      owner.handler!!.postDelayed(this, owner.tickIntervalMs.toLong())
    }
  }

  private fun notifyResult(foundDevice: JustinBluetoothDevice?) {
    owner.logger.debug("Finished Scanning and calling success")
    if (owner.callback != null) {
      // The scan is always stopped before the callback runs, so the listener may start a new scan.
      if (owner.deviceAdapter != null && owner.deviceAdapter!!.getCount() > 0) {
        owner.stopScanning()
        owner.callback!!.onDeviceFound(foundDevice)
      } else {
        owner.stopScanning()
        owner.callback!!.onDeviceFound(null)
      }
    } else {
      owner.stopScanning()
    }
  }
}
