package com.zendelix.showcase.framework.geo

import java.text.NumberFormat

/**
 * Numbers in the device locale's notation, e.g. "1,234.5".
 */
object NumberFormatter {

    /** The value with at most [maxFractionDigits] decimals (none by default). */
    @JvmStatic
    @JvmOverloads
    fun format(value: Double, maxFractionDigits: Int = 0): String {
        // A new instance per call, because NumberFormat is not thread-safe. It also picks up a
        // changed default locale.
        val format = NumberFormat.getNumberInstance()
        format.maximumFractionDigits = maxFractionDigits
        return format.format(value)
    }
}
