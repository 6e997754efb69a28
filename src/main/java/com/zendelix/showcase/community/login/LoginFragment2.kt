/*
 * Runs one login per fresh instance. onCreate calls login, which checks the arguments, hands the
 * credentials to the SDK, registers this fragment as a sync status listener and only then requests
 * a community sync. onStatusChanged waits until it has seen that sync running and then stopped,
 * and turns the active session and sync error into a result. Every path ends in deliver, which
 * calls the callbacks with a LoginResult that the shared mapper reads from a JSON tree.
 */
package com.zendelix.showcase.community.login

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.framework.BaseFragment

/**
 * Signs in without a view of its own: it hands the credentials to the SDK, asks for the community
 * sync that signs in with them and reports the outcome to its parent's [LoginCallbacks]. A single
 * sign-on token cannot be checked here (this build has no sign-in service of the providers), so
 * that login is reported as failed.
 */
class LoginFragment2 : BaseFragment(), RepositoryManager.SyncStatusListener {

    /**
     * A null result means no outcome is known, as after the fragment was recreated.
     */
    interface LoginCallbacks {
        fun onLoginResult(fragment: LoginFragment2, result: LoginResult?)
    }

    @Inject
    private var callbacks: LoginCallbacks? = null

    /**
     * Set once a running community sync status was seen; only a stopped status after it ends the
     * login.
     */
    private var sawRunning = false
    /**
     * Set by deliver so that statuses arriving afterwards are ignored.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = false

        if (savedInstanceState == null) {
            login()
        } else {
            // a login of an earlier instance is not followed: its outcome shows in the user
            deliver(null)
        }
    }

    private fun login() {
        val args = requireArguments()
        val userName = args.getString("login_user_name")
        val password = args.getString("login_password")

        // A provider argument (from newSsoInstance), or a blank user name or password, fails at
        // once without a sync.
        if (args.getString("login_sso_provider") != null || userName.isNullOrBlank() || password.isNullOrBlank()) {
            deliver(result(false, null, "No sign-in with this provider on this device"))
            return
        }

        // The credentials go to the SDK before the sync is asked for, so the sync can sign in with
        // them.
        OAX(requireContext()).communityX().user().prepareLogin(userName, password)

        val repositoryManager = RepositoryManager.instance(requireContext())
        // Registered before the request so that the sync's running status is not missed.
        repositoryManager.registerSyncStatusListener(this)
        repositoryManager.requestCommunitySync(SyncTrigger.USER)
    }

    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        if (authority != SyncAuthority.COMMUNITY || done) {
            return
        }

        if (syncStatus.isRunning) {
            sawRunning = true
            return
        }

        // A stopped status before any running one does not end the login.
        if (!sawRunning) {
            return
        }

        val session = OAX(requireContext()).communityX().user().activeSession
        val error = syncStatus.syncError
        deliver(
            when {
                // A session with any error but LOGIN_FAILED counts as success. With a session and
                // NETWORK_ERROR the result is success with the token. Without a session,
                // NETWORK_ERROR gives a network failure, and no error gives a login failure.
                session != null && error != SyncError.LOGIN_FAILED -> result(true, null, null, session.token)
                error == SyncError.NETWORK_ERROR -> result(false, LoginResult.Type.NETWORK_ERROR, error.userErrorMessage(requireContext()))
                else -> result(false, null, (error ?: SyncError.LOGIN_FAILED).userErrorMessage(requireContext()))
            }
        )
    }

    private fun deliver(result: LoginResult?) {
        // Set first so any status still arriving is ignored.
        done = true
        RepositoryManager.instance(requireContext()).unregisterSyncStatusListener(this)
        callbacks?.onLoginResult(this, result)
    }

    override fun onDestroy() {
        RepositoryManager.instance(requireContext()).unregisterSyncStatusListener(this)
        super.onDestroy()
    }

    companion object factory {

        @JvmStatic
        fun newInstance(userName: String, password: String, waitForProfileSync: Boolean): LoginFragment2 {
            return LoginFragment2().apply {
                arguments = Bundle().apply {
                    putString("login_user_name", userName)
                    putString("login_password", password)
                    putBoolean("wait_for_profile_sync", waitForProfileSync)
                }
            }
        }

        @JvmStatic
        fun newSsoInstance(provider: SingleSignOnProvider, token: String, waitForProfileSync: Boolean): LoginFragment2 {
            return LoginFragment2().apply {
                arguments = Bundle().apply {
                    putString("login_sso_provider", provider.mRawValue)
                    putString("login_sso_token", token)
                    putBoolean("wait_for_profile_sync", waitForProfileSync)
                }
            }
        }

        /** The outcome as the SDK reads it from JSON. */
        private fun result(success: Boolean, type: LoginResult.Type?, message: String?, token: String? = null): LoginResult {
            // Type and message may be null; put then writes a JSON null.
            val json = ObjectMappers.getSharedMapper().createObjectNode()
                .put("success", success)
                .put("type", type?.name)
                .put("message", message)
            // Only a successful login passes a token, which gives a session object holding it.
            token?.let { json.putObject("session").put("token", it) }

            return ObjectMappers.getSharedMapper().treeToValue(json, LoginResult::class.java)
        }
    }
}
