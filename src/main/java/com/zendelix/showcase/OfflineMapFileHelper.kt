package com.zendelix.showcase

import android.content.Context
import android.net.Uri
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.showcase.map.style.MapStyleUrl
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.tan

/**
 * Map pictures of an area: the map style's tile that holds the whole area, at the closest zoom.
 */
object OfflineMapFileHelper {

    private const val MAX_ZOOM = 18

    /**
     * @return the URL of the style's tile (raster tiles first) that covers [bounds], or an empty
     * URI when the style has no tiles
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun buildUrl(context: Context, style: MapStyleUrl, bounds: LatLngBounds): Uri {
        // false sorts before true and the sort is stable, so non-.pbf patterns come first in their
        // given order.
        val patterns = style.tileUrlPatterns.sortedBy { it.endsWith(".pbf") }
        val pattern = patterns.firstOrNull() ?: return Uri.EMPTY

        // The largest zoom at which the area's longitude span fits into one tile.
        val northEast = bounds.northEast
        val southWest = bounds.southWest
        // The floor keeps a point-sized area from dividing by zero; such an area, or one with a
        // negative span, starts at MAX_ZOOM. Example: a 0.5° span gives log2(720) ≈ 9.49, so zoom
        // 9.
        val span = (northEast.longitude - southWest.longitude).coerceAtLeast(1e-9)
        var zoom = floor(log2(360.0 / span)).toInt().coerceIn(0, MAX_ZOOM)
        val center = bounds.center
        var x: Int
        var y: Int
        while (true) {
            x = tileX(center.longitude, zoom)
            y = tileY(center.latitude, zoom)
            // Step out while the area's corners fall into other tiles.
            val fits = tileX(southWest.longitude, zoom) == x && tileX(northEast.longitude, zoom) == x &&
                tileY(northEast.latitude, zoom) == y && tileY(southWest.latitude, zoom) == y
            // Zoom 0 is a single tile, so the loop always ends.
            if (fits || zoom == 0) break
            zoom--
        }

        return Uri.parse(
            pattern.replace("{z}", zoom.toString())
                .replace("{x}", x.toString())
                .replace("{y}", y.toString())
        )
    }

    /** Pictures of the maps saved for offline use. */
    object MapUrlBuilder {

        /**
         * The picture of the offline map's area in the style it was saved in; null when the
         * catalog no longer has that style or the map has no area.
         */
        @JvmStatic
        fun buildUri(context: Context, offlineMap: com.zendelix.sdk.objects.offlinemap.OfflineMap): Uri? {
            val config = offlineMap.mapConfig ?: return null
            val style = com.zendelix.showcase.data.repository.MapStyleStore.getCatalog(context).value
                ?.getMapStyleUrl(context, config.name, config.style) ?: return null
            val bounds = com.zendelix.showcase.geo.BoundingBoxConverter.toLatLngBounds(offlineMap.boundingBoxes) ?: return null
            return buildUrl(context, style, bounds)
        }
    }

    /**
     * Example: longitude 0 at zoom 1 gives 1; longitude 180 gives 2, clamped to the last tile, 1.
     */
    private fun tileX(longitude: Double, zoom: Int): Int =
        floor((longitude + 180.0) / 360.0 * (1 shl zoom)).toInt().coerceIn(0, (1 shl zoom) - 1)

    private fun tileY(latitude: Double, zoom: Int): Int {
        val radians = latitude * PI / 180.0
        // Web Mercator row; latitude 0 at zoom 1 gives 1.0. Rows near the poles leave the range
        // and are clamped.
        val y = (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0 * (1 shl zoom)
        return floor(y).toInt().coerceIn(0, (1 shl zoom) - 1)
    }
}
