package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap

/**
 * Loads bitmaps that the SDK cannot load by itself, e.g. icons the app draws.
 */
interface PluggableBitmapLoader {

    /**
     * @param source the URL or icon id of the bitmap
     * @return the bitmap of the given size, or null when the loader has none
     */
    fun loadBitmap(source: String, width: Int, height: Int): Bitmap?
}

/**
 * Holds the app's [PluggableBitmapLoader].
 */
object PluggableBitmapCreatorFactory {

    /**
     * The app may set the loader on one thread while the loader threads read it; volatile makes
     * the latest one visible to later loads.
     */
    @Volatile
    var pluggableBitmapLoader: PluggableBitmapLoader? = null
}
