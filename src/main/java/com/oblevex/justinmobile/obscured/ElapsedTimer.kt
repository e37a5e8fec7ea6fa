/*
 * A process-wide stopwatch that reports the seconds since the last start() call as text with two
 * decimals.
 */
package com.oblevex.justinmobile.obscured

object ElapsedTimer {
    val instance: ElapsedTimer get() = this

    private var startTimeMillis: Long? = null

    fun start() {
        startTimeMillis = System.currentTimeMillis()
    }

    fun elapsedSecondsText(): String {
        val startedAt = startTimeMillis
        // Before start() has been called, the elapsed time is 0, so the text shows zero seconds.
        val elapsedMillis = if (startedAt == null) 0L else System.currentTimeMillis() - startedAt
        val seconds = elapsedMillis.toDouble() / MILLIS_PER_SECOND
        // Uses the default locale, so 1234 ms becomes "1.23", or "1,23" in comma-decimal locales.
        return String.format("%.2f", seconds)
    }

    private const val MILLIS_PER_SECOND = 1000.0
}
