/*
 * Builds a two-level protocol stack and passes each packet to its outer level. The inner link
 * layer gets the coordinator and key source; the secure layer wraps the link layer and handles
 * every packet.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

open class JustinStack0100Layer(
    coordinator: ProtocolMarker,
    output: DigitalKeySource
) {

    private val logger = LoggerFactory.getLogger(JustinStack0100Layer::class.java)

    init {
        logger.debug("Initializing JustinStack0100 layer")
    }

    private val linkLayer: JustinProtocolLayer = JustinProtocolLayer(coordinator, output)
    /**
     * Property initializers run in declaration order, so linkLayer must come before this line,
     * which uses it.
     */
    private val stackLayer: SecureProtocolLayer = SecureProtocolLayer(linkLayer)

    init {
        logger.debug("JustinStack0100 layer initialized")
    }

    open fun process(input: ByteArray): ByteArray = stackLayer.processPacket(input)

}
