/*
 * Serves the JustIN Mobile Protocol over a two-state machine. processCommand takes the command
 * from the first byte of each APDU, picks a branch by the current state, and checks the command's
 * size and command byte. It answers with one status byte, followed by tag data only after a
 * successful read. In READY only OPEN is served, and an OPEN that loads a key moves the layer to
 * CONNECTED. Any CLOSE handled in CONNECTED moves it back to READY. All handlers share selectedKey
 * and sessionActive, which set which tags may be read or written and whether audit data is
 * rewritten.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * The JustIN Mobile Protocol layer processes OPEN, CLOSE, READ TAG and WRITE TAG commands
 * against the digital key it is managing.
 */
class JustinProtocolLayer(private val mStateCoordinator: ProtocolMarker, private val outputInstance: DigitalKeySource) {

    private val logger: ILogger =
            LoggerFactory.getLogger(JustinProtocolLayer::class.java)

    /**
     * The digital key this layer is managing
     */
    private var selectedKey: DigitalKey? = null

    /**
     * True if we are currently in a R/W session, false otherwise
     */
    private var sessionActive = false

    /**
     * Starts in READY. OnOpen moves it to CONNECTED and OnClose moves it back, as built by
     * initStateMachine.
     */
    private val stateMachine: StateMachine
    /**
     * processCommand reads the current state from this listener rather than from stateMachine, so
     * the listener must be registered before any command arrives.
     */
    private val stateListener: StateListener

    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")

        stateMachine = initStateMachine()
        stateListener = StateListener()
        stateMachine.setListener(stateListener)

