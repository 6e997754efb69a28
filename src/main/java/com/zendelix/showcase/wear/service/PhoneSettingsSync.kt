package com.zendelix.showcase.wear.service

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.format.OoiFormatter
import com.zendelix.units.UnitSystem
import com.zendelix.showcase.trackrecorder.TrackRecorder2
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject

/**
 * Phone settings that are shared with the wear device.
 */
class PhoneSettingsSync : ServiceDataProvider("phone_settings"), SharedPreferences.OnSharedPreferenceChangeListener {

    private var recorder: TrackRecorder2? = null

    public override fun encodeSettings(context: Context): ByteArray? {
        val tr: TrackRecorder2 = getRecorder(context)
        try {
            with(JSONObject()) {
                put("modelId", modelId)
                put(
                    "imperial_units",
                    OoiFormatter.create(context).unitSystem == UnitSystem.IMPERIAL
                )
                put("tts", if (tr.textToSpeech) "1" else "0")
                return toString().toByteArray()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Null means no settings could be encoded.
            return null
        }
    }

    fun handleRequest(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // The wear device sends the new tts state, which is applied and sent back.
        val newTtsState = StringPayload(requestPackage.payload).string == "1"
        getRecorder(context).setTextToSpeech(newTtsState)
        // The reply uses the same "1"/"0" form that encodeSettings writes for "tts".
        requestHandler.sendResponse(requestPackage, StringPayload(if (newTtsState) "1" else "0"))
    }

    private fun getRecorder(context: Context): TrackRecorder2 {
        // The recorder is created once and cached, so the preference listener is registered only
        // on first use and never twice.
        return recorder ?: TrackRecorder2(context).also {
            recorder = it
            TrackRecorder2.registerListener(context, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Every preference change, whatever its key, marks the settings as changed.
        notifyChanged()
    }

}
