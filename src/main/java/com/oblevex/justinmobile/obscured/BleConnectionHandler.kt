/*
 * Runs a Bluetooth LE handshake as a state machine. GATT broadcast actions come in through
 * handleAction, which updates the shared operationFlags, stores the parsed response and fires
 * events on stateMachine; the per-state handlers added in prepareFlow do the characteristic writes
 * and reads. executeFlow must run before prepareFlow, because prepareFlow attaches its handlers to
 * the listener that executeFlow builds. The main path is: services discovered, a one-byte TLV
 * write, a protocol-info read, a version check, key retrieval and creation of the operation for
 * that version. Failures end through disconnect or unexpectedResponse, which finish execution with
 * a JustinException code.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

@Suppress("ktlint:standard:function-naming")
internal class BleConnectionHandler(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: JustinBluetoothDevice,
) : BaseDeviceManager(
        context,
        justinBleService,
        justinBluetoothDevice,
    ) {
    private val logger = LoggerFactory.getLogger(BleConnectionHandler::class.java)

    override fun handleAction(
        action: String,
        data: String?,
    ) {
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                // The flag is cleared in every state, so a later services-discovered action is
                // ignored until a new ACTION_GATT_CONNECTED arrives.
                operationFlags.connected = false
                // In IDLE there is no flow to end, so no exception is stored and no event fires.
                if (stateMachine.state != ConnectionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    stateMachine.exception = JustinException(406)
                    stateMachine.trigger(ConnectionEvent.disconnect)
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                if (operationFlags.running && operationFlags.connected) {
                    logger.info("\u04ff Connected with services, elapsed: ${ElapsedTimer.instance.elapsedSecondsText()} sec")
                    logger.debug("Triggering connectedWithServices when: ${stateMachine.state.getDescription()}")
                    stateMachine.trigger(ConnectionEvent.connectedWithServices)
                } else {
                    logger.warn("Triggered connectedWithServices when running: ${operationFlags.running} and connected: ${operationFlags.connected}")
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                operationFlags.connected = true
            }

            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // A finished write only advances the flow from WRITE_APP_PROTOCOL, the state that
                // issued the write; in other states it is ignored.
                if (stateMachine.state == ConnectionState.WRITE_APP_PROTOCOL) {
                    stateMachine.trigger(ConnectionEvent.readProtocolInfo)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                logger.debug("Received data: ${data ?: "nulls"}")

                // Data arriving in any other state is only logged.
                if (stateMachine.state == ConnectionState.READ_PROTOCOL_INFO) {
                    // Six characters is the minimum accepted; a null or shorter payload fails as
                    // an unexpected response.
                    if (data != null && data.length >= 6) {
                        // Always use BLE protocol version
                        val parseResult: Result<BleParameters?> = runCatching { BleParameters(data, ProtocolVersion.VERSION_BLE_2) }
                        // A parse failure fires unexpectedResponse, which ends the flow with 413, then
                        // falls through with a null result, so no response is stored.
                        if (parseResult.exceptionOrNull() != null) stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                        val parameters: BleParameters? = parseResult.getOrNull()

                        if (parameters != null) {
                            // The parsed response is kept on stateMachine for
                            // HANDLE_PROTOCOL_VERSION, which reads parameterHex and extraParams
                            // from it.
                            stateMachine.response = parameters

                            // Only trigger receivedProtocolInfo when typeCode is 01; any other is unexpected
                            if (parameters.typeCode.compareTo("01") == 0) {
                                stateMachine.trigger(ConnectionEvent.receivedProtocolInfo)
                            } else {
                                stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                            }
                        }
                        return
                    } else {
                        stateMachine.trigger(ConnectionEvent.unexpectedResponse)
                        return
                    }
                }
            }
        }
    }

    /**
     * Builds the transition tree once; later calls return at the guard, so the handlers added by
     * prepareFlow are never lost to a rebuild.
     */
    override fun executeFlow() {
        if (stateListener != null) return

        // Each state accepts only the events nested under it. For example, unexpectedResponse
        // leads to IDLE only from READ_PROTOCOL_INFO. Disconnect leads to IDLE only from
        // WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO or HANDLE_PROTOCOL_VERSION.
        val builder: StateMachineBuilder<ConnectionState, ConnectionEvent> = StateMachineBuilder.from(ConnectionState.IDLE)
        stateListener =
            builder.withTransitions(
                StateMachineBuilder.on(ConnectionEvent.connectedWithServices)
                    .to(ConnectionState.CONNECTED_WITH_SERVICES)
                    .withChildren(
                        StateMachineBuilder.on(ConnectionEvent.writeAppProtocol)
                            .to(ConnectionState.WRITE_APP_PROTOCOL)
                            .withChildren(
                                StateMachineBuilder.on(ConnectionEvent.readProtocolInfo)
                                    .to(ConnectionState.READ_PROTOCOL_INFO)
                                    .withChildren(
                                        StateMachineBuilder.on(ConnectionEvent.receivedProtocolInfo)
                                            .to(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                            .withChildren(
                                                StateMachineBuilder.on(ConnectionEvent.disconnect)
                                                    .to(ConnectionState.IDLE),
                                            ),
                                        StateMachineBuilder.on(ConnectionEvent.unexpectedResponse)
                                            .to(ConnectionState.IDLE),
                                        StateMachineBuilder.on(ConnectionEvent.disconnect)
                                            .to(ConnectionState.IDLE),
                                    ),
                                StateMachineBuilder.on(ConnectionEvent.disconnect)
                                    .to(ConnectionState.IDLE),
                            ),
                    ),
            ).build(DefaultListener())
    }

    override fun prepareFlow() {
        // Throws if executeFlow has not built the listener first.
        stateListener!!
            .on(ConnectionState.IDLE) { }
            .on(ConnectionEvent.disconnect) {
                // Report the error that caused disconnection
                if (stateMachine.exception != null) {
                    finishExecution(
                        stateMachine.exception!!,
                        true,
                        if (stateMachine.exception!!.errorCode == 409 ||
                            (
                                stateMachine.exception!!.errorCode
                                    == 406 &&
                                    operation?.isActive == true
                            )
                        ) {
                            digitalKey
                        } else {
                            null
                        },
                    )
                } else {
                    finishExecution(JustinException(400), true)
                }
            }
            .on(ConnectionEvent.unexpectedResponse) { finishExecution(JustinException(413), true) }
            .onExit(ConnectionState.CONNECTING) { }
            .on(ConnectionState.CONNECTED_WITH_SERVICES) { stateMachine ->
                logger.debug("onServicesDiscovered")
                // Moves straight on to WRITE_APP_PROTOCOL without waiting for an outside action.
                stateMachine.postEvent(ConnectionEvent.writeAppProtocol)
            }
            .on(ConnectionState.WRITE_APP_PROTOCOL) { stateMachine ->
                val services = bleService.supportedGattServices
                // Exactly one GATT service is required. Zero or several services lead to
                // disconnect with no exception set here.
                if (services != null && services.size == 1) {
                    val saltoBleCharacteristic = services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
                    // The payload is a single TLV with tag 0 and value 0x01.
                    saltoBleCharacteristic?.value = encodeTlvs(listOf((Tlv(0, byteArrayOf(0x01)))))
                    // The write completes asynchronously; handleAction picks up
                    // ACTION_DATA_WRITE_FINISHED and fires readProtocolInfo.
                    val successfulWrite = bleService.writeCharacteristic(saltoBleCharacteristic)
                    if (!successfulWrite) {
                        logger.debug("Write failed, calling disconnect")
                        stateMachine.trigger(ConnectionEvent.disconnect)
                    }
                } else {
                    stateMachine.trigger(ConnectionEvent.disconnect)
                    return@on
                }
                logger.debug("SBAPS successfully activated: JustIN Mobile")
            }
            .on(ConnectionState.READ_PROTOCOL_INFO) { stateMachine ->
                val services = bleService.supportedGattServices
                if (services != null && services.size == 1) {
                    val saltoBleCharacteristic = services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                    // The value read comes back as ACTION_DATA_AVAILABLE, which handleAction
                    // parses while in READ_PROTOCOL_INFO.
                    val successfulRead = bleService.readCharacteristic(saltoBleCharacteristic)
                    if (successfulRead) {
                        logger.debug("Version info successfully read")
                    } else {
                        logger.debug("Read failed, calling disconnect")
                        stateMachine.trigger(ConnectionEvent.disconnect)
                        return@on
                    }
                } else {
                    // Unlike the write step, an unexpected service count here is reported as 409.
                    stateMachine.exception = JustinException(409)
                    stateMachine.trigger(ConnectionEvent.disconnect)
                    return@on
                }
            }
            .on(ConnectionState.HANDLE_PROTOCOL_VERSION) { stateMachine ->
                val services = bleService.supportedGattServices
                if (services != null && services.size == 1) {
                    val deviceBleV = this.stateMachine.response?.parameterHex
                    logger.debug("Handle protocol version. Device version: $deviceBleV")

                    // Called before the version check, so it runs on both the error and the
                    // success paths that follow.
                    unregisterEvents()

                    val deviceProtocolVersion = this.stateMachine.response?.parameterHex
                    // A missing, empty or unsupported version ends the flow with 412 before any
                    // key is fetched.
                    if (deviceProtocolVersion.isNullOrEmpty() ||
                        (
                            SaltoProtocolFactory.instance.isSupportedVersion(
                                this.stateMachine.response!!.parameterHex,
                            )
                            ).not()
                    ) {
                        logger.debug("Error managing received version")
                        val versionException =
                            JustinException(412)
                        stateMachine.exception = versionException
                        logger.warn(versionException.message ?: "null")
                        stateMachine.trigger(ConnectionEvent.disconnect)
                        return@on
                    }
                    logger.debug("Finished Bluetooth Low Energy initialization")

                    // Generate DigitalKey based on received parameters
                    this.digitalKey =
                        this.stateMachine.response?.let { prm ->
                            callbackAdapter.retrieveKey(
                                DigitalKeyRetrieveParams(
                                    prm.extraParams?.installationId,
                                    prm.extraParams?.unitId,
                                ),
                            )
                        }

                    if (digitalKey == null) {
                        logger.debug("Got null digital key")
                        stateMachine.exception = JustinException(402)
                        stateMachine.trigger(ConnectionEvent.disconnect)
                        return@on
                    }

                    // Create dedicated process instance depending on the device protocol version
                    this.operation =
                        SaltoProtocolFactory.instance.createProcess(
                            this.stateMachine.response!!.parameterHex,
                            this.context,
                            this.bleService,
                            this.callbackAdapter,
                            this.operationFlags,
                        )

                    if (operation == null) {
                        stateMachine.trigger(ConnectionEvent.disconnect)
                        return@on
                    } else {
                        operation!!.updateDigitalKey(digitalKey!!) // This can't be null here
                    }
                } else {
                    // The service count is checked again in this state, and a mismatch here also
                    // reports 409.
                    stateMachine.exception = JustinException(409)
                    stateMachine.trigger(ConnectionEvent.disconnect)
                    return@on
                }
            }
    }
}
