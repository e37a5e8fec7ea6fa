/*
 * Numeric error codes reported by the SDK, in three bands. 400–416 cover connection and Bluetooth
 * protocol faults, 500–507 cover missing services, permissions and device features, and 999–1008
 * cover the SDK's own key, decryption and setup errors. forInt turns a raw number back into an
 * entry, and message gives user text for the SDK's own band.
 */
package com.elririx.claysdk.api.error

/**
 * Contains all the possible error codes for the SDK
 *
 */
enum class ClayErrorCode(val value: Int) {
    // --> < Justin SDK >
    CONNECTION_GENERAL(400), // 400-499
    PROCESS_ALREADY_RUNNING(401),
    INCORRECT_DIGITAL_KEY_DATA(402),
    BLUETOOTH_NOT_SUPPORTED(403),
    BLUETOOTH_FEATURE_NOT_ENABLED(404),
    BLUETOOTH_FEATURE_NOT_INITIALIZED(405),
    DISCONNECTED_GATT_SERVER(406),
    OPERATION_CANCELLED(407),

    /**
     * No entry holds 408, so forInt(408) yields INTERNAL_ERROR.
     */
    NO_SERVICES_FOUND(409),
    TIMEOUT_REACHED(410),
    INVALID_SERVICE_CHARACTERISTICS(411),
    INVALID_PROTOCOL_VERSION(412),
    INVALID_DATA_RECEIVED(413),
    AUTHENTICATION_FAILED(414),
    BLUETOOTH_NOT_AUTHORIZED(415),
    BLUETOOTH_SCANNING(416),


    BLUETOOTH_SERVICE_NOT_FOUND(500), // 500-599
    COARSE_LOCATION_PERMISSION_DENIED(501),
    COARSE_LOCATION_NOT_ENABLED(502),
    HCE_FEATURE_NOT_AVAILABLE(503),
    FINE_LOCATION_PERMISSION_DENIED(504),
    FINE_LOCATION_NOT_ENABLED(505),
    BLUETOOTH_SCAN_NOT_ENABLED(506),
    BLUETOOTH_CONNECT_NOT_ENABLED(507),

    // -->  </ Justin SDK >

    INTERNAL_ERROR(999), // 999-999
    /**
     * From 1000 upward the codes cover checks on the API public key, the private key and the
     * digital key.
     */
    INVALID_API_PUBLIC_KEY(1000),
    EMPTY_API_PUBLIC_KEY(1001),
    INVALID_PRIVATE_KEY(1002),
    PRIVATE_KEY_IS_NULL(1003),
    PRIVATE_KEY_IS_EMPTY(1004),
    INVALID_BASE64_DIGITAL_KEY(1005),
    INVALID_DIGITAL_KEY(1006),
    DIGITAL_KEY_DECRYPT_FAILED(1007),
    /**
     * A code appended here also needs a branch in message, or it gets the empty string.
     */
    JUSTIN_BLE_INITIALIZATION(1008)
    ;

    companion object {
        /**
         * Scans every entry in declaration order and returns the first whose value matches; values
         * are distinct, so at most one can match.
         */
        fun forInt(value: Int): ClayErrorCode {
            val codes = values()
            for (code in codes) {
                if (code.value == value) {
                    return code
                }
            }
            // Unknown numbers such as 0, 408 or 2000 fall back here instead of throwing.
            return INTERNAL_ERROR
        }

        //message for the SDK's own error codes, empty for the others
        fun message(errorCode: ClayErrorCode): String {
            return when (errorCode) {
                INTERNAL_ERROR -> {
                    "An internal error has occurred."
                }
                INVALID_API_PUBLIC_KEY -> {
                    "API Public Key is invalid."
                }
                EMPTY_API_PUBLIC_KEY -> {
                    "API Public Key is empty."
                }
                INVALID_PRIVATE_KEY -> {
                    "API Private Key is invalid."
                }
                PRIVATE_KEY_IS_NULL -> {
                    "API Private Key is null."
                }
                PRIVATE_KEY_IS_EMPTY -> {
                    "API Private Key is empty."
                }
                INVALID_BASE64_DIGITAL_KEY -> {
                    "BASE-64 encoding is invalid."
                }
                INVALID_DIGITAL_KEY -> {
                    "Invalid Digital Key."
                }
                DIGITAL_KEY_DECRYPT_FAILED -> {
                    "Digital Key decryption error"
                }
                JUSTIN_BLE_INITIALIZATION -> {
                    "Justin BLE couldn't be initialized. Please check if you're using all the necessary permissions"
                }
                else -> {
                    ""
                }
            }
        }
    }
}
