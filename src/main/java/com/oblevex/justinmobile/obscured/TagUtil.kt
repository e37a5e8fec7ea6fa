package com.oblevex.justinmobile.obscured

object TagUtil {
    private val prefix = ""

    private val offset = 0
    private val maxLength = 23

    // Names longer than the limit are cut to one character below it
    @JvmStatic
    fun buildTag(name: String): String {
        // Example: a 30-character name is cut to its first 22 characters, because the limit is 23
        // and offset is 0.
        val baseTag = if (name.length > maxLength - offset)
            name.substring(0, maxLength - offset - 1)
        else
            name

        return prefix + baseTag
    }

    @JvmStatic
    fun tagFor(cls: Class<*>) = buildTag(cls.simpleName)
}
