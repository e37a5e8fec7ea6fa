/*
 * Runs the first stage of a connection to a BLE device that has no advertisement. A state machine
 * waits for GATT services, reads a six-character protocol-info value and checks the version it
 * reports. It then fetches the digital key and creates a version-specific operation that is given
 * that key. handleAction turns action strings into state-machine events, executeFlow builds the
 * transition tree and prepareFlow attaches the handlers, so executeFlow must run before
 * prepareFlow. Failures trigger disconnect, most of them after setting an error code, and the
 * disconnect handler ends the run through finishExecution.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Handles connections to legacy BLE devices (those without advertisement).
 */
internal class LegacyConnectionHandler(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: JustinBluetoothDevice
) : BaseDeviceManager(context, justinBleService, justinBluetoothDevice) {

    private val logger: ILogger = LoggerFactory.getLogger(LegacyConnectionHandler::class.java)

    override fun handleAction(
        action: String,
        data: String?
    ) {
        logger.debug("Action: $action State: ${stateMachine.state}")
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                // Only the flag changes here; the machine moves on once the services-discovered
                // action arrives.
                operationFlags.setConnected(true)
            }

            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                operationFlags.setConnected(false)
                // A disconnect while IDLE only clears the flag, while in any other state the run
                // ends with error 406.
                if (stateMachine.state != ConnectionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    stateMachine.exception = JustinException(406)
                    stateMachine.trigger(ConnectionEvent.disconnect)
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> if (operationFlags.isRunning() && operationFlags.isConnected()) {
                // Services are acted on only while an operation is running and the link is up; a
                // discovery at any other time is just logged.
                logger.debug("Triggering connectedWithServices when: ${stateMachine.state.getDescription()}")
                stateMachine.trigger(ConnectionEvent.connectedWithServices)
            } else {
                logger.warn(
                    String.format(
                        "Triggered connectedWithServices when running: %s and connected: %s",
                        operationFlags.isRunning(), operationFlags.isConnected()
                    )
                )
            }

            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                logger.debug("Received data: $data ${LegacyConnectionHandler::class.java.name}")
                // Data is parsed only while waiting for protocol info; in every other state it is
                // logged and ignored.
                if (stateMachine.state == ConnectionState.READ_PROTOCOL_INFO) {
                    // Check it has 6 chars
                    if (data == null || data.length != 6) {
                        stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                    } else {
                        val response = runCatching {
                            // The reply is parsed with the fixed VERSION_BLE_1 layout, since the
                            // device's protocol version is only learned from this value.
                            BleParameters(data, ProtocolVersion.VERSION_BLE_1)
                        }
                        // A parse failure triggers unexpectedResponse, which ends the flow with 413,
                        // and getOrNull below then yields null, so no other event follows.
                        if (response.isFailure) {
                            stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                        }
                        // The parsed parameters are kept on the state machine before the type code
                        // is checked; HandleProtocolVersionAction later reads the version and the
                        // key lookup IDs from them.
                        response.getOrNull()?.let { bleParams ->
                            stateMachine.response = bleParams

                            // Any type code other than "01" is an unexpected response.
                            if (bleParams.typeCode.compareTo("01") == 0) {
                                stateMachine.trigger(ConnectionEvent.receivedProtocolInfo)
                            } else {
                                stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                            }
                        }
                    }
                } else {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                }
            }

            else -> {
                // No action
            }
        }
    }

    override fun executeFlow() {
        // The machine is built only once, and later calls keep the existing listener and its
        // handlers.
        if (stateListener != null) return
        // From IDLE the only way forward is connectedWithServices, after which readProtocolInfo
        // and receivedProtocolInfo lead on to HANDLE_PROTOCOL_VERSION. disconnect returns to IDLE
        // from each non-IDLE state, and unexpectedResponse returns to IDLE only from
        // READ_PROTOCOL_INFO.
        this.stateListener = StateMachineBuilder
            .begin(ConnectionState.IDLE)
            .withTransitions(
                StateMachineBuilder.on(ConnectionEvent.connectedWithServices)
                    .to(ConnectionState.CONNECTED_WITH_SERVICES)
                    .then(
                        StateMachineBuilder.on(ConnectionEvent.readProtocolInfo)
                            .to(ConnectionState.READ_PROTOCOL_INFO)
                            .then(
                                StateMachineBuilder.on(ConnectionEvent.receivedProtocolInfo)
                                    .to(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                    .then(
                                        StateMachineBuilder.on(ConnectionEvent.disconnect).to(ConnectionState.IDLE)
                                    ),
                                StateMachineBuilder.on(ConnectionEvent.unexpectedResponse).to(ConnectionState.IDLE),
                                StateMachineBuilder.on(ConnectionEvent.disconnect).to(ConnectionState.IDLE)
                            ),
                        StateMachineBuilder.on(ConnectionEvent.disconnect).to(ConnectionState.IDLE)
                    )
            ).build(DefaultListener())
    }

    override fun prepareFlow() {
        // This needs the listener built by executeFlow, or the !! throws. unexpectedResponse sets
        // error 413 before the shared disconnect handler runs, so 413 is the code that
        // finishExecution reports.
        this.stateListener!!.onState(
            ConnectionState.IDLE
        ) { context -> onIdle(context) }.onEvent(
            ConnectionEvent.disconnect
        ) { stateMachine -> onDisconnect(this, stateMachine) }.onEvent(
            ConnectionEvent.unexpectedResponse
        ) { stateMachine -> stateMachine.exception = JustinException(413); onDisconnect(this, stateMachine) }.onStateEntry(
            ConnectionState.CONNECTING
        ) { context -> onConnecting(context) }.onState(
            ConnectionState.CONNECTED_WITH_SERVICES
        ) { stateMachine -> onConnectedWithServices(this, stateMachine) }.onState(
            ConnectionState.READ_PROTOCOL_INFO,
            ReadProtocolInfoAction(this)
        ).onState(
            ConnectionState.HANDLE_PROTOCOL_VERSION,
            HandleProtocolVersionAction(this)
        )
    }

    /**
     * Registered for READ_PROTOCOL_INFO, this action only requests the read; the value is then
     * handled by the ACTION_DATA_AVAILABLE branch of handleAction.
     */
    class ReadProtocolInfoAction(private val connection: LegacyConnectionHandler) : FlowAction<StateMachine> {
        override fun execute(context: StateMachine) {
            connection.logger.debug("READ_PROTOCOL_INFO")
            val gattServiceList = connection.bleService.supportedGattServices
            // Exactly one GATT service must be present; a null list, an empty one or several
            // services give error 409.
            if (gattServiceList == null || gattServiceList.size != 1) {
                connection.logger.debug("NO_SERVICES_FOUND_ERROR")
                context.exception = JustinException(409)
                context.trigger(ConnectionEvent.disconnect)
                return
            }

            val gattCharacteristic: BluetoothGattCharacteristic? =
                gattServiceList[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
            // A missing characteristic or a failed read request disconnects without setting an
            // exception, so onDisconnect reports 400.
            if (!connection.bleService.readCharacteristic(gattCharacteristic)) {
                context.trigger(ConnectionEvent.disconnect)
                return
            }
            connection.logger.debug("VERSION INFO SUCCESSFULLY READ")
        }
    }

    /**
     * Registered for HANDLE_PROTOCOL_VERSION. Each failed check below triggers disconnect and
     * returns, so the operation receives a key only when the version, the key and the operation
     * are all valid.
     */
    class HandleProtocolVersionAction(private val connection: LegacyConnectionHandler) : FlowAction<StateMachine> {
        override fun execute(context: StateMachine) {
            connection.logger.debug("HANDLE_PROTOCOL_VERSION")
            connection.logger.debug("Device version: " + connection.stateMachine.response?.parameterHex)
            // This is called before any check, so it runs on every path through this action, the
            // failing ones included.
            connection.unregisterEvents()

            // Creamos el proceso. Métodos están adaptados a la versión del protocolo
            val versionString = connection.stateMachine.response?.parameterHex
            // A null or empty version, or one the factory does not support, gives error 412.
            if (versionString.isNullOrEmpty() || !SaltoProtocolFactory.instance.isSupportedVersion(connection.stateMachine.response!!.parameterHex)) {
                connection.logger.debug("Error managing received version")
                context.exception = JustinException(412)
                connection.logger.warn(context.exception!!.message!!)
                context.trigger(ConnectionEvent.disconnect)
                return
            }
            // The key lookup uses the installation and unit IDs from the response's extra
            // parameters, and either ID may be null; a null response skips the lookup and leaves
            // digitalKey null.
            connection.digitalKey =
                connection.stateMachine.response?.let {
                    connection.callbackAdapter.retrieveKey(
                        DigitalKeyRetrieveParams(
                            installationId = it.extraParams?.installationId,
                            unitId = it.extraParams?.unitId
                        )
                    )
                }
            if (connection.digitalKey == null) {
                connection.logger.debug("Got null digital key")
                context.exception = JustinException(402)
                context.trigger(ConnectionEvent.disconnect)
                return
            }
            connection.operation =
                SaltoProtocolFactory.instance.createProcess(
                    connection.stateMachine.response?.parameterHex!!,
                    connection.context,
                    connection.bleService,
                    connection.callbackAdapter,
                    connection.operationFlags
                )
            // A null operation disconnects with no exception set, so onDisconnect reports 400.
            if (connection.operation == null) {
                context.trigger(ConnectionEvent.disconnect)
                return
            }
            connection.operation!!.updateDigitalKey(connection.digitalKey!!)
        }
    }

    companion object {

        private fun onIdle(context: StateMachine) {
            // NOOP
        }

        /**
         * This ends each run that reaches disconnect or unexpectedResponse, and the key goes to
         * finishExecution only when ble2 is true.
         */
        private fun onDisconnect(
            connection: LegacyConnectionHandler,
            context: FlowEvent
        ) {
            // ble2 is true for error 409, and for 406 only when an operation exists and is active.
            // For example, a GATT disconnect during READ_PROTOCOL_INFO gives 406 with no operation
            // yet, so no key is passed; 402, 412 and 413 never pass it.
            val ble2: Boolean = if (connection.stateMachine.exception != null) {
                val errorCode = connection.stateMachine.exception!!.errorCode
                val errorBLE = 406
                when {
                    errorCode == errorBLE -> connection.operation != null && connection.operation!!.isActive
                    errorCode == 409 -> true
                    else -> false
                }
            } else {
                false
            }
            // With no exception set, as after a failed characteristic read or a null operation,
            // the run ends with 400 and no key argument.
            if (connection.stateMachine.exception != null) {
                connection.finishExecution(
                    connection.stateMachine.exception!!,
                    true,
                    if (ble2) connection.digitalKey else null
                )
            } else {
                connection.finishExecution(
                    JustinException(400), true
                )
            }
        }

        private fun onConnecting(context: StateMachine?) {
            // NOOP
        }

        private fun onConnectedWithServices(
            connection: LegacyConnectionHandler,
            context: StateMachine
        ) {
            connection.logger.debug("CONNECTED AND GOT SERVICES")
            // This moves the flow from CONNECTED_WITH_SERVICES to READ_PROTOCOL_INFO, where
            // ReadProtocolInfoAction requests the read.
            context.dispatch(ConnectionEvent.readProtocolInfo)
        }
    }
}
