/*
 * Shows an onboarding web page gated on a login result. The result reaches the fragment through
 * onResult after it registers with the broker. On success it adds a hidden skip item, installs a
 * JavaScript bridge and loads an onboarding URL built from the session token; a failed or null
 * result shows an alert instead. A deep link with the onboarded-user host clears the back stack
 * and selects the menu item given at creation. A community sync is requested when the fragment is
 * being removed.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.community.BaseLoginFragment
import com.zendelix.showcase.dialogs.login.LoginResultBroker
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.R

class OnboardingFragment : BaseLoginFragment(), ResultListener<LoginResult> {

    override fun onResult(result: LoginResult?) {
        handleLoginResult(result)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LoginResultBroker.register(this, this)
    }

    override fun onStop() {
        super.onStop()
        // isRemoving separates real removal from a plain stop, such as the app going to the
        // background, so the sync is not requested on every stop.
        if (isRemoving) {
            RepositoryManager.instance(context).requestCommunitySync()
        }
    }

    override fun handleDeepLink(url: String?): Boolean {
        // A null url returns false at once and leaves the link to other handlers.
        val uri = (if (url == null) null else Uri.parse(url)) ?: return false

        val appScheme = getString(R.string.app_uri_scheme_generic)
        val appUrlScheme = getString(com.zendelix.showcase.R.string.app__url_scheme)
        val appHostOnboardedUser = getString(R.string.app_uri_host_onboarded_user)

        // Either app scheme is accepted and case is ignored, so an upper-case scheme still
        // matches; the host must equal the onboarded-user host.
        if ((appScheme.equals(uri.scheme, ignoreCase = true) ||
                appUrlScheme.equals(uri.scheme, ignoreCase = true)) &&
            appHostOnboardedUser.equals(uri.host, ignoreCase = true)
        ) {
            navigationDelegate.clearBackStack()
            // The target comes from newInstance; the method returns true even when there are no
            // arguments or no target.
            arguments?.run {
                val target = getString("target_menu_item")
                if (target != null && !navigationDelegate.isMenuItemSelected(target)) {
                    navigationDelegate.selectMenuItem(target)
                }
            }
            return true
        }
        return false
    }

    override fun createForUrl(url: String?): WebViewFragment {
        val fragment = OnboardingFragment()
        val bundle = Bundle()
        // Copying the arguments keeps target_menu_item and module_title_id in the new fragment;
        // the "url" put next replaces any copied one.
        arguments?.let { bundle.putAll(it) }
        bundle.putString("url", url)
        fragment.arguments = bundle
        return fragment
    }

    private fun setSkipVisible(visible: Boolean) {
        toolbar?.menu?.findItem(R.id.item_skip)?.isVisible = visible
    }

    fun handleLoginResult(result: LoginResult?) {
        if (result != null) {
            val token = result.session?.token
            if (result.isSuccess() && token != null) {
                toolbar?.inflateMenu(R.menu.skip_menu)
                // The skip item stays hidden until the page's script calls notifySkippable.
                setSkipVisible(false)
                toolbar?.setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.item_skip) {
                        finishLogin(null)
                    }
                    true
                }

                // Removing the interface first leaves only one "Onboarding" interface when a
                // successful result arrives more than once.
                webView?.removeJavascriptInterface("Onboarding")
                webView?.addJavascriptInterface(OnboardingBridge(), "Onboarding")

                loadUrl(oa().community().user().getOnBoardingUrl(false, token))
            } else {
                // A failed result without its own message falls back to the generic unknown-error
                // text.
                val message = result.message ?: getString(com.zendelix.showcase.R.string.unknown_error)

                val alert = AlertDialogFragment.create()
                    .setMessage(message)
                    .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                    .build()
                showDialog(alert, null)
            }
        } else {
            // A null result is reported as a missing internet connection.
            val alert = AlertDialogFragment.create()
                .setMessage(getString(com.zendelix.showcase.R.string.no_internet_connect))
                .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                .build()
            showDialog(alert, null)
        }
    }

    // Called from the onboarding page's JavaScript; toggles the skip menu item on the UI thread.
    private inner class OnboardingBridge {
        @JavascriptInterface
        fun notifySkippable(skippable: Boolean) {
            // WebView calls JavaScript interface methods off the main thread, so the menu change
            // is posted to the handler instead of running here.
            getHandler().post {
                setSkipVisible(skippable)
            }
        }
    }

    companion object {

        /**
         * Create OnboardingFragment.
         *
         * @param targetMenuItem The navigation menu item to be displayed after initial onboarding completion.
         */
        @JvmStatic
        fun newInstance(targetMenuItem: String?): OnboardingFragment {
            val bundle = Bundle()
            bundle.putString("target_menu_item", targetMenuItem)
            bundle.putInt("module_title_id", com.zendelix.showcase.R.string.on_boarding)

            val fragment = OnboardingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
