/*
 * Turns a library error code into an exception whose message is chosen by the code. Codes without
 * a listed text fall back to "Error" followed by the number, so 408, for example, reads "Error
 * 408". Callers branch on errorCode. The message is text for people, and ClaySdkTest shows it
 * reaching the host app unchanged.
 */
package com.oblevex.justinmobile.sdk.exceptions

/** An error of the library, identified by its code (400-507). */
class JustinException(val errorCode: Int) : Exception(messageFor(errorCode)) {
    /**
     * Private, so only the superclass constructor call above uses it.
     */
    private companion object {
        /**
         * The message is fixed once, when the exception is built.
         */
        fun messageFor(code: Int): String = when (code) {
            400 -> "Connection error"
            401 -> "Another process is already running"
            402 -> "Incorrect digital key data"
            403 -> "Bluetooth is not supported"
            404 -> "Bluetooth feature is not enabled"
            405 -> "Bluetooth is not initialized"
            406 -> "Disconnected from the GATT server"
            407 -> "Operation cancelled"
            409 -> "No services found"
            410 -> "Timeout reached"
            411 -> "Invalid service characteristics"
            412 -> "Invalid protocol version"
            413 -> "Invalid data received"
            414 -> "Authentication failed"
            415 -> "Bluetooth is not authorized"
            416 -> "Bluetooth scanning failed"
            500 -> "Bluetooth service not found"
            501 -> "Coarse location permission denied"
            502 -> "Coarse location not enabled"
            503 -> "HCE feature not available"
            504 -> "Fine location permission denied"
            505 -> "Fine location not enabled"
            506 -> "Bluetooth scan permission not granted"
            507 -> "Bluetooth connect permission not granted"
            else -> "Error $code"
        }
    }
}
