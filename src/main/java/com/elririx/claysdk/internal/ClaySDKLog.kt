/*
 * Logs exceptions at error level, using the class name when there is no message.
 */
package com.elririx.claysdk.internal

import android.util.Log

internal object ClaySDKLog {
    @JvmStatic
    fun logError(tag: String, e: Exception) {
        Log.e(tag, e.message ?: e.javaClass.simpleName, e)
    }
}
