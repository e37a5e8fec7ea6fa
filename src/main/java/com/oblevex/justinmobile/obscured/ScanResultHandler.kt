/*
 * Forwards BLE scan callbacks to the owning LollipopScanner. Single and batched results both go
 * through processResult, which passes RSSI, device and raw advertisement bytes to onDeviceFound. A
 * scan failure logs the error code and calls fail(), which stops scanning and reports an error.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult

internal class ScanResultHandler(private val owner: LollipopScanner) : ScanCallback() {

  override fun onBatchScanResults(sr: List<ScanResult>) {
    for (s in sr) {
      processResult(s)
    }
  }

  override fun onScanFailed(errorCode: Int) {
    super.onScanFailed(errorCode)
    owner.lollipopLogger.error("Scan failed with error code: " + errorCode)
    owner.fail()
  }

  override fun onScanResult(callbackType: Int, result: ScanResult) {
    super.onScanResult(callbackType, result)
    processResult(result)
  }

  private fun processResult(result: ScanResult) {
    val rssi: Int = result.rssi
    val device: BluetoothDevice = result.device
    val record: ScanRecord? = result.scanRecord
    // Results with no scan record, or no bytes in it, are dropped without any log or callback.
    if (record != null && record.bytes != null) {
      val scanRecord = record.bytes
      owner.onDeviceFound(rssi, device, scanRecord!!)
    }
  }
}
