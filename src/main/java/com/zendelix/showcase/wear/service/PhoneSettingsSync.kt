/*
 * Converts phone settings into a JSON byte array for the wear device, and applies the TTS on/off
 * requests the wear device sends. Both encodeSettings and handleRequest go through getRecorder. On
 * first use, getRecorder creates one TrackingSettings and registers this object as a preference
 * listener. After that, any preference change calls notifyChanged.
 */
package com.zendelix.showcase.wear.service

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.format.OoiFormatter
import com.zendelix.units.UnitSystem
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject

/**
 * Phone settings that are shared with the wear device.
 */
class PhoneSettingsSync : ServiceDataProvider("phone_settings"), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays null until the first getRecorder call, so the listener is registered only once per
     * instance.
     */
    private var recorder: TrackingSettings? = null

    public override fun encodeSettings(context: Context): ByteArray? {
        val tr: TrackingSettings = getRecorder(context)
        try {
            with(JSONObject()) {
                put("modelId", modelId)
                put(
                    "imperial_units",
                    OoiFormatter.create(context).unitSystem == UnitSystem.IMPERIAL
                )
                // TTS is sent as the string "1" or "0", the same form handleRequest reads and
                // replies with.
                put("tts", if (tr.isTtsEnabled()) "1" else "0")
                return toString().toByteArray()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A JSON error returns null rather than a partial payload.
            return null
        }
    }

    fun handleRequest(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // The wear device sends the new tts state, which is applied and sent back.
        val newTtsState = StringPayload(requestPackage.payload).string == "1"
        // Any payload other than exactly "1", including an empty one, turns TTS off.
        getRecorder(context).setTtsEnabled(newTtsState)
        requestHandler.sendResponse(requestPackage, StringPayload(if (newTtsState) "1" else "0"))
    }

    private fun getRecorder(context: Context): TrackingSettings {
        return recorder ?: TrackingSettings(context).also {
            recorder = it
            TrackingSettings.registerListener(context, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Every key change triggers notifyChanged, not only changes to TTS.
        notifyChanged()
    }

}
