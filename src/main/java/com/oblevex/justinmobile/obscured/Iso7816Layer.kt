/*
 * Carries requests for an HceStackCoordinator inside ISO 7816-4 command APDUs, so that a long
 * request can arrive in segments and a long response can leave in chunks. exchange classifies each
 * APDU, and a four-state machine decides what it means. SELECTED takes a plain request or a first
 * segment, MULTI_RECV appends segments until a plain request ends the message, PROCESS sends the
 * assembled bytes to the coordinator, and MULTI_SEND returns the rest of an oversized response.
 * multiBuffer, requestData, remainder and expectedLe carry data between calls, so the APDUs of one
 * message must reach the same instance in order.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

class Iso7816Layer(stackType: StackType?) : Transport {
    /**
     * Passed to the HceStackCoordinator built in init, where the !! throws if JustinHceBase has no
     * key retriever.
     */
    private val keyRetriever = JustinHceBase.getKeyRetriever()
    private val logger: ILogger = LoggerFactory.getLogger(Iso7816Layer::class.java)
    /**
     * CLA 00 marks plain requests and GET_RESP, and CLA 10 with INS C2 marks a request segment;
     * classifyPacket checks these bytes.
     */
    private val simpleCla: Byte = 0x00
    private val multiCla: Byte = 0x10
    private val multiIns: Byte = 0xC2.toByte()
    private val getRespIns: Byte = 0xC0.toByte()
    /**
     * 255 is the largest count a 61xx status byte can report; appendGetResponse sends FF for
     * anything larger.
     */
    private val maxByte = 0xFF
    /**
     * Upper bound (196 bytes) on the data returned per response APDU, whatever Le the reader asked
     * for.
     */
    private val maxLe = 0xC4
    private val overflowByte = 0xFF.toByte()
    /**
     * Request bytes gathered from MULTI_REQ segments; it is non-null only between the first
     * segment and the closing SIMPLE_REQ.
     */
    private var multiBuffer: ByteArray? = null
    /**
     * Response bytes not yet sent; MULTI_SEND takes expectedLe bytes from the front on each call.
     */
    private var remainder: ByteArray? = null
    /**
     * -1 until a SIMPLE_REQ sets it; the value from that request also sizes every later MULTI_SEND
     * chunk.
     */
    private var expectedLe = -1
    /**
     * Set just before onSimpleReq is fired, so PROCESS always reads the request that moved the
     * machine there.
     */
    private lateinit var requestData: ByteArray
    private var channel: HceStackCoordinator
    /**
     * Assigned inside buildStateMachine through bind(...).also, so resetState can only run after
     * buildStateMachine.
     */
    private lateinit var stateHandler: StackHandler

    /**
     * getDescription returns an empty string for every state.
     */
    private enum class State : com.oblevex.justinmobile.obscured.State {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND;

        override fun getDescription(): String = ""
    }

    private enum class Event : com.oblevex.justinmobile.obscured.Event {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    private enum class RequestType {
        GET_RESP, SIMPLE_REQ, MULTI_REQ
    }

    /**
     * buildStateMachine must run before resetState, because resetState uses stateHandler, which is
     * assigned there; a null stackType throws NullPointerException here.
     */
    init {
        logger.debug("Initializing ISO-7816-4 layer")
        buildStateMachine()
        channel = HceStackCoordinator(stackType!!, keyRetriever!!)
        resetState()
        logger.debug("ISO-7816-4 layer initialized")
    }

    /**
     * Returns to SELECTED directly and drops partial request and response data. The next message
     * therefore starts from empty buffers and needs a fresh Le.
     */
    private fun resetState() {
        stateHandler.setState(State.SELECTED)
        multiBuffer = null
        remainder = null
        expectedLe = -1
    }

    /**
     * Nested transits give the flows used by exchange: SELECTED → MULTI_RECV → PROCESS, SELECTED →
     * PROCESS → SELECTED, and PROCESS → MULTI_SEND → SELECTED. onDisconnected leads back to
     * SELECTED from the intermediate states.
     */
    private fun buildStateMachine() {
        StateMachineBuilder.from(State.SELECTED)
            .transitions(
                StateMachineBuilder.on(Event.onMultiReq).goTo(State.MULTI_RECV)
                    .transit(
                        StateMachineBuilder.on(Event.onSimpleReq).goTo(State.PROCESS).transit(),
                        StateMachineBuilder.on(Event.onDisconnected).goTo(State.SELECTED).transit()
                    ),
                StateMachineBuilder.on(Event.onSimpleReq).goTo(State.PROCESS)
                    .transit(
                        StateMachineBuilder.on(Event.onSimpleRsp).goTo(State.SELECTED).transit(),
                        StateMachineBuilder.on(Event.onMultiRsp).goTo(State.MULTI_SEND)
                            .transit(
                                StateMachineBuilder.on(Event.onSimpleRsp).goTo(State.SELECTED).transit(),
                                StateMachineBuilder.on(Event.onDisconnected).goTo(State.SELECTED).transit()
                            ),
                        StateMachineBuilder.on(Event.onDisconnected).goTo(State.SELECTED).transit()
                    )
            )
            .withListener(DefaultListener())
            .bind(StackHandler().also { stateHandler = it })
    }

    /**
     * The empty subclass bound to the state machine; exchange uses it through currentState, fire
     * and setState.
     */
    private inner class StackHandler : FlowEvent()

    /**
     * Only tells the coordinator that processing finished; it changes neither the state nor the
     * buffers here.
     */
    override fun reset() {
        channel.onProcessingFinished()
    }

    /**
     * Resets the coordinator and forces SELECTED, but unlike resetState it keeps multiBuffer,
     * remainder and expectedLe.
     */
    override fun close() {
        logger.info("ISO-7816-4 layer, performing full-stack cleanUp")
        channel.resetStack()
        stateHandler.setState(State.SELECTED)
    }

    // Requests that only move the state machine forward are handled again in the new state
    // until a response has been produced.
    override fun exchange(input: ByteArray): ByteArray {
        // Every branch that sets handled also assigns response, so this initial error value is
        // always overwritten before return.
        @Suppress("UNUSED_ASSIGNMENT")
        var response = errorResponse()
        var handled = false
        // A SIMPLE_REQ in SELECTED or MULTI_RECV only fires onSimpleReq and leaves handled false.
        // The loop then runs again in PROCESS with the same input, which is classified a second
        // time.
        while (!handled) {
            val state = stateHandler.currentState() as State
            try {
                val requestType = classifyPacket(input)
                when (state) {
                    State.MULTI_RECV -> {
                        logger.debug("ISO-7816-4 layer (MULTI_RECV), treating data: ${ByteEncoder.bytesToHex(input)}")
                        when (requestType) {
                            RequestType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")
                                // Appends this segment's Lc bytes after those already gathered,
                                // for example 10 + 20 = 30 bytes. It fires no event, so the state
                                // stays MULTI_RECV and each further segment is answered 90 00.
                                val dataLength = input[4].toInt() and 0xFF
                                if (dataLength < 1) throw IsoException("Invalid Lc size!")
                                val buffer = ByteArray(multiBuffer!!.size + dataLength)
                                System.arraycopy(multiBuffer!!, 0, buffer, 0, multiBuffer!!.size)
                                System.arraycopy(input, 5, buffer, multiBuffer!!.size, dataLength)
                                multiBuffer = buffer
                                response = successResponse()
                                handled = true
                            }
                            RequestType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")
                                val dataLength = input[4].toInt() and 0xFF
                                if (dataLength < 1) throw IsoException("Invalid Lc size!")
                                // Le is the last byte of a plain request; 0 is rejected and values
                                // above 0xC4 become 196.
                                expectedLe = input[input.size - 1].toInt() and 0xFF
                                if (expectedLe < 1) throw IsoException("Invalid Le size!")
                                expectedLe = expectedLe.coerceAtMost(maxLe)
                                // The closing segment joins the gathered bytes into requestData,
                                // and multiBuffer is cleared before PROCESS runs.
                                val dataBuffer = ByteArray(multiBuffer!!.size + dataLength)
                                System.arraycopy(multiBuffer!!, 0, dataBuffer, 0, multiBuffer!!.size)
                                System.arraycopy(input, 5, dataBuffer, multiBuffer!!.size, dataLength)
                                requestData = dataBuffer
                                multiBuffer = null
                                stateHandler.fire(Event.onSimpleReq)
                            }
                            RequestType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")
                                throw IsoException("Invalid command!")
                            }
                        }
                    }
                    State.PROCESS -> {
                        logger.debug("ISO-7816-4 layer (PROCESS), treating data: ${ByteEncoder.bytesToHex(input)}")
                        // Only requestData goes to the coordinator; the APDU in input is only
                        // logged here.
                        val responsePayload = channel.processBytes(requestData)
                        // A payload longer than expectedLe is split. For example, 500 bytes with
                        // Le 196 give 196 bytes + 61 FF, because 304 bytes remain and that count
                        // is capped at FF; the 304 bytes are kept in remainder. A payload of
                        // exactly expectedLe bytes still goes out in one response with 90 00.
                        response = if (responsePayload.size > expectedLe) {
                            val chunkOneLength = expectedLe
                            val chunkTwoLength = responsePayload.size - expectedLe
                            val chunkOne = ByteArray(chunkOneLength)
                            System.arraycopy(responsePayload, 0, chunkOne, 0, chunkOneLength)
                            remainder = ByteArray(chunkTwoLength)
                            System.arraycopy(responsePayload, expectedLe, remainder!!, 0, responsePayload.size - expectedLe)
                            stateHandler.fire(Event.onMultiRsp)
                            appendGetResponse(chunkOne, responsePayload.size - expectedLe)
                        } else {
                            stateHandler.fire(Event.onSimpleRsp)
                            appendSuccessStatus(responsePayload)
                        }
                        logger.debug("ISO-7816-4 layer (PROCESS), responding data: ${ByteEncoder.bytesToHex(response)}")
                        handled = true
                    }
                    // Any APDU that classifies without error, not only GET_RESP, takes the next
                    // chunk, and the chunk size comes from expectedLe rather than from this APDU's
                    // Le.
                    State.MULTI_SEND -> {
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), treating data: ${ByteEncoder.bytesToHex(input)}")
                        // Continuing the example, 304 bytes left give 196 bytes + 61 6C (108
                        // left). The next call returns those 108 bytes + 90 00 and moves back to
                        // SELECTED.
                        response = if (remainder!!.size > expectedLe) {
                            val chunkOneLength = expectedLe
                            val chunkTwoLength = remainder!!.size - expectedLe
                            val chunkOne = ByteArray(chunkOneLength)
                            System.arraycopy(remainder, 0, chunkOne, 0, expectedLe)
                            val chunkTwo = ByteArray(chunkTwoLength)
                            System.arraycopy(remainder, expectedLe, chunkTwo, 0, remainder!!.size - expectedLe)
                            appendGetResponse(chunkOne, remainder!!.size - expectedLe).also { remainder = chunkTwo }
                        } else {
                            stateHandler.fire(Event.onSimpleRsp)
                            appendSuccessStatus(remainder!!)
                        }
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), responding data: ${ByteEncoder.bytesToHex(response)}")
                        handled = true
                    }
                    // A GET_RESP here is rejected because there is no pending response. A
                    // MULTI_REQ starts a new buffer and is answered 90 00.
                    State.SELECTED -> {
                        logger.debug("ISO-7816-4 layer (SELECTED), treating data: ${ByteEncoder.bytesToHex(input)}")
                        when (requestType) {
                            RequestType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got GET_RESP")
                                throw IsoException("Invalid command!")
                            }
                            RequestType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ")
                                val dataLength = input[4].toInt() and 0xFF
                                if (dataLength < 1) throw IsoException("Invalid Lc size!")
                                multiBuffer = ByteArray(dataLength)
                                System.arraycopy(input, 5, multiBuffer!!, 0, dataLength)
                                response = successResponse()
                                stateHandler.fire(Event.onMultiReq)
                                handled = true
                            }
                            RequestType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")
                                expectedLe = input[input.size - 1].toInt() and 0xFF
                                if (expectedLe < 1) throw IsoException("Invalid Le size!")
                                expectedLe = expectedLe.coerceAtMost(maxLe)
                                requestData = extractData(input)
                                stateHandler.fire(Event.onSimpleReq)
                            }
                        }
                    }
                }
            } catch (exception: InvalidEventException) {
                logger.error("ISO-7816-4 layer, event logic violation: ${exception.localizedMessage}")
                channel.resetStack()
                resetState()
                response = errorResponse()
                handled = true
            } catch (exception: IsoException) {
                logger.error("ISO-7816-4 layer, runtime exception: ${exception.localizedMessage}")
                channel.resetStack()
                resetState()
                response = errorResponse()
                handled = true
            }
        }
        return response
    }

    /**
     * The level is forwarded unchanged as the coordinator's error code.
     */
    override fun setLevel(level: Int) {
        channel.setErrorCode(level)
    }

    @Throws(IsoException::class)
    private fun classifyPacket(input: ByteArray): RequestType = when {
        input.size >= 5 -> when {
            input[0] == simpleCla -> when {
                input[1] == getRespIns ->
                    if (input[2] != 0x00.toByte()) throw IsoException("Invalid ISO-7816-4 GET_REST P1 byte")
                    else if (input[3] != 0x00.toByte()) throw IsoException("Invalid ISO-7816-4 GET_REST P2 byte")
                    else if (input[4].toInt() and 0xFF < 1) throw IsoException("Invalid ISO-7816-4 GET_REST Le byte")
                    else RequestType.GET_RESP
                // With CLA 00, any INS other than C0 is treated as a plain request; only Lc and
                // the total length are checked.
                input[4].toInt() and 0xFF < 1 -> throw IsoException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
                input.size != 6 + (input[4].toInt() and 0xFF) -> throw IsoException("Unknown ISO-7816-4 command")
                else -> RequestType.SIMPLE_REQ
            }
            input[0] == multiCla ->
                if (input[1] != multiIns) throw IsoException("Invalid ISO-7816-4 MULTI_REQ INS byte")
                else if (input[2] != 0x00.toByte()) throw IsoException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
                else if (input[3] != 0x00.toByte()) throw IsoException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
                else if (input[4].toInt() and 0xFF < 1) throw IsoException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
                else if (input.size != 5 + (input[4].toInt() and 0xFF)) throw IsoException("Invalid ISO-7816-4 MULTI_REQ packet length")
                else RequestType.MULTI_REQ
            else -> throw IsoException("Invalid ISO-7816-4 packet")
        }
        else -> throw IsoException("Invalid ISO-7816-4 packet length")
    }

    @Throws(IsoException::class)
    private fun extractData(payload: ByteArray): ByteArray {
        // Copies the Lc bytes that start at offset 5. For example, 00 A4 04 00 02 AA BB 00 yields
        // AA BB and leaves out the trailing Le byte.
        if (payload.size >= 6) {
            val dataLength = payload[4].toInt() and 0xFF
            if (dataLength >= 1) {
                val data = ByteArray(dataLength)
                System.arraycopy(payload, 5, data, 0, dataLength)
                return data
            }

            throw IsoException("Trying to extract data but size is invalid!")
        }

        throw IsoException("Trying to extract data but it's not long enough to have data!")
    }

    /**
     * 90 00 is the ISO 7816 status for normal completion, and 6F 00 is the general error that
     * exchange sends after every reset.
     */
    private fun successResponse(): ByteArray = byteArrayOf(0x90.toByte(), 0x00.toByte())
    private fun errorResponse(): ByteArray = byteArrayOf(0x6F.toByte(), 0x00.toByte())
    private fun appendSuccessStatus(input: ByteArray): ByteArray {
        val successStatus = successResponse()
        val output = ByteArray(input.size + 2)
        System.arraycopy(input, 0, output, 0, input.size)
        System.arraycopy(successStatus, 0, output, input.size, 2)
        return output
    }

    /**
     * 61xx is the ISO 7816 status meaning xx more bytes are available; a remainder of 108 gives 61
     * 6C, and 300 gives 61 FF.
     */
    private fun appendGetResponse(input: ByteArray, remainder: Int): ByteArray {
        val response = byteArrayOf(0x61.toByte(), (if (remainder > maxByte) overflowByte else remainder.toByte()))
        val output = ByteArray(input.size + 2)
        System.arraycopy(input, 0, output, 0, input.size)
        System.arraycopy(response, 0, output, input.size, 2)
        return output
    }

    companion object {
        /**
         * A companion function, so it can be called without an Iso7816Layer instance.
         */
        fun securityErrorStatus(): ByteArray = byteArrayOf(0x66, 0x00)
    }

}
