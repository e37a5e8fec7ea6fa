/*
 * The logging calls the SDK makes; only error takes an optional throwable.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

interface ILogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String, throwable: Throwable? = null)
}
