package com.zendelix.showcase.community

import android.webkit.WebView
import com.zendelix.showcase.modules.WebViewFragment

/**
 * A web page of the community's sign-in (registration, single sign-on, onboarding): the page's
 * WebView is configured by [configureWebView], the app's own links go to [handleDeepLink], and the
 * pages it opens are made by [createModule].
 */
abstract class BaseLoginFragment : WebViewFragment() {

    protected fun webView(): WebView? {
        return getWebView()
    }

    protected open fun configureWebView(webView: WebView) {
        // A subclass that overrides this keeps DOM storage only when it calls super.
        webView.settings.domStorageEnabled = true
    }

    override fun onWebViewReady(webView: WebView) {
        configureWebView(webView)
    }

    /**
     * @return true when the link was handled and is not to be loaded
     */
    protected open fun handleDeepLink(url: String?): Boolean {
        return false
    }

    override fun handleUrl(url: String?): Boolean {
        // The app's link is tried first; only an unhandled url gets the default handling.
        return handleDeepLink(url) || super.handleUrl(url)
    }

    protected open fun createModule(url: String?): WebViewFragment {
        // Without an override, pages open as WebViewFragment's own.
        return super.createForUrl(url)
    }

    override fun createForUrl(url: String?): WebViewFragment {
        return createModule(url)
    }

    /**
     * Ends the sign-in page: the app's link of the url is followed, else the page is closed.
     */
    protected fun finishLogin(url: String?) {
        // A url the app does not handle, null included, just closes the page.
        if (!handleDeepLink(url)) {
            navigationDelegate.popBackStack()
        }
    }
}
