/*
 * Intercepts app-scheme links that a web login page navigates to and turns them into native login,
 * activation, account-merge, single sign-on and account-switch flows. It plugs into the base web
 * view through handleUrl and createForUrl, and the pages can also report clicks through a
 * JavaScript bridge. Child LoginFragment2 and LogoutFragment instances report back through the two
 * callback interfaces. Single sign-on results arrive from a page link, from the Google host link
 * or from onActivityResult, and all of them end in showMergeFragment. The merge token is stored in
 * the arguments by create and copied forward by createForUrl, so every page in the chain can read
 * it.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.zendelix.showcase.R as NavigationR
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.community.login.LoginFragment2
import com.zendelix.showcase.community.login.LogoutFragment
import com.zendelix.showcase.community.login.SingleSignOnHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.R

/**
 * A web view fragment that handles the community login and account merge routines.
 */
class WebLoginFragment : WebViewFragment(), LoginFragment2.LoginCallbacks, LogoutFragment.LogoutCallbacks {

    /**
     * Returns true only when the scheme matches one of the two app schemes, the host matches the
     * viewranger host or the formatted Google host, and a branch below matches; otherwise it
     * returns false and the URL is left to the caller.
     */
    protected override fun handleUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false

        val urlScheme = getString(NavigationR.string.app__url_scheme)
        val genericScheme = requireContext().getString(R.string.app_uri_scheme_generic)
        val viewrangerHost = requireContext().getString(R.string.app_uri_host_viewranger)
        val string = requireContext().getString(R.string.app_uri_host_single_sign_on_platform)
        // Fills the single sign-on host template with Google's raw provider value to get the host
        // string that the Google branch compares against.
        val hostGoogle = String.format(string, SingleSignOnProvider.GOOGLE.mRawValue)

