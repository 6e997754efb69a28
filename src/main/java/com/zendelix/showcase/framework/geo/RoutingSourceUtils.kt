package com.zendelix.showcase.framework.geo

import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.showcase.map.style.MapCatalog

/**
 * The routing sources of a map, as the SDK's routing and navigation queries take them.
 */
object RoutingSourceUtils {

    /**
     * Each catalog entry is wrapped as is; the set keeps the catalog's order.
     */
    @JvmStatic
    fun getRoutingSources(catalog: MapCatalog): Set<RoutingModule.RoutingSource> =
        catalog.routingSources.map { RoutingModule.RoutingSource(it) }.toSet()
}
