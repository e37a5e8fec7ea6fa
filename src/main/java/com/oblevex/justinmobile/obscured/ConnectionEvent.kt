/*
 * Lists the handshake events as Event values, one per request or reply, plus unexpected response
 * and disconnect.
 */
package com.oblevex.justinmobile.obscured

internal enum class ConnectionEvent : Event {
        unexpectedResponse,
        connectedWithServices,
        writeAppProtocol,
        readProtocolInfo,
        receivedProtocolInfo,
        enableIndication,
        writeIddAndAt,
        writeIddAndAtAck,
        writeRandomSigned,
        writeRandomSignedAck,
        disconnect
    }
