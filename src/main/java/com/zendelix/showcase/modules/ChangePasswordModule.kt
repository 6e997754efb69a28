/*
 * Handles the password-change page shown in a WebView and reacts when it redirects to one of the
 * app's URL schemes with the changed-password host. When that happens, the username and password
 * are read back from the page's JavaScript and handed to the SDK user object as a prepared login.
 * A community sync is then requested and the screen is popped. newResetPassword builds the first
 * instance from a token's reset-password URL, and createModule clones it for later urls.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.community.BaseLoginFragment
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.R
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Shows the webpage for password changes inside a WebView.
 */
class ChangePasswordModule : BaseLoginFragment() {

    override fun handleUrl(url: String?): Boolean {
        // A null url takes the elvis inside the else branch and returns false at once; otherwise
        // the url is parsed.
        val uri = if (url != null) Uri.parse(url) else null ?: return false

        val redirectScheme = getString(R.string.app_uri_scheme_generic)
        val redirectScheme2 = getString(com.zendelix.showcase.R.string.app__url_scheme)
        val redirectHost = getString(R.string.app_uri_host_changed_password)

        // Either of the two app schemes is accepted, compared ignoring case; any other scheme
        // falls through to false.
        if (redirectScheme.equals(uri.scheme, true)
            || redirectScheme2.equals(uri.scheme, true)
        ) {
            if (redirectHost.equals(uri.host, true)) {
                // The credentials arrive asynchronously, so true is returned right away and the
                // login, sync and back navigation happen later in this callback.
                LoginModule.fetchUsername(webView()) { username, password ->
                    if (username != null && password != null) {
                        oa().community().user()
                            .prepareLogin(username, password)

                        RepositoryManager.instance(context).requestCommunitySync()

                        navigationDelegate.popBackStack()
                        if (!navigationDelegate.hasFragment("community")) {
                            navigationDelegate.popToTag("community")
                        }
                    } else {
                        Logger2.log(
                            ChangePasswordModule::class.java.name,
                            "Failed to extract LoginData"
                        )
                        navigationDelegate.popBackStack()
                    }
                }
                return true
            }
        }

        return false
    }

    override fun createModule(url: String?): WebViewFragment {
        return ChangePasswordModule().apply {
            // The current arguments are copied first so that the putString below replaces any old
            // url with the new one.
            arguments = Bundle().apply {
                // Bundle any other received data
                this@ChangePasswordModule.arguments?.let {
                    putAll(it)
                }
                putString("url", url)
            }
        }
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newResetPassword(
            oa: OAX,
            token: String,
            title: String? = null
        ): ChangePasswordModule {
            val context = oa.context

            return ChangePasswordModule().apply {
                arguments = Bundle().apply {
                    putString(
                        "url",
                        oa.community().user().getResetPasswordUrl(false, token)
                    )
                    putString(
                        "module_title",
                        title ?: context.getString(com.zendelix.showcase.R.string.community_changePassword)
                    )
                }
            }
        }

    }
}
