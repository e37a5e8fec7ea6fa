/*
 * Builds a new ILogger on each call that forwards each level to the matching android.util.Log
 * method. The tag is derived from the given class by TagUtil.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log
import com.oblevex.justinmobile.obscured.TagUtil

/** Loggers that write to Android's log under the class's short tag. */
object LoggerFactory {
    @JvmStatic
    fun getLogger(cls: Class<*>): ILogger = object : ILogger {
        // The tag is computed once for each logger, not once per message.
        private val tag = TagUtil.tagFor(cls)
        override fun debug(message: String) { Log.d(tag, message) }
        override fun info(message: String) { Log.i(tag, message) }
        override fun warn(message: String) { Log.w(tag, message) }
        override fun error(message: String, throwable: Throwable?) { Log.e(tag, message, throwable) }
    }
}
