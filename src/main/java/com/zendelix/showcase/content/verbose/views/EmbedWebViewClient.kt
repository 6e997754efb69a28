package com.zendelix.showcase.content.verbose.views

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows an embedded player (a webcam's live page) only once its page has loaded: until then the
 * view stays transparent above the still image.
 */
class EmbedWebViewClient(private val view: WebView) : WebViewClient() {

    override fun onPageFinished(webView: WebView, url: String?) {
        super.onPageFinished(webView, url)
        // It may run more than once, e.g. after a redirect; animating to 1 again just leaves the
        // view shown.
        view.animate().alpha(1f).start()
    }
}
