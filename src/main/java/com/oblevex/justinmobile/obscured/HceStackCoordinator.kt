/*
 * Runs one HCE session. At construction it picks a protocol stack from the announced version and
 * passes itself to that stack as both protocol marker and key source. processBytes sends each
 * incoming packet through the stack. acquireKey parses installation info, retrieves the digital
 * key and records its hex form. onProcessingFinished then reports the key's result tag to the user
 * callback. If acquireKey has not stored a key and params before onProcessingFinished, nothing is
 * reported.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

open class HceStackCoordinator(
    private val stackVersion: StackType,
    private val keyRetriever: DigitalKeyRetriever
) : DigitalKeySource, ProtocolMarker {

    private val logger = LoggerFactory.getLogger(HceStackCoordinator::class.java)
    private var stack: JustinStack0100Layer? = null
    private var digitalKey: DigitalKey? = null
    private var retrieveParams: DigitalKeyRetrieveParams? = null
    private var keyHexData: String? = null
    /**
     * Reported through ErrorCodeMapper only when the key's result tag has no raw data;
     * setErrorCode overrides it.
     */
    private var errorCode: Int = 400

    init {
        logger.debug("Initializing HceStackCoordinator layer")

        // STACK_0200 also uses the 0100 layer. STACK_UNKNOWN leaves stack null, so every
        // processBytes call throws.
        when (stackVersion) {
            StackType.STACK_0100, StackType.STACK_0200 -> {
                stack = JustinStack0100Layer(this, this)
                logger.debug("HceStackCoordinator booting JustIN Mobile Protocol v1")
            }
            StackType.STACK_UNKNOWN -> {
                logger.error("HceStackCoordinator error: Unknown stack version")
            }
        }

        logger.debug("HceStackCoordinator layer initialized")
    }

    // Reports the outcome stored in the key to the user callback, notifying key updates first
    private fun deliverResult() {
        val key = digitalKey
        if (key == null) {
            logger.debug("HceStackCoordinator error: Process completed prior to obtaining a key")
            return
        }
        val tag = FileIdentifier(CommandTags.instance.tagEleven)
        if (!key.containsKeyTag(tag)) {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!")
            return
        }
        val callback = JustinHceBase.getResultCallback()
        if (callback == null) {
            logger.error("HceStackCoordinator error: No user callback defined!")
            return
        }
        val params = retrieveParams
        if (params == null) {
            logger.error("HceStackCoordinator error: Unlocking failed prior to selecting a key!")
            return
        }

        val element: KeyElement? = key.getKeyTag(tag)
        // keyHexData is assigned right after digitalKey in acquireKey and serves as the snapshot
        // taken before processing.
        val originalHex = keyHexData!!
        val updatedHex = key.buildHexData()
        // The comparison ignores case. A difference means the key data changed during the session,
        // and only callbacks that implement DigitalKeyListener are told, before the result is
        // sent.
        if (!originalHex.equals(updatedHex, ignoreCase = true)) {
            val listener = callback as? DigitalKeyListener
            listener?.onDigitalKeyUpdated(key, params)
        }

        val raw = element?.rawData
        if (raw != null && raw.isNotEmpty()) {
            val opResult = OpResultReport(raw).toJustinResult()
            val group: OpResult.Group = OpResult.getGroup(opResult.opResult)
            // Both ACCEPTED and REJECTED count as a completed operation and go to onSuccess. Every
            // other group becomes an exception mapped from the result code.
            when (group) {
                OpResult.Group.ACCEPTED,
                OpResult.Group.REJECTED -> callback.onSuccess(opResult)
                else -> callback.onFailure(ErrorCodeMapper.toException(opResult.opResult))
            }
        } else {
            // A missing or empty result payload falls back to the stored errorCode.
            callback.onFailure(ErrorCodeMapper.toException(errorCode))
        }
    }

    @Throws(IsoException::class)
    open fun processBytes(input: ByteArray): ByteArray {
        val layer = stack ?: throw IsoException("HceStackCoordinator error: NO stack initialized")
        return layer.process(input)
    }

    open fun resetStack() {
        // Nothing here rebuilds the stack, so after this call processBytes throws until a new
        // coordinator is created.
        stack = null
    }

    open fun onProcessingFinished() {
        deliverResult()
    }

    override fun getDigitalKey(): DigitalKey {
        // Always throws; keys are provided only through acquireKey.
        throw UnsupportedOperationException("This version only supports rw keys")
    }

    override fun acquireKey(data: ByteArray): Pair<DigitalKey, Boolean> {
        val params = try {
            // The first byte is skipped before parsing the installation info
            when (stackVersion) {
                StackType.STACK_0100 -> {
                    // 0100 identifies the key by installation id alone; 0200 adds the unit id.
                    val info = InstallationInfo(data.drop(1).toByteArray(), BleProtocolVersion.VERSION_NFC_1)
                    DigitalKeyRetrieveParams(info.installationId)
                }
                StackType.STACK_0200 -> {
                    val info = InstallationInfo(data.drop(1).toByteArray(), BleProtocolVersion.VERSION_NFC_2)
                    DigitalKeyRetrieveParams(info.installationId, info.unitId)
                }
                else -> null
            }
        } catch (e: Throwable) {
            // Any parse failure of the installation info is reported as this exception, not as the
            // original error.
            throw UnsupportedOperationException("This version only supports rw keys")
        }
        // Stored before retrieval, so the params remain set even when retrieval fails.
        retrieveParams = params

        val key = try {
            keyRetriever.retrieve(params!!)
        } catch (e: Throwable) {
            throw IsoException("Cannot retrieve Key: KeyRetriever returned null")
        }
        digitalKey = key
        keyHexData = key.buildHexData()
        // The second element of the pair carries the RW-mode flag read from JustinHceBase.
        val rwMode = JustinHceBase.isDigitalKeyInRWMode()
        return Pair(digitalKey!!, rwMode)
    }

    open fun setErrorCode(errorCode: Int) {
        this.errorCode = errorCode
    }
}
