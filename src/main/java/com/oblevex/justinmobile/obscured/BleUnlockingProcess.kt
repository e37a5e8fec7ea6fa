/*
 * Runs one Bluetooth Low Energy unlock from scan to result and reports it to the caller's
 * callbacks on the main looper. A subclass calls handleStartUnlocking, which binds
 * JustinBleService, sets the BLE running flag shared across instances, arms a global timeout and
 * starts a BluetoothScanner. The first device reported goes to a DeviceController, which asks
 * ConnectAttemptCallbacks for the digital key and reports back. A failed keyed attempt reconnects
 * to the same device with the same key until retryCount runs out. The run ends in callOnSuccess or
 * callOnFailure, whose finishExecutionTasks disconnects, unbinds, clears the flag and drops
 * pending handler work.
 */
package com.oblevex.justinmobile.obscured

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.common.UnlockingParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class BleUnlockingProcess protected constructor(
  @JvmField protected val context: Context
) {
  protected val defaultUnlockingParams = UnlockingParams.Builder()
    .unlockingMode(UnlockingMode.STANDARD_MODE)
    .technologyVersion(TechnologyVersion.V1)
    .build()

  private fun callOnDeviceFound() {
    // Once the run has ended, a late scan result reaches no callbacks. The discovery callback
    // fires only when the caller's callbacks implement IJustinBleResultAndDiscoverCallbacks.
    if (!this.getRunningState()) {
      return
    }
    logger.info("\u04ff Pre device Found: ${ElapsedTimer.instance.elapsedSecondsText()} sec")
    handlerMainProcess?.post {
      logger.info("\u04ff Device Found: ${ElapsedTimer.instance.elapsedSecondsText()} sec")
      (startProcessCallbacks as? IJustinBleResultAndDiscoverCallbacks)?.onDeviceFound()
    }
  }

  /**
   * The failure is posted, so it runs after work already queued on the main looper. The finally
   * block tears down even if the caller's onFailure throws. Code 401, which handleStartUnlocking
   * uses for an unlock already in progress, skips teardown and does not cancel the controller.
   */
  private fun callOnFailure(justinException: JustinException) {
    logger.error(justinException.localizedMessage!!)
    handlerMainProcess?.post {
      try {
        startProcessCallbacks?.onFailure(justinException)
      } finally {
        if (justinException.errorCode != 401) {
          finishExecutionTasks()
          masterDeviceManager?.cancel()
        }
      }
    }
  }

  /**
   * Teardown runs before the post because cancelTimer clears every message on handlerMainProcess,
   * which would otherwise remove the success callback too. Clearing startProcessCallbacks
   * afterwards stops a later failure from reaching the same caller.
   */
  private fun callOnSuccess(result: OpResultReport) {
    if (!this.getRunningState()) {
      return
    }
    finishExecutionTasks()
    handlerMainProcess?.post {
      (startProcessCallbacks as? IJustinBleResultCallbacks)?.onSuccess(result.toJustinResult())
      startProcessCallbacks = null
    }
  }

  /**
   * Passing null removes every pending runnable and message, including the global timeout and any
   * posted callbacks not yet run.
   */
  private fun cancelTimer() {
    handlerMainProcess?.removeCallbacksAndMessages(null)
  }

  /**
   * Callbacks, key retriever and handler are per-run fields replaced by the next start. They must
   * be set before scanning begins, because scan and controller events read them.
   */
  protected fun handleStartUnlocking(
    keyCallback: IJustinBleDigitalKeyRetriever,
    callbacks: IJustinBleResultBaseCallbacks,
    unlockingParams: UnlockingParams,
  ) {
    // Starts binding in case the connection was lost. If the service is still absent when a device
    // is found, executeConnectDevice fails with 500.
    initializeBleServiceIfAbsent()
    logger.debug("\u04ff Starting access point unlocking...")
    ElapsedTimer.instance.start()
    // The running flag lives in BackendRunningStateStore under BLE, so the check covers every
    // instance, not just this one.
    if (this.getRunningState()) {
      // Told to this call's callbacks, which are not stored, so the running unlock keeps its own.
      Handler(context.mainLooper).post { callbacks.onFailure(JustinException(401)) }
      return
    }
    val bindIntent = Intent(context, JustinBleService::class.java)
    // This bind pairs with the unbind in finishExecutionTasks.
    context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    startProcessCallbacks = callbacks
    keyRetriever = keyCallback
    handlerMainProcess = Handler(context.mainLooper)
    synchronized(this) {
      this.setRunningState(true)
      // A permission error ends the run through callOnFailure, whose posted teardown clears the
      // running flag just set.
      val systemError = blePermissionUtils.checkPermissions()
      systemError?.let { callOnFailure(it) }
      if (systemError != null) {
        return
      }
      // The timeout is in milliseconds: 10000 gives 10 s covering scan, connection and every
      // retry. cancelTimer removes it when the run ends first.
      handlerMainProcess!!.postDelayed({
        logger.debug("Fired timeout of $globalProcessTimeout")
        callOnFailure(JustinException(410))
      }, globalProcessTimeout.toLong())
      // Reset on each run; ConnectAttemptCallbacks counts it down on failed keyed attempts.
      retryCount = maxNumberConnectionRetriesToDevice
      try {
        executeScanning(unlockingParams)
      } catch (ex: JustinException) {
        callOnFailure(ex)
      } catch (ex: Exception) {
        callOnFailure(JustinException(400))
      }
    }
  }

  /**
   * The scanner gets the same timeout and reports a null device when it expires. It is kept so
   * finishExecutionTasks can stop it.
   */
  private fun executeScanning(unlockingParams: UnlockingParams) {
    logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")
    val scannerOperator = BluetoothScanner(context)
    scannerOperator.startScan(
      unlockingParams.technologyVersion,
      globalProcessTimeout,
      ScanResultWrapper(unlockingParams))
    deviceScanner = scannerOperator
  }

  /**
   * The first device reported is connected with no key, so the caller's key retriever is asked for
   * one.
   */
  private inner class ScanResultWrapper(private val unlockingParams: UnlockingParams) : ScanListener {
    override fun onDeviceFound(device: JustinBluetoothDevice?) {
      if (device != null) {
        logger.debug(String.format("Success called with device: %s - Address: %s - Path Loss: %s", device.name, device.address, device.rssi))
        callOnDeviceFound()
        executeConnectDevice(context, device, null, unlockingParams)
      } else {
        logger.debug("Timeout reached with no devices found")
        callOnFailure(JustinException(410))
      }
    }

    override fun onError(justinException: JustinException) {
      callOnFailure(justinException)
    }
  }

  /**
   * Each attempt uses a new DeviceController. digitalKey is null on the first attempt and is the
   * previously retrieved key on retries. The controller is stored so callOnFailure can cancel it.
   */
  internal fun executeConnectDevice(
    context: Context,
    device: JustinBluetoothDevice,
    digitalKey: DigitalKey?,
    unlockingParams: UnlockingParams,
  ) {
    if (!this.getRunningState()) {
      logger.debug("Executed executeConnectDevice when Running = false")
      return
    }
    logger.debug("\u04ff Connecting to ${device.address}...")
    logger.info("\u04ff Scanning finished, connecting...")

    // The service binds asynchronously, so it can still be null here.
    val currentBleService = bleService ?: run {
      callOnFailure(JustinException(500))
      return
    }

    val deviceController = BleHandlerFactory.instance.createHandler(context, currentBleService, device)
    deviceController
      .start(
        digitalKey,
        processRetryCount,
        ConnectAttemptCallbacks(digitalKey, this, unlockingParams, context, device))
    masterDeviceManager = deviceController
  }

  /**
   * Holds the key, device and parameters of one attempt so a retry can reuse them.
   */
  private class ConnectAttemptCallbacks(
    private val key: DigitalKey?,
    private val owner: BleUnlockingProcess,
    private val unlockingParams: UnlockingParams,
    private val context: Context,
    private val device: JustinBluetoothDevice,
  ) : OperationCallback {

    /**
     * A retry key is returned as-is, without reapplying the unlocking mode. Otherwise the
     * retriever is asked: a thrown exception, a null key and an invalid key all become failure 402
     * and a null return.
     */
    override fun retrieveDigitalKey(params: DigitalKeyRetrieveParams): DigitalKey? {
      if (key != null) {
        owner.logger.debug("Retrying with digital key: ${key.buildHexData()}")
        return key
      }
      val digitalKey = runCatching {
        owner.keyRetriever?.retrieve(params)
      }.getOrNull()
      if (digitalKey == null || !digitalKey.isValid()) {
        owner.logger.error("Provided key is not valid")
        owner.callOnFailure(JustinException(402))
        return null
      }
      KeyTagCodec.instance.applyUnlockingMode(digitalKey, unlockingParams.unlockingMode)
      return digitalKey
    }

    override fun onSuccess(opResultReportData: OpResultReport) {
      // Example with the limit 3: success on the first attempt logs 0; after one failed keyed
      // attempt retryCount is 2, so it logs 1.
      val numberOfRetries = owner.maxNumberConnectionRetriesToDevice - owner.retryCount
      owner.logger.debug("Success startUnlocking with numberOfRetries: $numberOfRetries")
      owner.callOnSuccess(opResultReportData)
    }

    /**
     * A null key means the failure came before a key existed, so there is nothing to retry with.
     * From 3, keyed failures leave 2 and 1, which retry, then 0, which fails, so at most three
     * keyed attempts run.
     */
    override fun onFailure(ex: JustinException, digitalKey: DigitalKey?) {
      owner.logger.debug("Error startUnlocking onFailure numberOfRetries: ${owner.maxNumberConnectionRetriesToDevice - owner.retryCount}")

      if (digitalKey == null) {
        owner.callOnFailure(ex)
        return
      }
      owner.retryCount -= 1
      owner.deviceScanner = null // Empty temporal scanner

      if (owner.retryCount > 0) {
        owner.logger.warn("Retrying connection with previous device...")
          owner.executeConnectDevice(context, device, digitalKey, unlockingParams)
      } else {
        owner.callOnFailure(ex)
      }
    }
  }

  /**
   * Unbinding a connection that is not bound throws IllegalArgumentException on Android;
   * runCatching absorbs it so the rest of the teardown still runs.
   */
  private fun finishExecutionTasks() {
    logger.debug("finishExecutionTasks")
    logger.info("\u04ff Elapsed time: ${ElapsedTimer.instance.elapsedSecondsText()} sec")
    bleService?.disconnect()

    runCatching { context.unbindService(serviceConnection) }

    this.setRunningState(false)
    this.cancelTimer()
    deviceScanner?.stopScan()
  }

  /**
   * Only BleServiceConnection sets and clears these. serviceInitializing stops a second bind while
   * one is pending.
   */
  var bleService: JustinBleService? = null
  var serviceInitializing: Boolean = false

  private fun initializeBleServiceIfAbsent() {
    synchronized(this) {
      if (bleService == null && !serviceInitializing) {
        serviceInitializing = true

        val bindIntent = Intent(context, JustinBleService::class.java)
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
      }
    }
  }

  private inner class BleServiceConnection : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
      bleService = (service as JustinBleService.LocalBinder).service
      // A false result is only logged; the service is kept and later steps run against it.
      if (bleService?.initialize() == false) {
        logger.error("Unable to initialize Bluetooth")
      }
      serviceInitializing = false
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
      bleService = null
      serviceInitializing = false
    }
  }

  /**
   * One connection object serves every bind and unbind, so unbindService matches the binds this
   * instance made.
   */
  private val serviceConnection = BleServiceConnection()

  /**
   * Reads the flag stored under BackendType.BLE, not a field of this object.
   */
  private fun getRunningState(): Boolean {
    return BackendRunningStateStore.getState(BackendType.BLE)
  }

  private fun setRunningState(status: Boolean) {
    BackendRunningStateStore.setState(BackendType.BLE, status)
  }

  private val logger = LoggerFactory.getLogger(BleUnlockingProcess::class.java)

  private val blePermissionUtils = BlePermissionChecker(context)
  private var retryCount = 0
  private var deviceScanner: BluetoothScanner? = null
  private var keyRetriever: IJustinBleDigitalKeyRetriever? = null
  private var masterDeviceManager: DeviceController? = null
  private var startProcessCallbacks: IJustinBleResultBaseCallbacks? = null

  private var handlerMainProcess: Handler? = null

  /**
   * Seeds retryCount on each run.
   */
  @JvmField
  protected val maxNumberConnectionRetriesToDevice = 3
  /**
   * Passed unchanged to DeviceController.start; it is separate from retryCount.
   */
  private val processRetryCount = 3
  private val globalProcessTimeout = 10000

  init {
    // Missing Bluetooth permissions make construction fail outright rather than failing each
    // unlock, before the service is bound.
    blePermissionUtils.checkBluetoothPermissions()?.let { throw it }
    // Properties and init blocks initialize in declaration order. This block must stay below
    // serviceConnection and blePermissionUtils, or they would still be null here.
    initializeBleServiceIfAbsent()
  }
}
