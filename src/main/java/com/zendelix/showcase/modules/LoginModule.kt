/*
 * Runs the login and registration pages in a WebView and turns redirects to the app's URL schemes
 * into native steps. handleUrl checks the redirect host. A registered user has credentials read
 * from the page and is sent to a pending-activation screen. A single-sign-on user has provider and
 * id read and passed to a login bottom sheet, and the Google platform host starts a native Google
 * sign-in. A native sign-in result, whether returned at once or through onActivityResult, goes to
 * loginWithProvider, which opens an instance built by newNativeSignOn. The companion factories
 * store url, title and flags in the arguments bundle, and the fetch helpers read page values by
 * evaluating JavaScript.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.community.BaseLoginFragment
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.community.login.LoginFragment2
import com.zendelix.showcase.community.login.SingleSignOnHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic
import org.json.JSONTokener

/**
 * Shows the login website in a WebView.
 */
class LoginModule : BaseLoginFragment(), LoginFragment2.LoginCallbacks {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        AnalyticsTracker.trackScreen()
    }

    override fun configureWebView(webView: WebView) {
        super.configureWebView(webView)

        // Facebook login pages get a Safari user agent
        if (arguments?.getBoolean("is_facebook_login", false) == true) {
            // Only instances whose arguments carry is_facebook_login, set by createModule or
            // newDirectSignOn, get this fixed user agent string; others keep what
            // super.configureWebView set.
            webView.settings.userAgentString = "Safari"
        }
    }

    override fun handleUrl(url: String?): Boolean {
        // A null url returns false at once through the elvis in the else branch.
        val uri = if (url != null) Uri.parse(url) else null ?: return false

        val redirectScheme = getString(R.string.app_uri_scheme_generic)
        val redirectScheme2 = getString(com.zendelix.showcase.R.string.app__url_scheme)

        if (redirectScheme.equals(uri.scheme, true)
            || redirectScheme2.equals(uri.scheme, true)
        ) {
            val host = uri.host
            // Hosts are compared ignoring case against string resources; when no branch matches,
            // the method ends with false.
            if (getString(R.string.app_uri_host_registered_user).equals(host, true)) {
                fetchUsername(webView()) { username, password ->
                    CookieManager.getInstance().removeAllCookies(null)
                    if (username != null && password != null) {
                        oa().community().user()
                            .prepareLogin(username, password)

                        // The WebView screen is popped before the pending-activation screen is
                        // pushed, so going back does not return to the login page.
                        navigationDelegate.popBackStack()
                        navigationDelegate.navigateTo(PendingActivationFragment.newInstance(username), null)
                    } else {
                        Logger2.log(LoginModule::class.java.name, "Failed to extract LoginData")
                        navigationDelegate.popBackStack()
                    }
                }
                return true
            } else if (getString(R.string.app_uri_host_single_sign_on_user).equals(host, true)) {

                // An unknown provider string arrives here as null, so it ends in the error branch
                // just like a missing id.
                fetchSsoProvider(webView()) { provider, ssoId ->
                    CookieManager.getInstance().removeAllCookies(null)
                    if (provider != null && ssoId != null) {
                        val res = Pair(provider, ssoId)
                        // A missing arguments bundle counts as false.
                        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false)
                            ?: false

                        showDialog(
                            LoginBottomSheetFragment.create(
                                ssoCredentials = res,
                                waitForProfileSync = waitForProfileSync
                            ),
                            null
                        )
                    } else {
                        Logger2.log(LoginModule::class.java.name, "Failed to extract LoginData")
                        navigationDelegate.popBackStack()
                    }
                }
                return true
            } else {
                // The host template is filled with the Google raw value, so only a host naming
                // that provider matches; no other provider is handled in this branch.
                val ssoAttachPlatformString = String.format(
                    getString(R.string.app_uri_host_single_sign_on_platform),
                    SingleSignOnProvider.GOOGLE.mRawValue
                )
                if (ssoAttachPlatformString.equals(host, true)) {
                    // A pair returned at once logs in directly; a null result does nothing here,
                    // and a later sign-in result is handled in onActivityResult.
                    SingleSignOnHelper.requestGoogleSignIn(this)?.let {
                        loginWithProvider(it.first, it.second)
                    }
                    return true
                }
            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        requireContext().run {
            // A non-null provider and token pair from the helper leads to the same native login as
            // a direct result in handleUrl.
            SingleSignOnHelper.handleActivityResult(this, requestCode, resultCode, data)?.let {
                loginWithProvider(it.first, it.second)
            }
        }
    }

    // SSO native login
    private fun loginWithProvider(provider: SingleSignOnProvider, idToken: String) {
        // Navigates to a fresh LoginModule from newNativeSignOn, which also clears all cookies,
        // and carries over this instance's wait_for_profile_sync flag.
        hideKeyboard()
        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
        navigationDelegate.navigateTo(
            newNativeSignOn(
                OAX(requireContext()),
                provider = provider,
                idToken = idToken,
                waitForProfileSync = waitForProfileSync,
            ),
            null,
        )
    }

    override fun createModule(url: String?): WebViewFragment {
        return LoginModule().apply {
            arguments = Bundle().apply {
                // Bundle any other received data
                this@LoginModule.arguments?.let {
                    // Copying the current arguments first lets the new url replace the old one,
                    // but a true is_facebook_login already present stays set even when the new url
                    // does not match.
                    putAll(it)
                }

                putString("url", url)

                // Mark Facebook logins so that the user agent gets switched
                if (url?.contains("/alpportal.facebook.connect.ctrl?") == true) {
                    putBoolean("is_facebook_login", true)
                }
            }
        }
    }

    override fun onLoginResult(loginFragment: LoginFragment2, result: LoginResult?) {
        hideKeyboard()
        // popToTag reports whether a community entry was found; without one the user is sent to
        // MyPageModule instead.
        if (!navigationDelegate.popToTag("community")) {
            navigationDelegate.navigateTo(MyPageModule.newInstance(), null)
        }
    }

    companion object {

        @JvmStatic
        fun newRegistration(oa: OAX, title: String? = null): LoginModule {
            val context = oa.context

            return LoginModule().apply {
                arguments = Bundle().apply {
                    // The registration URL takes the single-sign-on flag from a boolean resource
                    // and offers Google as the only provider.
                    putString(
                        "url",
                        oa.community().user()
                            .getRegistrationUrl(
                                false,
                                context.resources.getBoolean(com.zendelix.showcase.R.bool.community__single_sign_on__enabled),
                                setOf(SingleSignOnProvider.GOOGLE)
                            )
                    )
                    putString(
                        "module_title",
                        title ?: context.getString(com.zendelix.showcase.R.string.register)
                    )
                }
            }
        }

        @JvmStatic
        fun newDirectSignOn(
            oa: OAX,
            title: String?,
            directSignOnProvider: SingleSignOnProvider
        ): LoginModule {
            val context = oa.context

            return LoginModule().apply {
                arguments = Bundle().apply {
                    putString(
                        "url",
                        oa.community().user()
                            .getDirectSingleSignOnUrl(false, directSignOnProvider)
                    )
                    putString(
                        "module_title",
                        title ?: context.getString(com.zendelix.showcase.R.string.register)
                    )

                    // Mark Facebook logins so that the user agent gets switched
                    if (directSignOnProvider == SingleSignOnProvider.FACEBOOK) {
                        putBoolean(
                            "is_facebook_login",
                            true
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun newNativeSignOn(
            oa: OAX,
            title: String? = null,
            provider: SingleSignOnProvider,
            idToken: String,
            waitForProfileSync: Boolean = false
        ): LoginModule {
            val context = oa.context

            // Cookies are cleared before the native single-sign-on URL is built, so the page does
            // not start from an earlier web session.
            CookieManager.getInstance()?.removeAllCookies(null)

            return LoginModule().apply {
                arguments = Bundle().apply {
                    putString(
                        "url",
                        oa.community().user()
                            .getNativeSingleSignOnUrl(false, provider, idToken)
                    )
                    putString(
                        "module_title",
                        title ?: context.getString(com.zendelix.showcase.R.string.register)
                    )
                    putBoolean("wait_for_profile_sync", waitForProfileSync)
                }
            }
        }

        fun fetchUsername(view: WebView?, callback: (username: String?, password: String?) -> Unit) {
            // The password script runs only inside the username callback, so the two values are
            // read in that order and the callback fires once with both.
            evaluate(view, "oa.i.IRegistrationProcess.getUsername()") { username ->
                evaluate(view, "oa.i.IRegistrationProcess.getPassword()") { password ->
                    callback(username, password)
                }
            }
        }

        fun fetchSsoProvider(
            view: WebView?,
            callback: (provider: SingleSignOnProvider?, ssoId: String?) -> Unit
        ) {
            evaluate(view, "oa.i.IRegistrationProcess.getSsoProvider()") { rawProvider ->
                val provider = SingleSignOnProvider.values().firstOrNull { it.mRawValue == rawProvider }
                evaluate(view, "oa.i.IRegistrationProcess.getSsoId()") { ssoId ->
                    callback(provider, ssoId)
                }
            }
        }

        private fun evaluate(
            view: WebView?,
            script: String,
            callback: (String?) -> Unit
        ) {
            // With no WebView the callback is never called, so a caller that already returned true
            // gets no follow-up.
            if (view == null) {
                return
            }

            // evaluateJavascript delivers the script result JSON-encoded to its callback, which is
            // why each value goes through deliverResult.
            view.evaluateJavascript(script) { res ->
                deliverResult(callback, res)
            }
        }

        private fun deliverResult(callback: (String?) -> Unit, resultOrNull: String?) {
            // An empty result or the text null, in any case, becomes null; for example a getter
            // returning undefined is reported as null. A number such as 42 is not quoted and
            // passes through as the text 42.
            if (resultOrNull.isNullOrEmpty() || resultOrNull.equals("null", true)) {
                callback(null)
            } else {
                // Remove JSON escaping quotes
                val result = resultOrNull
                    .let {
                        // The length check keeps a lone quote character as it is. For example,
                        // "abc" with its quotes becomes abc, and "a\"b" becomes a"b: the result is
                        // read as the JSON string it is.
                        if (it.startsWith("\"")
                            && it.endsWith("\"")
                            && it.length >= 2
                        ) {
                            JSONTokener(it).nextValue() as String
                        } else {
                            it
                        }
                    }

                callback(result)
            }
        }
    }
}
