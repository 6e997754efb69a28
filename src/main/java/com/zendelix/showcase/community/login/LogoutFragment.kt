package com.zendelix.showcase.community.login

import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.framework.BaseFragment

/**
 * Signs out without a view of its own (the SDK signs out at the server and removes the user's data
 * from the device) and reports it to its parent's [LogoutCallbacks].
 */
class LogoutFragment : BaseFragment() {

    interface LogoutCallbacks {

        /**
         * A null result reports nothing; onLogoutComplete only ever gets a non-null result.
         */
        fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
            result?.let { onLogoutComplete(fragment, it) }
        }

        fun onLogoutComplete(fragment: LogoutFragment, result: LogoutResult) {
        }
    }

    @Inject
    private var callbacks: LogoutCallbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is never shown as a dialog; it only runs the sign-out and reports it.
        showsDialog = false

        // The callbacks hear of it only once the SDK's sign-out has answered.
        RepositoryManager.instance(requireContext()).logoutUser().async {
            callbacks?.onLogoutResult(this, LogoutResult())
        }
    }

    companion object factory {

        @JvmStatic
        fun newInstance(): LogoutFragment {
            return LogoutFragment()
        }
    }
}
