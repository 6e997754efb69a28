package com.zendelix.showcase.community.login

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * Stand-in for the providers' sign-in on the device (Google's account picker): this build has no
 * such service, so a started sign-in fails at once (the fragment that started it says so) and no
 * activity result carries a provider's token. The web sign-on pages of the community work without it.
 */
object SingleSignOnHelper {

    /**
     * Starts the Google sign-in.
     *
     * @return the provider and its id token when they are known at once, else null
     */
    @JvmStatic
    fun requestGoogleSignIn(fragment: Fragment): Pair<SingleSignOnProvider, String>? {
        // The sign-in fails at once: it is logged, and the user sees the failure dialog over the
        // fragment.
        Logger2.log(SingleSignOnHelper::class.java.name, "No Google sign-in on this device")
        AlertDialogFragment.builder()
            .message(fragment.getString(R.string.login_with_google_failed))
            .positiveButton(fragment.getString(R.string.ok))
            .build()
            .show(fragment.childFragmentManager, null)
        // Always null, so the caller never gets a token from here and waits for no activity
        // result.
        return null
    }

    /** @return the provider and token of a sign-in that is waiting to be completed, or null */
    @JvmStatic
    fun getPendingSsoLogin(fragment: Fragment): Pair<SingleSignOnProvider, String>? {
        // No sign-in is ever pending here.
        return null
    }

    /** @return the provider and its id token that the sign-in's activity result carries, or null */
    @JvmStatic
    fun handleActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Pair<SingleSignOnProvider, String>? {
        // No activity result carries a token here, whatever the request and result codes.
        return null
    }
}
