package com.zendelix.showcase.trackrecorder

import android.content.Context

/**
 * Keeps how the recording follows its template (none, shown as a template, or navigated) in the
 * tracking settings, where the recorder's screens read it.
 */
class TemplateModeController(context: Context) {

    private val settings = TrackingSettings(context)

    fun setMode(mode: TrackRecorder.TemplateMode) {
        // Written to the shared tracking preferences, so their registered listeners hear of the
        // change.
        settings.saveTemplateMode(mode)
    }
}
