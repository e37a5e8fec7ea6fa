package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

object SaltoProtocolFactory {
    val instance: SaltoProtocolFactory get() = this

    private val logger: ILogger = LoggerFactory.getLogger(SaltoProtocolFactory::class.java)

    /**
     * Exactly the versions createProcess maps; keep both lists in step.
     */
    private val supportedVersions = arrayOf("0100", "0200")

    /**
     * Checks if the given device protocol version is supported
     *
     * @param deviceVersion the device version
     * @return true if it's supported, false otherwise
     */
    fun isSupportedVersion(deviceVersion: String): Boolean {
        // Matching ignores case, so "0100" and "0100" in any letter case are accepted.
        var response = false
        for (version in supportedVersions) {
            if (version.equals(deviceVersion, ignoreCase = true)) {
                response = true
                break
            }
        }
        return response
    }

    /**
     * Creates the process instance for the given protocol version, or null if the version
     * is not supported.
     */
    fun createProcess(
        version: String,
        context: Context,
        justinBleService: JustinBleService,
        processCallback: ConnectionEventListener,
        justinProcessStatus: FlagHolder
    ): BaseKeyProcess? {
        // Unlike isSupportedVersion this match is case-sensitive, so a version that passes that
        // check but differs in letter case gets null here.
        when (version) {
            "0100" -> {
                logger.debug("Salto Bluetooth version 0100")
                return AuthenticationProcess(
                    context,
                    justinBleService,
                    processCallback,
                    justinProcessStatus
                )
            }
            "0200" -> {
                logger.debug("Salto Bluetooth version 0200")
                return StackProcess(
                    context,
                    justinBleService,
                    processCallback,
                    justinProcessStatus
                )
            }
            else -> return null
        }
    }

}
