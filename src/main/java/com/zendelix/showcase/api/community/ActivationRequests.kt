package com.zendelix.showcase.api.community

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.showcase.framework.geo.FragmentUtils

/**
 * Requests about the activation of a registered account.
 */
object ActivationRequests {

    /**
     * Asks the server to send the activation mail of the user named in the arguments
     * (`login_user_name`) again; the listener gets the answer, null when the server could not be
     * asked, and nothing once the fragment is gone.
     *
     * @param resend whether the mail is sent again (false asks for nothing and answers null)
     */
    @JvmStatic
    fun requestResult(fragment: Fragment, arguments: Bundle?, resend: Boolean, listener: ResultListener<ResendActivationResult?>) {
        val username = arguments?.getString("login_user_name")

        // Both cases answer at once on the caller's thread, before any request.
        if (!resend || username == null) {
            listener.onResult(null)
            return
        }

        // requireContext throws when the fragment is not attached at call time.
        OAX(fragment.requireContext()).communityX().user().resendActivation(username).async { result ->
            if (FragmentUtils.isAttached(fragment)) {
                listener.onResult(result)
            }
        }
    }
}
