/*
 * Hosts a WebView inside a module fragment, with a toolbar and a progress bar. The target URL
 * comes from saved state or the fragment arguments and is loaded once the views and clients are
 * wired up. PageWebViewClient serves some portal pages from local sync data instead of the
 * network, handles mailto and app-scheme links, and pushes a new fragment for later navigations.
 * The chrome client forwards window events to overridable hooks, fills the toolbar title and
 * drives the progress bar. Removing the fragment can request a user-profile sync.
 */
package com.zendelix.showcase.modules

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import com.zendelix.framework.util.StringUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment

import com.zendelix.showcase.R

import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

open class WebViewFragment : ModuleFragment() {

    /**
     * Exposed to Java subclasses as a field; it is destroyed and set to null in onDestroyView, so
     * every later use goes through a null-safe call.
     */
    @JvmField
    protected var webView: WebView? = null
    protected var toolbar: Toolbar? = null
    private var progress: ProgressBar? = null
    /**
     * The URL currently targeted; it is taken from saved state before the arguments and is
     * replaced by loadUrl.
     */
    private var url: String? = null

    /**
     * The argument keys written here are read back in onCreate ("url") and onStop
     * ("trigger_sync_on_close").
     */
    @Suppress("CompanionObjectInExtension")
    companion object {

        /**
         * Create a new instance of this fragment.
         *
         * @param url The url to load into the WebView
         * @return a new instance of fragment WebViewFragment.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            url: String?,
            moduleTitle: String? = null,
            triggerSyncOnClose: Boolean = false
        ): WebViewFragment = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("module_title", moduleTitle)
                putBoolean("trigger_sync_on_close", triggerSyncOnClose)
            }
        }
    }

    /**
     * Returning false by default tells the WebChromeClient that no new window was created;
     * subclasses can override this to support popups.
     */
    protected open fun onCreateNewWindow(
        view: WebView?, isDialog: Boolean,
        isUserGesture: Boolean, resultMsg: Message?
    ) =
        false

    protected open fun onWindowClosed(window: WebView?) = Unit

    protected open fun onWebViewReady(webView: WebView) = Unit

    protected open fun onAddClicked() = Unit

    /**
     * Also acts as the overlay's PageListener, so the overlay can tell it when to take a snapshot
     * of pageFinished.
     */
    private inner class PageWebViewClient : WebViewClient(), WebViewOverlay.PageListener {

        private var pageFinished = false
        /**
         * Copies pageFinished only when syncPageFinished is called; overrideUrl needs both flags
         * set before it treats a navigation as a new page push.
         */
        private var wasPageFinished = false

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Each guard that fails hands the request back to the default handling. Only
            // hierarchical URLs that have an apiCacheKey query parameter and a last path segment
            // are checked against the portal pages.
            return with(request.url) {
                when {
                    this == null -> super.shouldInterceptRequest(view, request)
                    !isHierarchical -> super.shouldInterceptRequest(view, request)
                    getQueryParameter("apiCacheKey") == null -> super.shouldInterceptRequest(
                        view,
                        request
                    )
                    lastPathSegment == null -> super.shouldInterceptRequest(
                        view,
                        request
                    )
                    else -> {
                        // Check whether url belongs to the portal
                        val portalPage = ProjectModuleX.PortalPage.values().firstOrNull { portalPage ->
                            this.lastPathSegment == oa().projectX()
                                .portalPageUrl(portalPage)?.let {
                                    Uri.parse(it).lastPathSegment
                                }
                        }

                        when (portalPage) {

                            null -> super.shouldInterceptRequest(view, request)

                            // Load pro portal url normally
                            ProjectModuleX.PortalPage.PRO -> super.shouldInterceptRequest(view, request)

                            else -> oa().projectX().portalPage(portalPage).sync()
                                ?.let {
                                    return WebResourceResponse(
                                        "text/html",
                                        StandardCharsets.UTF_8.name(),
                                        it
                                    )
                                }
                        }
                    }
                }
            }
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            // Answers the HTTP auth challenge only when the configured API server is an approval
            // or development system.
            if (oa().configuration.apiServer.isApproval || oa().configuration.apiServer.isDevelopment) {
                // Auth used on approval and development systems
                handler.proceed("your-username", "your-password")
            }
        }

        /**
         * Both overloads go through overrideUrl. This deprecated string variant covers the API
         * levels below N.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
            return overrideUrl(url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            webView: WebView,
            request: WebResourceRequest
        ): Boolean {
            return overrideUrl(request.url?.toString())
        }

        /**
         * Returning true stops the WebView from loading the URL itself. Returning false lets it
         * navigate in place, which is what happens for the first page.
         */
        private fun overrideUrl(url: String?): Boolean {
            return when {
                // First, check if we can handle any scheme
                handleUrl(url) -> {
                    true
                }
                // Page push after the first one
                pageFinished && wasPageFinished -> {
                    // Later page navigations open a new fragment from createForUrl instead of
                    // replacing the current content, so each page gets its own back-stack entry.
                    navigationDelegate?.navigateTo(createForUrl(url), null)
                    true
                }
                else -> {
                    false
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            pageFinished = true
            // The onAddClicked hook runs on every finished page load, including redirects that
            // reach onPageFinished.
            onAddClicked()
        }

        override fun syncPageFinished() {
            wasPageFinished = pageFinished
        }
    }

    /**
     * The default drops the module title and the sync flag; subclasses override this to push their
     * own type.
     */
    protected open fun createForUrl(url: String?): WebViewFragment {
        return newInstance(
            url
        )
    }

    /**
     * This method is called when an URL should be handled.
     *
     * @param url The url to handle
     * @return True if the url has been handled and should not be loaded, else false
     */
    protected open fun handleUrl(url: String?): Boolean {
        // mailto
        val uri = Uri.parse(url) ?: return false
        // A mailto link counts as handled even when no app can take it, so the WebView never tries
        // to load the mailto URL itself.
        if (uri.scheme == "mailto") {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO, uri))
            } catch (ignored: ActivityNotFoundException) {
                // No app can handle mailto links; keep the WebView on the current page.
            }
            return true
        }

