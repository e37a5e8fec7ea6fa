/*
 * Lists the connection states from IDLE to PROCESS_OK as State values, in handshake order.
 */
package com.oblevex.justinmobile.obscured

internal enum class ConnectionState : State {
        IDLE,
        CONNECTING,
        CONNECTED_WITH_SERVICES,
        WRITE_APP_PROTOCOL,
        READ_PROTOCOL_INFO,
        HANDLE_PROTOCOL_VERSION,
        WRITE_IDD_AND_AT,
        READ_RANDOM_NONCE,
        ENABLE_INDICATION,
        WRITE_SIGNED_RANDOM,
        PROCESS_OK;

        /**
         * Every state shares this empty string, so none has its own text.
         */
        override fun getDescription(): String {
            return ""
        }
    }
