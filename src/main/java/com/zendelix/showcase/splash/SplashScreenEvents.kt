package com.zendelix.showcase.splash

import android.content.Intent
import android.content.IntentFilter

/**
 * The local broadcasts of [SplashScreenDialog]: shown (on every resume) and dismissed.
 */
object SplashScreenEvents {

    /**
     * Receivers match these exact strings, so a changed value reaches no receiver registered with
     * the old one.
     */
    const val ACTION_SHOWN = "com.zendelix.showcase.splash.SHOWN"
    const val ACTION_DISMISSED = "com.zendelix.showcase.splash.DISMISSED"

    /**
     * Sent on every resume, so a receiver can get SHOWN several times before one DISMISSED.
     */
    @JvmStatic
    fun createShownIntent(): Intent = Intent(ACTION_SHOWN)

    @JvmStatic
    fun createDismissedIntent(): Intent = Intent(ACTION_DISMISSED)

    /** Both events, for a receiver that follows whether the splash is showing. */
    @JvmStatic
    fun createIntentFilter(): IntentFilter = IntentFilter(ACTION_SHOWN).apply { addAction(ACTION_DISMISSED) }
}
