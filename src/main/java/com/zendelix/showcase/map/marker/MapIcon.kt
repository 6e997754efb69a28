package com.zendelix.showcase.map.marker

import android.content.Context
import androidx.annotation.DrawableRes

/**
 * The look of a map marker. Its symbol names the marker's image in the map style and keys the
 * drawn image in the cache, so two icons that look the same share one symbol.
 */
sealed class MapIcon {

    abstract fun cacheKey(context: Context): String

    /**
     * The symbol is the cache key itself, so cacheKey must hold everything that changes the
     * drawing. Icons that differ only in a property left out of it share one image.
     */
    fun toSymbol(context: Context): String = cacheKey(context)
}

/** A category icon (by id) on a rounded square in the colour, for tours; half size when small. */
data class RoundIcon @JvmOverloads constructor(val iconId: String?, private val fill: String?, val isSmall: Boolean = false) : MapIcon() {
    /**
     * A null colour becomes "", so BoxIcon("a", null) and BoxIcon("a", "") share the key
     * "box-a--false"; a null icon id is written into the key as "null".
     */
    val color: String get() = fill.orEmpty()

    override fun cacheKey(context: Context) = "round-$iconId-$color-$isSmall"
}

/** An icon (by id) on a rounded square in the colour, for most content. */
data class BoxIcon @JvmOverloads constructor(val iconId: String?, private val fill: String?, val isSmall: Boolean = false) : MapIcon() {
    val color: String get() = fill.orEmpty()

    override fun cacheKey(context: Context) = "box-$iconId-$color-$isSmall"
}

/** A person's picture (by image id) in a pin, with a dot in the colour of the beacon's freshness. */
data class AvatarMarkerIcon(val imageId: String, val color: String, val freshnessColor: String) : MapIcon() {
    override fun cacheKey(context: Context) = "avatar-$imageId-$color-$freshnessColor"
}

/** An image (by id) filling a rounded square in the colour. */
data class ImageMarkerIcon(val imageId: String, val color: String) : MapIcon() {
    override fun cacheKey(context: Context) = "image-$imageId-$color"
}

/** A point image (by id) with a short text on it, e.g. a waypoint's number. */
data class PointMarkerIcon(val iconId: String, val text: String) : MapIcon() {
    override fun cacheKey(context: Context) = "point-$iconId-$text"
}

/** A drawable dot of the size in pixels. */
data class DotMarkerIcon(@DrawableRes val drawableRes: Int, val size: Int) : MapIcon() {
    /**
     * Keyed by the resource's entry name, not its int id. getResourceEntryName throws
     * Resources.NotFoundException for an id that is no resource.
     */
    override fun cacheKey(context: Context) = "dot-${context.resources.getResourceEntryName(drawableRes)}-$size"
}

/** The avalanche danger levels of the upper and the lower part of a region. */
data class DangerMarkerIcon(val top: Int, val bottom: Int) : MapIcon() {
    /**
     * For example, top 3 and bottom 2 give "danger-3-2".
     */
    override fun cacheKey(context: Context) = "danger-$top-$bottom"
}
