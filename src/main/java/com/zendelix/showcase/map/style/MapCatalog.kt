package com.zendelix.showcase.map.style

/**
 * What a map style is made of; the routing sources name the path networks that routes along this
 * map are planned on.
 */
class MapCatalog(val routingSources: List<String>)
