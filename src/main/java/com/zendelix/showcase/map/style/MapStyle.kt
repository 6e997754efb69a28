package com.zendelix.showcase.map.style

import android.content.Context

/**
 * A map style the map shows, with the catalog of what it is made of.
 */
class MapStyle(private val catalog: MapCatalog?) {

    /** The style's catalog, null when the style has none. */
    fun getCatalog(context: Context): MapCatalog? = catalog
}
