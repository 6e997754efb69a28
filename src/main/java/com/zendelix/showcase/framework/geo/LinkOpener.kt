package com.zendelix.showcase.framework.geo

/**
 * Puts texts that the user typed into the app's links and labels.
 */
object LinkOpener {

    /**
     * The text as one line: line breaks, tabs and runs of spaces become single spaces, the ends
     * trimmed; null gives "".
     */
    @JvmStatic
    fun escape(text: String?): String = text?.trim()?.replace(Regex("\\s+"), " ") ?: ""
}
