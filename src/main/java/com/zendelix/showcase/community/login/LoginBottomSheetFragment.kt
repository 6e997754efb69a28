/*
 * A bottom-sheet dialog that handles community login. It hosts an email login child and, when the
 * single sign-on resource flag is on, a single sign-on child, and it runs the login itself in a
 * child fragment tagged "login_fragment" that has no view container. create stores every option in
 * the arguments bundle. onCreateView adds the entry children once, and onActivityCreated may start
 * a login straight from the arguments. Results reach onLoginResult, which removes the login child,
 * clears the busy state and posts the rest of the handling. mergeToken is shared by the login flow
 * and the ViewRanger merge flow, and activity results with request code 491 feed that merge flow.
 */
package com.zendelix.showcase.community.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.zendelix.framework.utils.NetworkUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.LoginModule
import com.zendelix.showcase.modules.PendingActivationFragment
import com.zendelix.showcase.modules.WebLoginFragment
import com.zendelix.showcase.modules.WebViewFragment
import com.zendelix.showcase.R

/**
 * Acts as the callback target for its own children: the login child reports through
 * LoginCallbacks, and the email and single sign-on children report through their Listener
 * interfaces.
 */
class LoginBottomSheetFragment : SheetDialogFragment(),
        LoginFragment2.LoginCallbacks,
        EmailLoginFragment.Listener,
        SingleSignOnFragment.Listener {

    companion object {

        /**
         * Every parameter is optional. Credential pairs are stored only when non-null, while the
         * booleans, target menu item, merge intent and merge token are always written, so absent
         * strings read back as null.
         */
        @JvmStatic
        fun create(
            credentials: Pair<String, String>? = null,
            ssoCredentials: Pair<SingleSignOnProvider, String>? = null,
            waitForProfileSync: Boolean = false,
            showCloseButton: Boolean = false,
            targetMenuItem: String? = null,
            loginToMergeViewRangerAccountIntent: Intent? = null,
            mergeToken: String? = null,
        ): LoginBottomSheetFragment {
            val args = Bundle()

            if (credentials != null) {
                args.putString("login_user_name", credentials.first)
                args.putString("login_password", credentials.second)
            }

            if (ssoCredentials != null) {
                args.putSerializable("login_single_sign_on_provider", ssoCredentials.first)
                args.putString("login_single_sign_on_token", ssoCredentials.second)
            }

            args.putBoolean("wait_for_profile_sync", waitForProfileSync)
            args.putBoolean("show_close_button", showCloseButton)
            args.putString("target_menu_item", targetMenuItem)

            args.putParcelable("login_merge_viewranger_account_intent", loginToMergeViewRangerAccountIntent)
            args.putString("viewranger_merge_token", mergeToken)

            // The options travel in the arguments rather than in fields, so the system can
            // recreate the fragment with the same bundle.
            return LoginBottomSheetFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Injected through BaseFragment.Inject and told about a login result at the end of the posted
     * handling in onLoginResult, unless that handling returns early.
     */
    @BaseFragment.Inject
    private var listener: LoginFragment2.LoginCallbacks? = null

    private var loadingView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null

    /**
     * Read from the arguments in onCreateView and overwritten when a merge activity returns
     * RESULT_OK; when set, a successful login moves into the merge flow instead of closing the
     * sheet.
     */
    private var mergeToken: String? = null

    /**
     * While busy the sheet cannot be cancelled, so the user cannot dismiss it during a running
     * login. INVISIBLE keeps the content's space, so the sheet keeps its size while the loading
     * view shows.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            isCancelable = false

            loadingView?.state = LoadingStateView.State.BUSY
            contentContainer?.visibility = View.INVISIBLE
        } else {
            isCancelable = true

            loadingView?.state = LoadingStateView.State.IDLE
            contentContainer?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_login_bottom_sheet_dialog, inflater, container)
        AnalyticsTracker.trackScreen(null, this)

        loadingView = binder.findView(R.id.loading_state)
        contentContainer = binder.findView(R.id.content_container)

        val headerImageView = binder.findView(R.id.login_community_header) as ImageView
        val context = requireContext()
        val isLandscape = LayoutHelper.isLandscape(context)
        // In landscape the header image is removed from the layout to save vertical space.
        if (isLandscape) {
            headerImageView.visibility = View.GONE
        }

        (binder.findView(R.id.button_close) as View?)?.apply {
            // The close button is shown only when create was called with showCloseButton = true;
            // the nullable cast skips the whole block if the layout has no such view.
            visibility = if (arguments?.getBoolean("show_close_button", false) == true) View.VISIBLE else View.GONE
            setOnClickListener { onCloseButtonClick(it) }
        }

        mergeToken = arguments?.getString("viewranger_merge_token")

        // After recreation the child fragment manager restores its children, so this check stops
        // the entry fragments from being added a second time.
        if (childFragmentManager.findFragmentByTag("login_email_fragment") == null) {
            @Suppress("DEPRECATION")
            val loginToMergeViewRangerAccountIntent =
                    arguments?.getParcelable<Parcelable>("login_merge_viewranger_account_intent") as? Intent

            val transaction = childFragmentManager.beginTransaction()
            val emailLoginFragment = EmailLoginFragment.newInstance(loginToMergeViewRangerAccountIntent, mergeToken)
            transaction.add(R.id.fragment_container, emailLoginFragment, "login_email_fragment")

            // With single sign-on enabled its options are shown first and the email login stays hidden
            val hasSso = resources.getBoolean(R.bool.community__single_sign_on__enabled)
            // In the same transaction the email child is hidden and the single sign-on child is
            // added over it; onEmailLogin later swaps them.
            if (hasSso) {
                transaction.hide(emailLoginFragment).add(
                        R.id.fragment_container,
                        SingleSignOnFragment.newInstance(loginToMergeViewRangerAccountIntent, mergeToken),
                        "login_single_sign_on_fragment")
            }

            if (FragmentUtils.isAttached(this)) {
                transaction.commit()
            }
        }

        // The busy state follows from whether a login child exists, so a sheet recreated while a
        // login is still running shows the loading view again.
        setLoading(childFragmentManager.findFragmentByTag("login_fragment") != null)

        return binder.root
    }

    private fun onCloseButtonClick(view: View) {
        dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Automatic login runs only on the first creation; after recreation a login child would
        // already be restored. Credentials win over single sign-on, because of the early return.
        if (savedInstanceState == null) {
            val name = arguments?.getString("login_user_name")
            val password = arguments?.getString("login_password")

            if (name != null && !name.isBlank() && password != null && !password.isBlank()) {
                loginWithCredentials(Pair(name, password))
                return
            }

            val provider = arguments?.getSerializable("login_single_sign_on_provider") as? SingleSignOnProvider
            val token = arguments?.getString("login_single_sign_on_token")

            if (provider != null && token != null && !token.isBlank()) {
                loginWithSingleSignOn(Pair(provider, token))
            }
        }
    }

    /**
     * Blank input is dropped before the busy state is set; for example ("anna", " ") returns
     * without any visible change.
     */
    private fun loginWithCredentials(credentials: Pair<String, String>?) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        if (credentials == null || credentials.first.isBlank() || credentials.second.isBlank()) {
            return
        }

        setLoading(true)

        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false

        // Added with no container and the tag that onCreateView checks to restore the busy state.
        childFragmentManager.beginTransaction()
                .add(LoginFragment2.newInstance(
                        credentials.first,
                        credentials.second,
                        waitForProfileSync),
                        "login_fragment")
                .commit()
    }

    /**
     * Same flow as loginWithCredentials, but the login child is built from a provider and token,
     * and only the token is checked for blankness.
     */
    private fun loginWithSingleSignOn(credentials: Pair<SingleSignOnProvider, String>?) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        if (credentials == null || credentials.second.isBlank()) {
            return
        }

        val provider = credentials.first
        val token = credentials.second

        setLoading(true)

        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false

        childFragmentManager.beginTransaction()
                .add(LoginFragment2.newSsoInstance(
                        provider,
                        token,
                        waitForProfileSync),
                        "login_fragment")
                .commit()
    }

    /**
     * Used for results from SingleSignOnHelper. Instead of logging in inside the sheet, it closes
     * the sheet and opens the native sign-on module with the provider and ID token.
     */
    private fun navigateToSingleSignOn(credentials: Pair<SingleSignOnProvider, String>?) {
        if (credentials == null || credentials.second.isBlank()) {
            return
        }

        val provider = credentials.first
        val token = credentials.second
        dismiss()

        navigationDelegate.navigateTo(LoginModule.newNativeSignOn(
                OAX(requireContext()),
                provider = provider,
                idToken = token), null)
    }

    override fun onLoginResult(fragment: LoginFragment2, result: LoginResult?) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        val targetMenuItem = arguments?.getString("target_menu_item")

        // The login child is removed and the busy state cleared at once, before the deferred
        // handling below runs.
        childFragmentManager.beginTransaction().remove(fragment).commit()
        setLoading(false)

        // The rest runs on a later pass of the main loop. If there is no navigator, it returns and
        // nothing else happens, including the listener call.
        Handler().post {
            val navigator = navigationDelegate ?: return@post

            if (result != null) {
                if (result.isSuccess) {
                    AnalyticsTracker.trackLogin()

                    // With a pending merge token, a successful login starts the merge URL request
                    // and returns, so the sheet stays open and the listener is not called.
                    mergeToken?.let {
                        handleViewRangerResult(Activity.RESULT_OK, null, it, navigator)

                        return@post
                    }

                    dismiss()

                    // The target item is selected only when it is not already selected, which
                    // avoids a second selection.
                    if (targetMenuItem != null && !navigator.isMenuItemSelected(targetMenuItem)) {
                        navigator.selectMenuItem(targetMenuItem)
                    }
                } else {
                    if (result.type == LoginResult.Type.NOT_ACTIVATED) {
                        dismiss()

                        // The user name comes from the login child's own arguments; without it the
                        // block returns before navigating and before notifying the listener.
                        val userName = fragment.arguments?.getString("login_user_name") ?: return@post
                        navigator.navigateTo(PendingActivationFragment.newInstance(userName), null)
                    } else if (result.type == LoginResult.Type.NETWORK_ERROR) {
                        // Defaults to the server message and switches to the no-internet message
                        // only when the device reports being offline.
                        var message = getString(R.string.no_server_connect)
                        if (!NetworkUtils.isOnline(context)) {
                            message = getString(R.string.no_internet_connect)
                        }

                        showDialog(AlertDialogFragment.builder().message(message)
                                .positiveButton(getString(R.string.ok)).build(), null)
                    } else {
                        val message = result.message ?: getString(R.string.unknown_error)

                        showDialog(AlertDialogFragment.builder().message(message)
                                .positiveButton(getString(R.string.ok)).build(), null)
                    }
                }
            } else {
                // A null result is reported to the user as a missing internet connection.
                showDialog(AlertDialogFragment.builder()
                        .message(getString(R.string.no_internet_connect))
                        .positiveButton(getString(R.string.ok))
                        .build(), null)
            }

            listener?.onLoginResult(fragment, result)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 491 is the request code used by both onViewRangerActivate methods. Any other code is
        // handed to SingleSignOnHelper, which yields a provider/token pair or null.
        if (requestCode == 491) {
            handleViewRangerResult(resultCode, data, null, navigationDelegate)
        } else {
            val context = requireContext()
            SingleSignOnHelper.handleActivityResult(context, requestCode, resultCode, data)?.let {
                navigateToSingleSignOn(it)
            }
        }
    }

    /**
     * Called from onActivityResult with the result intent, or from onLoginResult with the stored
     * token and no intent.
     */
    private fun handleViewRangerResult(
        resultCode: Int,
        data: Intent?,
        token: String?,
        navigator: BaseFragment.Navigator,
    ) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // The intent's "token" extra wins over the passed token. For example, data null
                // and token "abc" gives mergeToken "abc"; if both are null, no URL request is
                // made.
                mergeToken = data?.getStringExtra("token") ?: token

                mergeToken?.let {
                    // The merge URL is fetched asynchronously with the single sign-on flag and
                    // GOOGLE as the only offered provider, and the callback opens the web login.
                    OAX(requireContext()).communityX().getViewrangerMergeUrl(
                        false,
                        mergeToken,
                        resources.getBoolean(R.bool.community__single_sign_on__enabled),
                        setOf(SingleSignOnProvider.GOOGLE),
                    ).async { url -> onViewRangerMergeUrl(navigator, url) }
                }
            }
            // Result codes 3531 and 3533 each show their own toast. Every other code, including
            // RESULT_CANCELED, shows the unknown-error toast.
            3531 -> Toast.makeText(
                requireContext(),
                getString(R.string.transfer_viewranger_connect_error),
                Toast.LENGTH_SHORT).show()
            3533 -> Toast.makeText(
                requireContext(),
                getString(R.string.viewranger_loggedin_sure),
                Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(
                requireContext(),
                getString(R.string.error_unknown),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun onViewRangerMergeUrl(navigator: BaseFragment.Navigator, url: String?) {
        val webLoginFragment = WebLoginFragment.create(
                mergeToken,
                getString(R.string.viewranger_merge_profile),
                url)
        // Pops at most one back-stack entry before pushing the web login screen, so that screen
        // replaces the current top entry.
        if (navigator.canNavigateBack()) {
            navigator.popBackStack()
        }
        navigator.navigateTo(webLoginFragment, null)
    }


    /**
     * The call is ignored if either value is null; loginWithCredentials then rejects blank values.
     */
    override fun onLogin(fragment: EmailLoginFragment, userName: String?, password: String?) {
        if (userName != null && password != null) {
            loginWithCredentials(Pair(userName, password))
        }
    }

    /** Opens the web page where a new password is asked for. */
    override fun onForgotPassword(fragment: EmailLoginFragment) {
        dismiss()
        val url = OAX(requireContext()).community().user().getResetPasswordUrl(false, "")
        navigationDelegate.navigateTo(WebViewFragment.newInstance(url, getString(R.string.login_forgot_password)), null)
    }

    /**
     * Leads to the same registration screen as onRegister from the email child.
     */
    fun onEmailSignUpRequested(fragment: EmailLoginFragment) {
        dismiss()
        navigationDelegate.navigateTo(LoginModule.newRegistration(OAX(requireContext())), null)
    }


    override fun onRegister(fragment: EmailLoginFragment) {
        dismiss()
        navigationDelegate.navigateTo(LoginModule.newRegistration(OAX(requireContext())), null)
    }

    override fun onViewRangerActivate(fragment: EmailLoginFragment, intent: Intent) {
        // The result comes back through onActivityResult under request code 491 and enters
        // handleViewRangerResult.
        startActivityForResult(intent, 491)
    }

    override fun onEmailLogin(fragment: SingleSignOnFragment) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        // Returns without change unless both entry children exist.
        val emailLoginFragment = childFragmentManager.findFragmentByTag("login_email_fragment")
                ?: return

        val singleSignOnFragment = childFragmentManager
                .findFragmentByTag("login_single_sign_on_fragment") ?: return

        // The swap goes on the back stack, so Back shows the single sign-on options again instead
        // of closing the sheet.
        childFragmentManager.beginTransaction()
                .show(emailLoginFragment)
                .hide(singleSignOnFragment)
                .addToBackStack(null)
                .commit()
    }

    override fun onViewRangerActivate(fragment: SingleSignOnFragment, intent: Intent) {
        // Unlike the email variant, this one checks connectivity before starting the activity.
        if (NetworkUtils.isOnline(requireContext())) {
            startActivityForResult(intent, 491)
        } else {
            showDialog(AlertDialogFragment.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build(), null)
        }
    }

    override fun onSingleSignOnLogin(fragment: SingleSignOnFragment, provider: SingleSignOnProvider) {
        if (NetworkUtils.isOnline(requireContext())) {
            when (provider) {
                SingleSignOnProvider.GOOGLE -> {
                    // Only a non-null pair from the helper is acted on here; otherwise nothing
                    // happens in this call. Results that arrive later through onActivityResult
                    // also reach navigateToSingleSignOn.
                    SingleSignOnHelper.requestGoogleSignIn(this)?.let {
                        navigateToSingleSignOn(it)
                    }
                }
                SingleSignOnProvider.APPLE -> {
                    // Apple and Facebook close the sheet and open the direct sign-on module, each
                    // with its own title string; other providers do nothing.
                    dismiss()
                    navigationDelegate.navigateTo(LoginModule.newDirectSignOn(
                            OAX(requireContext()),
                            getString(R.string.community_login_signInWithApple),
                            SingleSignOnProvider.APPLE), null)
                }
                SingleSignOnProvider.FACEBOOK -> {
                    dismiss()
                    navigationDelegate.navigateTo(LoginModule.newDirectSignOn(
                            OAX(requireContext()),
                            getString(R.string.community_login_facebookConnect),
                            SingleSignOnProvider.FACEBOOK), null)
                }
                else -> {
                }
            }
        } else {
            showDialog(AlertDialogFragment.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build(), null)
        }
    }

    override fun onRegister(fragment: SingleSignOnFragment) {
        // Registration from the single sign-on child is allowed only when online; offline, the
        // sheet stays open and shows the no-internet dialog.
        if (NetworkUtils.isOnline(requireContext())) {
            dismiss()
            navigationDelegate.navigateTo(LoginModule.newRegistration(OAX(requireContext())), null)
        } else {
            showDialog(AlertDialogFragment.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build(), null)
        }
    }
}
