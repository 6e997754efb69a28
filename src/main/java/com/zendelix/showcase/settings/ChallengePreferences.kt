/*
 * Keeps one flag in the app's private preferences: setIntroShown writes it and shouldShowIntro
 * reads it inverted, so the intro counts as pending until the flag is stored as true.
 */
package com.zendelix.showcase.settings

import android.content.Context

/**
 * The challenges' settings on the device: whether the user has seen the challenges' introduction
 * (then the challenges open directly).
 */
class ChallengePreferences(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("challenge_preferences", Context.MODE_PRIVATE)

    /** @return whether the introduction is still to be shown; once shown, the challenges open directly */
    fun shouldShowIntro(): Boolean {
        return !preferences.getBoolean(KEY_INTRO_SHOWN, false)
    }

    fun setIntroShown(shown: Boolean) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next shouldShowIntro already sees it. Passing false brings the intro back.
        preferences.edit().putBoolean(KEY_INTRO_SHOWN, shown).apply()
    }

    private companion object {
        const val KEY_INTRO_SHOWN = "intro_shown"
    }
}