        // Either of the two app schemes qualifies, compared without regard to case. Only the
        // mypage host is acted on; any other host falls through and returns false.
        val requiresLogin = getString(R.string.app_uri_scheme_generic).equals(
            uri.scheme,
            ignoreCase = true
        ) || getString(com.zendelix.showcase.R.string.app__url_scheme).equals(uri.scheme, ignoreCase = true)
        if (requiresLogin) {
            if (getString(R.string.app_uri_host_mypage).equals(uri.host, ignoreCase = true)) {
                val navigator = navigationDelegate
                // The back stack is cleared first, so MyPageModule becomes the root. The push is
                // skipped if a "community" fragment is already present.
                navigator.clearBackStack()

                if (!navigator.hasFragment("community")) {
                    navigator.navigateTo(MyPageModule.newInstance(), null)
                }
                return true
            }
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so a URL set later through loadUrl survives
        // recreation.
        url = savedInstanceState?.getString("url", null)
            ?: arguments?.getString("url", null)

        WebView.setWebContentsDebuggingEnabled(
            OAApplication.getSessionManager(context)?.isDebugEnabled == true
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // setupViews runs on the binder before the root view is passed to onViewAttached.
        return ViewBinder.inflate(R.layout.fragment_webview_module, inflater, container).also {
            setupViews(it, savedInstanceState)
        }.root.also {
            onViewAttached(it)
        }
    }

    protected fun onSearchClosed(): Toolbar? {
        return this.toolbar
    }

    protected fun setupViews(layout: ViewBinder, savedInstanceState: Bundle?) {
        toolbar = layout.findView(R.id.toolbar)
        setupToolbar(toolbar)

        progress = layout.findView(R.id.progress)
        webView = layout.findView(R.id.web_view)
        webView?.settings?.javaScriptEnabled = true
        // Cached content is used whenever it exists, even if it is stale; the network is only used
        // when nothing is cached.
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                return this@WebViewFragment.onCreateNewWindow(
                    view,
                    isDialog,
                    isUserGesture,
                    resultMsg
                )
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                this@WebViewFragment.onWindowClosed(window)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                try {
                    URL(title)
                    // Don't use urls as titles, use the default title
                } catch (ignored: MalformedURLException) {
                    setToolbarTitle(title)
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progress?.progress = newProgress
                progress?.visibility =
                    if (newProgress % 100 == 0) View.GONE else View.VISIBLE
            }
        }

        savedInstanceState?.also {
            // Restores the title saved in onSaveInstanceState. Because setToolbarTitle skips
            // non-blank titles, this takes effect only if the toolbar has no title yet.
            setToolbarTitle(it.getString("state_title"))
        }

        val webViewClient = PageWebViewClient()
        webView?.webViewClient = webViewClient

        (layout.root as? ViewGroup)?.addView(
            WebViewOverlay(webViewClient, requireContext()),
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        webView?.let {
            onWebViewReady(it)
        }

        // The first load happens last, after both clients and the onWebViewReady hook are in
        // place, so the first page goes through all of them.
        loadCurrentUrl()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun getWebView(): WebView? {
        return this.webView
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun getUrl(): String? {
        return this.url
    }

    /**
     * Stores the URL before loading it, so onSaveInstanceState persists the new target.
     */
    protected fun loadUrl(url: String?) {
        this.url = url
        loadCurrentUrl()
    }

    private fun loadCurrentUrl() {
        // If no URL is set, nothing is loaded.
        url?.also { loadUrl ->
            Logger2.log(WebViewFragment::class.java.name, "Loading url: $loadUrl")
            getWebView()?.loadUrl(loadUrl)
        }
    }

    private fun setToolbarTitle(title: String?) {
        // Only an empty toolbar gets a title, so the first usable title wins and later page titles
        // do not replace it.
        if (toolbar?.title.isNullOrBlank() && StringUtils.hasText(title)) {
            toolbar?.title = title
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("state_title", toolbar?.title?.toString())
        outState.putString("url", url)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.destroy()
        webView = null
    }

    override fun onStop() {
        // isRemoving is true only when the fragment is being removed, not on a plain stop such as
        // backgrounding. The sync is therefore requested only on close, and only when the argument
        // flag is set.
        if (isRemoving && arguments?.getBoolean(
                "trigger_sync_on_close",
                false
            ) == true
        ) {
            activity?.let {
                RepositoryManager.instance(it.application).requestSync(Repository.Type.USER_PROFILE)
            }
        }
        super.onStop()
    }
}
