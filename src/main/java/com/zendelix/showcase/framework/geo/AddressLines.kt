package com.zendelix.showcase.framework.geo

import com.zendelix.address.AddressSource

/**
 * The address in lines: street and house number, then with [line2] zip code and town, then with
 * [line3] the country. Blank parts and lines are left out.
 */
fun AddressSource.formatAddress(line2: Boolean, line3: Boolean): String {
    val lines = mutableListOf(listOf(street, housenumber))
    if (line2) {
        lines.add(listOf(zipcode, town))
    }
    if (line3) {
        lines.add(listOf(country))
    }
    // Null or blank parts are dropped before trimming, so !! never fails. A line whose parts are
    // all blank is left out, e.g. street "Main St" with no house number gives "Main St".
    return lines.map { parts -> parts.filterNot { it.isNullOrBlank() }.joinToString(" ") { it!!.trim() } }
        .filter { it.isNotEmpty() }
        .joinToString("\n")
}
