package com.zendelix.showcase.wear.sync

import android.content.Context

/**
 * The link to a paired watch. The watch is a device this host does not have: the link starts, finds
 * no watch, and sends nothing.
 */
object WearSync {

    private var applicationContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    /** The phone map's style, for the watch's map; with no watch it goes nowhere. */
    @JvmStatic
    fun sendMapStyle(context: Context, style: com.mapbox.mapboxsdk.maps.Style.Builder) {
        applicationContext = context.applicationContext
    }
}