        // Without an HceStackCoordinator the key is fetched here instead of by an OPEN command. If
        // getDigitalKey throws, selectedKey stays null and sessionActive stays false, so
        // getKeyBytes and any tag handler reached later throw IsoException.
        if(mStateCoordinator !is HceStackCoordinator) {
            stateMachine.addListener(ProtocolEvent.OnOpen, stateListener)
            try {
                selectedKey = outputInstance.getDigitalKey()
                sessionActive = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: " + e.localizedMessage)
                selectedKey = null
            }
        }

        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    /**
     * Process a Command destined to this layer, and respond accordingly.
     *
     * Depending on the command and current state, this layer can interact with the output of the stack, both in
     * receiving and/or emiting data.
     *
     * @param input The received JustIn Mobile Protocol APDU command to be processed by this layer
     * @param bAdmin True if the command was received within a session
     * @return The JustIn Mobile Protocol APDU response to be sent to the other endpoint
     */
    fun processCommand(input: ByteArray, bAdmin: Boolean): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: " + ByteArrays.bytesToHex(input))
        // identifyCommand throws IsoException for an empty packet or for a first byte outside 0 to
        // 3. It runs outside the try, so that exception goes straight to the caller.
        val cmd = identifyCommand(input)
        try {
            // Only InvalidEventException is caught around the dispatch. IsoException thrown by the
            // handlers, for example when no key is selected, goes to the caller without a
            // response.
            val state = stateListener.getCurrentState() as ProtocolState
            return when (state) {
                JustinProtocolLayer.ProtocolState.READY -> {
                     if (cmd == Command.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: " + ByteArrays.bytesToHex(input))

                        // Only the length (at least OPEN_CMD_SIZE) and the leading 0 are checked
                        // here. The whole packet, command byte included, is then handed to
                        // acquireKey.
                        val status = validateOpen(input)
                        val response: ByteArray;

                        if(status == ResponseStatus.SUCCESS) {
                            // loadKey answers NOT_FOUND when acquireKey throws, so a well-formed
                            // OPEN can still return 0x02 and leave the layer READY.
                            response = encodeStatus(loadKey(input))
                        } else {
                            // abort but notify the error in the same command
                            response = buildResponse(Pair(status, byteArrayOf()))
                        }

                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: " + ByteArrays.bytesToHex(response))
                        // Only an OPEN that selected a key connects; a refused one leaves the layer READY.
                        if (response[0] == ResponseStatus.SUCCESS.code) stateMachine.notifyListener(ProtocolEvent.OnOpen, stateListener)
                        return response
                    } else {
                        // Any command other than OPEN in READY gets 0x01 and leaves the state
                        // unchanged.
                        val response = encodeStatus(ResponseStatus.GENERIC_ERROR)
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        return response
                    }
                }



                JustinProtocolLayer.ProtocolState.CONNECTED -> when (cmd) {

                    // A second OPEN while CONNECTED is refused with 0x01. It does not reload the
                    // key and does not change the state.
                    Command.Open -> return encodeStatus(ResponseStatus.GENERIC_ERROR)

                    Command.Close -> {

                        logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: " + ByteArrays.bytesToHex(input))

                        // CLOSE must be exactly 2 bytes: 0x01, then the operation result byte.
                        val status = validateClose(input)
                        val response : ByteArray;

                        if(status == ResponseStatus.SUCCESS) {
                            // closeSession writes the operation result into the audit tag before
                            // the state change below.
                            val result = closeSession(input)
                            response = statusResponse(result)
                        } else {
                            //abort
                            response = statusResponse(status)
                        }

                        logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: " + ByteArrays.bytesToHex(response))
                        // Fired whether validation passed or not, so any CLOSE that yields a
                        // response returns the layer to READY.
                        stateMachine.notifyListener(ProtocolEvent.OnClose, stateListener)
                        return response
                    }

                    Command.ReadTag -> {
                        logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: " + ByteArrays.bytesToHex(input))

                        // READ TAG must be exactly 2 bytes: 0x02, then a one-byte tag identifier.
                        val status = validateReadTag(input)
                        val response: ByteArray;
                        if(status == ResponseStatus.SUCCESS) {
                            // bAdmin becomes readWithoutSecurity. When it is false, the tag must
                            // also carry READ_WITHOUT_SECURITY.
                            val tagData = readTag(input, bAdmin)
                            // buildResponse puts the status byte first and adds the tag bytes only
                            // on SUCCESS. For example, SUCCESS with data AA BB gives 00 AA BB,
                            // while NOT_FOUND gives just 02.
                            response = buildResponse(tagData)
                        } else {
                            // abort
                            response = buildResponse(Pair(status, byteArrayOf(0)))
                        }

                        logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: " + ByteArrays.bytesToHex(response))
                        return response
                    }



                    Command.WriteTag -> {
                        logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: " + ByteArrays.bytesToHex(input))

                        // WRITE TAG needs at least the 0x03 command byte and a tag byte.
                        // Everything after those two bytes is the data to write, which may be
                        // empty.
                        val status = validateWriteTag(input)
                        val response: ByteArray
                        if(status == ResponseStatus.SUCCESS) {
                            // bAdmin plays the same role as for reads, here checked against
                            // WRITE_WITHOUT_SECURITY.
                            response = encodeResult(writeTag(input, bAdmin))
                        } else {
                            // abort
                            response = encodeResult(status)
                        }

                        logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + ByteArrays.bytesToHex(response))
                        return response
                    }
                }
            }
        } catch (e: InvalidEventException) {
            // Raised by the state machine for an event it does not accept in the current state.
            // The caller receives it as an IsoException.
            logger.error("Invalid event, logic violation: " + e.localizedMessage)
            throw IsoException(e.localizedMessage.toString())
        }

    }

    /**
     * validates an OPEN command structure
     */
    private fun validateOpen(command : ByteArray): ResponseStatus {
        // Validate OPEN
        if(command.size < OPEN_CMD_SIZE) {
            logger.debug("Invalid OPEN size")
            return ResponseStatus.GENERIC_ERROR;
        }

        if(command[0] != 0.toByte()) {
            logger.debug("Invalid OPEN Command value")
            return ResponseStatus.GENERIC_ERROR;
        }
        return ResponseStatus.SUCCESS;
    }

    /**
     * validates a CLOSE command structure
     */
    private fun validateClose(command : ByteArray): ResponseStatus {
        // Exact length is required, unlike OPEN and WRITE TAG, which accept longer packets.
        if(command.size != CLOSE_CMD_SIZE) {
            logger.debug("Invalid CLOSE size")
            return ResponseStatus.GENERIC_ERROR;
        }

        if(command[0] != 1.toByte()) {
            logger.debug("Invalid CLOSE Command value")
            return ResponseStatus.GENERIC_ERROR;
        }
        return ResponseStatus.SUCCESS;
    }

    /**
     * validates a READ TAG command structure
     */
    private fun validateReadTag(command : ByteArray): ResponseStatus {
        if(command.size != READ_TAG_CMD_SIZE) {
            logger.debug("Invalid READ TAG size")
            return ResponseStatus.GENERIC_ERROR;
        }

        if(command[0] != 2.toByte()) {
            logger.debug("Invalid READ TAG Command value")
            return ResponseStatus.GENERIC_ERROR;
        }

        return ResponseStatus.SUCCESS;
    }

    /**
     * validates a WRITE TAG command structure
     */
    private fun validateWriteTag(command : ByteArray): ResponseStatus {
        if (command.size < WRITE_TAG_CMD_MIN_SIZE) {
            logger.debug("Invalid WRITE TAG size")
            return ResponseStatus.GENERIC_ERROR;
        }

        if(command[0] != 3.toByte()) {
            logger.debug("Invalid WRITE TAG Command value")
            return ResponseStatus.GENERIC_ERROR;
        }

        return ResponseStatus.SUCCESS;
    }

    /**
     * Encode an operation result (a ResponseStatus code) into an APDU response structure
     */
    private fun encodeResult(result: ResponseStatus) : ByteArray {
        // Produces the same one-byte encoding as encodeStatus and statusResponse.
        return byteArrayOf(result.code);
    }

    /**
     * Load the key indicated by an OPEN command payload
     */
    private fun loadKey(command: ByteArray) : ResponseStatus {

        // acquireKey returns the key together with the new value of sessionActive. Any exception
        // clears the key and maps to NOT_FOUND, and sessionActive keeps its earlier value.
        return try {
            // Attempt to acquire the key
            val statusTuple = outputInstance.acquireKey(command)
            selectedKey = statusTuple.first
            sessionActive = statusTuple.second
            ResponseStatus.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: " + e.localizedMessage)
            selectedKey = null
            ResponseStatus.NOT_FOUND
        }

    }

    /**
     * Gives the layer its own FlowEvent to register with the state machine and to ask for the
     * current state.
     */
    private inner class StateListener : FlowEvent()


    /**
     * The raw data of the selected key's tag, only available once a key is selected
     */
    fun getKeyBytes(): ByteArray {
        /**
         * Fails fast with a clearer message before the tag lookup in getKeyTagData.
         */
        if (selectedKey == null) {
            throw IsoException("No key selected, cannot provide kN")
        }
        return getKeyTagData()
    }


    /**
     * Return the raw data of the selected key's tag
     */
    private fun getKeyTagData(): ByteArray {
        // Reads the tag identified by CommandTags.instance.tagTwo directly, without the
        // access-right checks that getTagData applies.
        val tagIdentifier = FileIdentifier(CommandTags.instance.tagTwo)
        val tag =
                selectedKey?.getKeyTag(tagIdentifier) ?: throw IsoException("Key wasn't initialized")

        return tag.rawData
    }

    /**
     * Return the status and data of the specified tag
     */
    private fun getTagData(tagNum: FileIdentifier, readWithoutSecurity: Boolean): Pair<ResponseStatus, ByteArray> {
        val key =
                selectedKey ?: throw IsoException("Key wasn't initialized")

        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val tag = key.getKeyTag(tagNum)

        // A tag missing from the key is reported as NOT_FOUND with a single zero byte, which
        // buildResponse then drops.
        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return Pair(ResponseStatus.NOT_FOUND, byteArrayOf(0))
        } else {
            // Secured tags are returned at once, before any access-right check.
            if(tag.isSecured) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Sending " + tag.rawDataHex)
                return Pair(ResponseStatus.SUCCESS, tag.rawData)
            }
            
            // A tag without READABLE is reported as missing (0x02) rather than forbidden.
            if (!tag.accessRights!!.contains(FileRecord.AccessRight.READABLE)) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Tag not readable")
                return Pair(ResponseStatus.NOT_FOUND, byteArrayOf(0))
            }

            // Outside admin mode the tag must also allow reading without security. For example,
            // READABLE alone with readWithoutSecurity false gives GENERIC_ERROR (0x01).
            if (!readWithoutSecurity && !tag.accessRights.contains(FileRecord.AccessRight.READ_WITHOUT_SECURITY)
            ) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): READ_WITHOUT_SECURITY flag missing while not in a session")
                return Pair(ResponseStatus.GENERIC_ERROR, byteArrayOf(0))
            }

            logger.debug("JustIN Mobile Protocol layer (getTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Sending " + tag.rawDataHex)
            return Pair(ResponseStatus.SUCCESS, tag.rawData)
        }
    }

    /**
     * Write the specified tag
     */
    private fun writeTagData(tagNum: FileIdentifier, appData: ByteArray, writeWithoutSecurity: Boolean): ResponseStatus {
        val key =
                selectedKey ?: throw IsoException("Key wasn't retrieved on initialization")

        logger.debug("JustIN Mobile Protocol layer (writeTagData)")
        val tag = key.getKeyTag(tagNum)

        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return ResponseStatus.NOT_FOUND
        } else {

            // Secured tags are refused for writing with 0x01, whatever their access rights.
            if(tag.isSecured) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Forbidden")
                return ResponseStatus.GENERIC_ERROR
            }

            // A tag without WRITABLE is reported as missing (0x02), the same as on the read side.
            if (!tag.accessRights!!.contains(FileRecord.AccessRight.WRITABLE)) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Tag not writable")
                return ResponseStatus.NOT_FOUND
            }

            // Outside admin mode the tag must also allow writing without security, or the write
            // fails with 0x01.
            if (!writeWithoutSecurity && !tag.accessRights.contains(FileRecord.AccessRight.WRITE_WITHOUT_SECURITY)
            ) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): WRITE_WITHOUT_SECURITY flag missing while not in a session")
                return ResponseStatus.GENERIC_ERROR
            }

            // The tagEleven audit tag is accepted even when sessionActive is false. Its data is
            // parsed as an OpResultReport rather than stored raw.
            if ( tag.identifier == FileIdentifier(CommandTags.instance.tagEleven) ) {
                updateAudit(appData)
                return ResponseStatus.SUCCESS
            }

            // Without an active R/W session, the only writes that get past this point are those to
            // tagTen (tagEleven already returned above).
            if (!sessionActive && tagNum != FileIdentifier(CommandTags.instance.tagTen) ) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): R/W operation not enabled")
                return ResponseStatus.NOT_FOUND
            }

            logger.debug("JustIN Mobile Protocol layer (writeTagData - " + ByteArrays.bytesToHex(tag.identifier.bytes) + "): Got " + ByteArrays.bytesToHex(appData))
            
            // tagTen data is converted into the tagEleven audit format, and tagTen itself is not
            // updated. Any other tag gets the bytes stored as they are and saved back through the
            // key.
            when (tag.identifier) {
                FileIdentifier(CommandTags.instance.tagTen) -> updateLegacyAudit(appData)
                FileIdentifier(CommandTags.instance.tagEleven) -> updateAudit(appData)
                else -> {
                    tag.rawData = appData
                    key.updateKeyTag(tag)
                }
            }

            return ResponseStatus.SUCCESS
        }
    }

    /**
     * Parse and identify the intended generic command of the incoming APDU
     */
    private fun identifyCommand(command: ByteArray): Command {
        // An empty APDU has no command byte, so it is rejected before command[0] is read.
        if (command.isEmpty())
            throw IsoException("Invalid JustIN Mobile Protocol Command size")

        val cmdTag = command[0]

        when (cmdTag) {

            0.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: " + ByteArrays.bytesToHex(
                    command
                )
                )
                return Command.Open
            }

            1.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: " + ByteArrays.bytesToHex(
                    command
                )
                )
                return Command.Close
            }

            2.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: " + ByteArrays.bytesToHex(
                    command
                )
                )
                return Command.ReadTag
            }

            3.toByte() -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: " + ByteArrays.bytesToHex(
                    command
                )
                )
                return Command.WriteTag
            }

            else -> {
                // An unknown command byte throws instead of producing an error status, so the
                // caller gets no response bytes.
                throw IsoException("Invalid JustIN Mobile Protocol Command Tag")
            }
        }
    }

    /**
     * Parse the currently requested tag type to be read and return it's data
     */
    private fun readTag(command: ByteArray, readWithoutSecurity: Boolean): Pair<ResponseStatus, ByteArray> {
        if (selectedKey == null) {
            throw IsoException("No key is present or requested tag is not valid")
        }
        // The tag identifier is the single byte after the command, which validateReadTag
        // guarantees is present.
        val tagType = command[1]
        val selectedTag = FileIdentifier(byteArrayOf(tagType))
        // Get the requested tag
        return getTagData(selectedTag, readWithoutSecurity)

    }

    /**
     * Build a response from a result code and, on success, its payload
     */
    private fun buildResponse(resultTuple: Pair<ResponseStatus, ByteArray>): ByteArray {

        val header = byteArrayOf(resultTuple.first.code)

        // Error responses carry only the status byte, and any payload in the pair is dropped.
        if (resultTuple.first != ResponseStatus.SUCCESS)
            return header

        val response = ByteArray(header.size + resultTuple.second.size)
        System.arraycopy(header, 0, response, 0, header.size)
        System.arraycopy(resultTuple.second, 0, response, header.size, resultTuple.second.size)

        return response
    }

    /**
     * Parse the currently requested tag type to be written with the payload
     */
    private fun writeTag(command: ByteArray, writeWithoutSecurity: Boolean): ResponseStatus {
        if (selectedKey == null) {
            throw IsoException("No key is present or requested tag is not valid")
        }
        val tagType = command[1]
        val selectedTag = FileIdentifier(byteArrayOf(tagType))
        // For a 2-byte command the data is empty. For example, 03 05 AA BB writes AA BB to tag 05.
        val data = ByteArray(command.size - 2)
        System.arraycopy(command, 2, data, 0, command.size - 2)

        // Set the requested tag
        return writeTagData(selectedTag, data, writeWithoutSecurity)

    }

    /**
     * Handle a CLOSE command, storing the operation result when one is sent
     */
    private fun closeSession(command: ByteArray): ResponseStatus {
        if (selectedKey == null) {
            throw IsoException("No key is present")
        }

        // store the operation result if present
        if (command.size > 1) {
            // validateClose allows only exactly 2 bytes, so in practice this branch always runs,
            // with the result taken from the second byte.
            updateOpResult(command[1])
        }

        return ResponseStatus.SUCCESS
    }


    /**
     * Store the operation result as the first byte of the audit tag
     */
    private fun updateOpResult(opResult: Byte) {

        val key =
                selectedKey ?: throw IsoException("Key wasn't retrieved on initialization")

        try {
            // Get the requested tag
            val tagIdentifier = FileIdentifier(CommandTags.instance.tagEleven)
            val keyTag = key.getKeyTag(tagIdentifier)

            var audit = keyTag?.rawData

            // An empty audit becomes a single-byte array. Otherwise only byte 0 is overwritten and
            // the rest of the report is kept.
            if (audit != null && audit.isEmpty())
                audit = byteArrayOf(opResult)
            else {
                audit!!.set(0, opResult)
            }

            keyTag?.rawData = audit
            key.updateKeyTag(keyTag!!)

            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as " + opResult)
        } catch (e: Exception) {
            // Failures are only logged, so CLOSE still answers SUCCESS even if the result was not
            // stored.
            logger.error("JustIN Mobile Protocol layer,updateOpResult: " + e.localizedMessage)
        }

    }

    /**
     * Store an audit report in the audit tag
     */
    private fun updateAudit(audit: ByteArray) {

        val key =
                selectedKey ?: throw IsoException("Key wasn't retrieved on initialization")

        // An empty report is rejected before parsing. Parse or store failures become
        // IsoException("Invalid audit"), which processCommand does not catch.
        if (audit.isEmpty())
            throw IsoException("Invalid audit and opResult size")

        try {
            // Get the requested tag
            val tagIdentifier = FileIdentifier(CommandTags.instance.tagEleven)
            val keyTag = key.getKeyTag(tagIdentifier)

            val opAuditReport = OpResultReport(audit)
            keyTag!!.rawData = opAuditReport.rawData


            key.updateKeyTag(keyTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: " + e.localizedMessage)
            throw IsoException("Invalid audit")
        }

    }

    /**
     * Convert a legacy audit into the audit report structure, keeping the current operation result,
     * and store it in the audit tag
     */
    private fun updateLegacyAudit(audit: ByteArray) {

        val key =
                selectedKey ?: throw IsoException("Key wasn't retrieved on initialization")

        // Any other length throws out to the caller, while failures further on are only logged and
        // the write still reports SUCCESS.
        if(audit.size != 29)
            throw IsoException("Invalid legacy audit size")

        try {
            // Get the requested tag
            val tagIdentifier = FileIdentifier(CommandTags.instance.tagEleven)
            val keyTag = key.getKeyTag(tagIdentifier)

            val opResult = keyTag!!.rawData
            // legacy audit: 13 bytes of counters followed by a 16 byte challenge
            val auditCounters = ByteArray(13)
            System.arraycopy(audit, 0, auditCounters, 0, 13)
            // The counters are wrapped as TLV tag 2 and the challenge as TLV tag 1, then encoded
            // in that order.
            val tlvAuditCounters = Tlv(2L, auditCounters)

            val auditChallenge = ByteArray(16)
            System.arraycopy(audit, 13, auditChallenge, 0, 16)
            val tlvChallenge = Tlv(1L, auditChallenge)

            val tlvs = arrayListOf(tlvAuditCounters, tlvChallenge)
            val truncatedAudit = encodeTlvs(tlvs)


            // The first byte of the current audit, which holds the stored operation result, is
            // placed before the TLVs, or 0 if the audit is empty. For example, a stored result of
            // 0x03 gives 03 followed by the two encoded TLVs.
            val legacyReport = OpResultReport(ByteArrays.prepend(if (opResult.isNotEmpty()) opResult[0] else 0.toByte(), truncatedAudit))


            keyTag.rawData = legacyReport.rawData
            key.updateKeyTag(keyTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: " + e.localizedMessage)
        }

    }


    /**
     * Enumerate the detected command on invoke key operation
     */
    private enum class Command {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * Enumerate the state machine events triggered by OPEN and CLOSE commands
     */
    private enum class ProtocolEvent : Event {
        /**
         * OnOpen is fired only after an OPEN that returns SUCCESS, and OnClose after every CLOSE
         * handled in CONNECTED.
         */
        OnOpen,
        OnClose
    }

    /**
     * Encode an application status into an APDU response.
     */
    private fun encodeStatus(status: ResponseStatus): ByteArray {
        return byteArrayOf(status.code)
    }

    /**
     * Encode a CLOSE command result into an APDU response.
     */
    private fun statusResponse(result: ResponseStatus): ByteArray {
        return byteArrayOf(result.code)
    }

    /**
     * Enumerate state machine states.
     */
    private enum class ProtocolState : State {
        READY,
        CONNECTED;

        override fun getDescription(): String {
            // Both states return this same description.
            return "nfs_state"
        }

    }


    /**
     * Enumerate the result codes sent in command responses.
     */
    private enum class ResponseStatus(val code: Byte) {
        /**
         * The code is the first byte of every response.
         */
        SUCCESS(0x00),
        GENERIC_ERROR(0x01),
        NOT_FOUND(0x02)

    }

    /**
     * Establish state transitions according to incoming commands
     */
    private fun initStateMachine(): StateMachine {

        // OnClose is declared as a transition from CONNECTED, the target of OnOpen, so the machine
        // only alternates between the two states.
        val transitions = arrayOf<Transition>(
                StateMachineBuilder.on(ProtocolEvent.OnOpen)
                        .to(ProtocolState.CONNECTED)
                        .transitions(
                                StateMachineBuilder.on(ProtocolEvent.OnClose)
                                        .to(ProtocolState.READY)
                                        .transitions()
                        )
        )

        // READY is the starting state, so a fresh layer accepts only OPEN.
        return StateMachineBuilder.from(ProtocolState.READY)
                .transitions(*transitions)
                .build(DefaultListener())
    }


    companion object {

        /**
         * The command byte plus at least 8 further bytes. Longer OPEN packets are accepted.
         */
        const val OPEN_CMD_SIZE = 9
        const val CLOSE_CMD_SIZE = 2
        const val READ_TAG_CMD_SIZE = 2
        /**
         * The command byte and the tag byte. Write data beyond them may be empty.
         */
        const val WRITE_TAG_CMD_MIN_SIZE = 2

    }

}
