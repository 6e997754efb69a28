package com.zendelix.showcase.wear.sync

import android.content.Context
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.wear.service.PhoneSettingsSync

/**
 * The link to a paired watch. The watch is a device this host does not have: the link starts, finds
 * no watch, and sends nothing.
 */
object WearSync {

    private var applicationContext: Context? = null

    /** The phone settings the watch reads (unit system, voice output), sent again on every change. */
    private var phoneSettings: PhoneSettingsSync? = null

    @JvmStatic
    fun initialize(context: Context) {
        // The application context is kept, not the passed one, so an activity passed in is not
        // held by this object.
        applicationContext = context.applicationContext
        phoneSettings = PhoneSettingsSync().also { settings ->
            settings.changeListener = { send(settings.modelId, settings.encodeSettings(context.applicationContext)) }
            // Sends once right away, so the watch gets the current settings and not only those
            // after the first change.
            send(settings.modelId, settings.encodeSettings(context.applicationContext))
        }
    }

    /** Hands the data to the watch under its model id; with no watch it goes nowhere. */
    private fun send(modelId: String, data: ByteArray?) {
        // The bytes are decoded with the platform default charset, for the log only.
        AppLogger.debug("no watch, not sent: $modelId ${data?.let { String(it) }}")
    }

    /** The phone map's style, for the watch's map; with no watch it goes nowhere. */
    @JvmStatic
    fun sendMapStyle(context: Context, style: com.mapbox.mapboxsdk.maps.Style.Builder) {
        applicationContext = context.applicationContext
    }
}
