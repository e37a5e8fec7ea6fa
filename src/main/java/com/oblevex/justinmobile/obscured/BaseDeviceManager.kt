package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Common functionality for the device managers.
 *
 * [start] connects to the device over BLE and registers this manager as a BLE event listener;
 * events are then passed on to [handleAction].
 */
internal abstract class BaseDeviceManager(
    context: Context,
    justinBleService: JustinBleService,
    device: JustinBluetoothDevice
) : DeviceController, PairCallback {

    /**
     * Get the state listener.
     *
     */
    var stateListener: StateMachine? = null

    /**
     * Given at construction; setDevice replaces the device for later start calls.
     */
    val context: Context
    var bleService: JustinBleService
    private var device: JustinBluetoothDevice
    private var callback: ConnectionEventListener? = null

    private val logger: ILogger = LoggerFactory.getLogger(BaseDeviceManager::class.java)
    val stateMachine = ResultCarrier()

    /**
     * Cleared when execution finishes or is cancelled.
     */
    protected var digitalKey: DigitalKey? = null

    //flags
    val operationFlags = FlagHolder()
    /**
     * Reset to null on each start, and reset in place on cancel.
     */
    var operation: BaseKeyProcess? = null

    init {
        this.context = context
        this.bleService = justinBleService
        this.device = device
    }

    /**
     * Forwards flow events to the registered callback while an operation is active;
     * only the first result or error is reported.
     *
     */
    class FlowCallback(private val mgr: BaseDeviceManager) : ConnectionEventListener {

        /**
         * Returns null once the operation has ended or been cancelled.
         */
        override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            return if (!mgr.operationFlags.running) null else mgr.callback?.retrieveKey(
                digitalKeyRetrieveParams
            )
        }

        override fun reportError(ex: JustinException, key: DigitalKey?) {
            if (!mgr.operationFlags.running) {
                return
            }
            // Clearing the flag before forwarding means at most one result or error reaches the
            // callback per start.
            mgr.operationFlags.running = false
            mgr.callback?.reportError(ex, key)
        }

        override fun reportResult(opResultReportData: OpResultReport) {
            if (!mgr.operationFlags.running) {
                return
            }
            mgr.operationFlags.running = false
            mgr.callback?.reportResult(opResultReportData)
        }
    }

    /**
     * See [DeviceController.start].
     *
     * @param digitalKey The [DigitalKey].
     * @param flags to be open
     * @param callback The [ConnectionEventListener].
     */
    override fun start(digitalKey: DigitalKey?, flags: Int, callback: ConnectionEventListener) {
        // Marks the operation active; the FlowCallback gate depends on this being set before any
        // event arrives.
        operationFlags.running = true
        operationFlags.firstFlag = false
        this.digitalKey = digitalKey
        this.callback = callback
        operation = null
        logger.debug("Starting flow version ")
        // executeFlow runs before prepareFlow; subclasses rely on this order.
        executeFlow()
        prepareFlow()
        stateMachine.reset()
        stateMachine.setState(DeviceFlow.FlowStatus.IDLE)
        if (stateListener != null) {
            stateListener!!.onStateChanged(true, stateMachine)
        }
        // Connect
        var ok = false
        if (device.address.isNotEmpty()) {
            ok = bleService.connect(device.address)
        }
        // If there is no address or connecting fails, the state machine gets a disconnect action,
        // and only if that also fails does execution end with error 400, with no listener left.
        if (!ok) {
            ok = stateMachine.performAction(DeviceFlow.FlowAction.disconnect)
            if (!ok) {
                finishExecution(JustinException(400))
                return
            }
        }
        // Removing the listener before adding it again avoids registering twice when start is
        // called repeatedly.
        unregisterEvents()
        BleServiceEventManager.addListener(this)
    }

    /**
     * Forwards a BLE service event to [handleAction].
     *
     * @param action The action.
     * @param param The parameter.
     */
    override fun onPair(action: String, param: String?) {
        handleAction(action, param)
    }

    /**
     * See [DeviceController.setDevice].
     *
     */
    override fun setDevice(justinBluetoothDevice: JustinBluetoothDevice) {
        device = justinBluetoothDevice
    }

    /**
     * See [DeviceController.cancel].
     *
     */
    override fun cancel() {
        logger.debug("Canceling MasterDeviceManager processes...")
        // Clearing the flag makes FlowCallback drop any events that arrive after cancellation.
        operationFlags.running = false
        operationFlags.firstFlag = false
        unregisterEvents()
        callback = null
        digitalKey = null
        disconnectGatt()
        // Reset StateMachine
        stateMachine.setState(DeviceFlow.FlowStatus.IDLE)
        // Reset the running operation
        operation?.reset()
        logger.debug("MasterDeviceManager processes cancelled")
    }

    protected abstract fun prepareFlow()

    protected abstract fun handleAction(action: String, payload: String?)

    protected abstract fun executeFlow()

    /**
     * Reports through callbackAdapter, so nothing is reported if a result or error was already
     * delivered.
     */
    fun finishExecution(justinException: JustinException, shouldDisconnectGattIfConnected: Boolean = true, key: DigitalKey? = null) {
        logger.debug("Finishing execution with $justinException and force $shouldDisconnectGattIfConnected")
        digitalKey = null
        unregisterEvents()
        //Reset StateMachine when finish execution
        stateMachine.setState(DeviceFlow.FlowStatus.IDLE)
        if (shouldDisconnectGattIfConnected) {
            disconnectGatt()
        }
        callbackAdapter.reportError(justinException, key)
    }

    private fun disconnectGatt() {
        logger.debug("tryDisconnectGattIfConnected")
        // Errors during disconnect and close are swallowed so that teardown always continues.
        try {
            bleService.disconnect()
            bleService.close()
        } catch (ex: Exception) {
            // Ignored
        }
    }

    fun unregisterEvents() {
        BleServiceEventManager.removeListener(this)
    }

    /**
     * Callers should report through this adapter rather than the raw callback, to keep the
     * once-only rule.
     */
    val callbackAdapter: ConnectionEventListener = FlowCallback(this)
}