        if (uri.scheme.equals(urlScheme, ignoreCase = true)
            || uri.scheme.equals(genericScheme, ignoreCase = true)
        ) {
            if (uri.host.equals(viewrangerHost, ignoreCase = true)
                || uri.host.equals(hostGoogle, ignoreCase = true)
            ) {
                // Branches are tested in order, so path checks win over the Google host check: a
                // Google-host link whose path is "/activate" runs the activate branch, and
                // "/merge/later" on either host pops to the root.
                when {
                    "/merge/later".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("merge_later")
                        navigationHost.popToRoot()
                    }
                    "/login/zendelix".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("login_clicked")
                        setToolbarTitle(uri.getQueryParameter("email"))
                    }
                    "/activate".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("activate_success")

                        // Try to extract LoginResponse data
                        LoginModule.fetchUsername(webView) { loginBody, loginToken ->
                            if (!FragmentUtils.isAttached(this)) {
                                return@fetchUsername
                            }

                            // Login proceeds only when both values were extracted; the added
                            // LoginFragment2 later reports through onLoginResult.
                            if (loginBody != null && loginToken != null) {
                                childFragmentManager.beginTransaction()
                                    .add(LoginFragment2.newInstance(loginBody, loginToken, false), null)
                                    .commit()
                            } else {
                                Logger2.error(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                                navigationHost.popToRoot()
                            }
                        }
                    }
                    "/merge/success".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("merge_success")
                        // Request a community sync
                        RepositoryManager.instance(context).requestCommunitySync()
                        // Refresh the community
                        navigationHost.refresh()
                        // Open community only if it's not in the nav stack
                        if (!navigationHost.hasModule("community")) {
                            // The check keeps a second community module from being pushed when one
                            // is already on the navigation stack.
                            navigationHost.openModule(MyPageModule.newInstance(), null)
                        }
                    }
                    "/singleSignOnUser".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("sso_login_clicked")
                        // A null callback means no notice is given when the cookie removal
                        // completes.
                        CookieManager.getInstance()?.removeAllCookies(null)
                        // Try to extract LoginResponse data
                        LoginModule.fetchSsoProvider(webView) { provider, state ->
                            if (!FragmentUtils.isAttached(this)) {
                                return@fetchSsoProvider
                            }
                            when {
                                provider != null && state != null -> {
                                    // Handle sso login
                                    showMergeFragment(provider.to(state))
                                }
                                else -> {
                                    Logger2.error(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                                    navigationHost.popToRoot()
                                }
                            }
                        }
                    }
                    hostGoogle.equals(uri.host, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("sso_login_clicked")
                        // When no pending login exists, no sheet is shown, but the URL still
                        // counts as handled because the method returns true.
                        SingleSignOnHelper.getPendingSsoLogin(this)?.let {
                            showMergeFragment(it)
                        }
                    }
                    "/switchAccount".equals(uri.path, ignoreCase = true) -> {
                        AnalyticsTracker.Analytics.trackEvent("switchAccount")
                        // Open the logout fragment.
                        // Once the user is logged out, reset back to the merge dialog.
                        childFragmentManager.beginTransaction()
                            .add(LogoutFragment.newInstance(), null)
                            .commit()
                    }
                    else -> return false
                }

                // Reached by every matching branch except the else branch, so those URLs are
                // consumed and not loaded by the web view.
                return true
            }
        }

        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Allow the webpage to talk to the app
        webView?.also {
            // Removing the name first means only the new bridge, bound to the current handler,
            // stays exposed to page scripts.
            it.removeJavascriptInterface("ViewrangerPage")
            it.addJavascriptInterface(AccountClickBridge(getHandler()), "ViewrangerPage")
        }

        // Every page load skips the cache and goes to the network.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val context = requireContext()
        // A null result, for example from a request the helper does not handle, shows nothing.
        val result = SingleSignOnHelper.handleActivityResult(context, requestCode, resultCode, data)

        result?.also {
            showMergeFragment(it)
        }
    }
    
    /**
     * Opens the login sheet with the provider and state pair, together with the merge token taken
     * from the arguments, which may be null.
     */
    private fun showMergeFragment(ssoLoginResult: Pair<SingleSignOnProvider, String>) {
        val dialog = LoginBottomSheetFragment
            .create(ssoCredentials = ssoLoginResult, mergeToken = arguments?.getString("viewranger_merge_token"))
        showDialog(dialog, null)
    }

    /**
     * Despite its name, this sets no title: it prepares the community login for a non-null email
     * and then shows the login sheet with only the merge token.
     */
    private fun setToolbarTitle(email: String?) {
        if (email != null) {
            oa().communityX().user().prepareLogin(email)
        }

        val dialog = LoginBottomSheetFragment.create(mergeToken = arguments?.getString("viewranger_merge_token"))
        showDialog(dialog, null)
    }

    /**
     * Copies every existing argument, including the merge token, and then replaces "url", so the
     * next page keeps the same login context.
     */
    override fun createForUrl(url: String?): WebViewFragment {
        val arguments = Bundle()
        getArguments()?.also { arguments.putAll(it) }
        arguments.putString("url", url)

        val webViewFragment = WebLoginFragment()
        webViewFragment.setArguments(arguments)
        return webViewFragment
    }

    /**
     * The result value is not read; a login leads to the same refresh and community opening as a
     * successful merge.
     */
    override fun onLoginResult(fragment: LoginFragment2, result: LoginResult?) {
        // Refresh the community
        navigationHost.refresh()

        // Open community only if it's not in the nav stack.
        if (!navigationHost.hasModule("community")) {
            navigationHost.openModule(MyPageModule.newInstance(), null)
        }
    }

    /**
     * Removes the finished logout fragment, then asks for a fresh merge URL limited to Google
     * sign-on, using the resource flag for whether single sign-on is enabled.
     */
    override fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
        // Reload the merge page and show the login dialog again.
        childFragmentManager.beginTransaction().remove(fragment).commit()

        val self = this
        oa().communityX()
            .getViewrangerMergeUrl(
                false,
                arguments?.getString("viewranger_merge_token"),
                resources.getBoolean(NavigationR.bool.community__single_sign_on__enabled),
                setOf(SingleSignOnProvider.GOOGLE)
            )
            .async { url: String ->
                if (!FragmentUtils.isAttached(self)) {
                    // The result may arrive after the fragment has detached, so loading and
                    // dialogs are skipped in that case.
                    return@async
                }
                // Cookies are cleared before the new merge page loads, and the sheet is then
                // reopened without prefilling an email.
                CookieManager.getInstance()?.removeAllCookies(null)
                self.loadUrl(url)
                self.setToolbarTitle(null)
            }
    }

    /**
     * WebView calls JavaScript interface methods on a background thread, so the bridge posts the
     * tracking work to the fragment's handler.
     */
    private class AccountClickBridge(private val handler: Handler) {

        @JavascriptInterface
        fun notifyAccountClick(isMergeAction: Boolean) {
            handler.post { trackAccountClick(isMergeAction) }
        }

        companion object {
            /**
             * A true flag is logged as "merge_clicked" and false as "activate_clicked".
             */
            private fun trackAccountClick(isMergeAction: Boolean) {
                AnalyticsTracker.Analytics.trackEvent(if (isMergeAction) "merge_clicked" else "activate_clicked")
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(token: String?, title: String?, url: String?): WebLoginFragment {
            val arguments = Bundle().apply {
                putString("viewranger_merge_token", token)
                putString("url", url)
                putString("module_title", title)
            }
            return WebLoginFragment().apply { setArguments(arguments) }
        }
    }
}
