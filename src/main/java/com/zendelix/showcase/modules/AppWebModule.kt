/*
 * Renders web content and intercepts custom-scheme links for buying a membership and for signing
 * in. handleUrl accepts only the generic or the newer app scheme. A purchase link is checked
 * against its product, billing availability and the PRO/PRO_PLUS level. It then starts a purchase
 * through the activity's MainViewModel or, with no user, shows a login prompt. The user field,
 * kept current by the observer set up in onActivityCreated, drives that choice and opens
 * MyPageModule when a signed-in user's membership level changes.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainViewModel
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.billing.MembershipLevel
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

/**
 * The generic WebView fragment module.
 */
class AppWebModule : WebViewFragment(), AlertDialogFragment.ButtonClickListener {
    /**
     * Last user from the observer; null before the first emission or when no one is signed in, and
     * read by handleUrl to choose between purchasing and prompting for login.
     */
    private var user: User? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, while the
        // user field keeps its last value.
        CurrentUserProvider.forFragment(this).observe(viewLifecycleOwner, { user -> onUserMembershipChanged(user) })
    }

    private fun onUserMembershipChanged(user: User?) {
        // Navigation to MyPageModule needs both a previous user and a changed level. null→PRO does
        // nothing, while PRO→PRO_PLUS or PRO→null (signed out) navigates, unless the module tagged
        // "community" is already showing.
        val hadUser = this.user != null
        val levelChanged = this.user?.membership?.level != user?.membership?.level
        this.user = user

        if (hadUser && levelChanged && !navigationHost.isShowing("community")) {
            navigationHost.showModule(MyPageModule.newInstance(), null)
        }
    }

    override fun handleUrl(url: String?): Boolean {
        // A null url yields false, meaning this method did not act on it.
        val urlUri = if (url == null) null else Uri.parse(url)

        if (urlUri == null) {
            return false
        }

        // Either scheme is accepted, compared without regard to case; any other scheme yields
        // false.
        val showcaseUriScheme = getString(R.string.app_uri_scheme_generic)
        val newStyleScheme = getString(com.zendelix.showcase.R.string.app__url_scheme)
        if (!showcaseUriScheme.equals(urlUri.scheme, ignoreCase = true) &&
            !newStyleScheme.equals(urlUri.scheme, ignoreCase = true)
        ) {
            return false
        }

        if (getString(R.string.app_uri_host_purchase).equals(urlUri.host, ignoreCase = true)) {
            // Url: {scheme}://{purchase host}/{product identifier}
            val productIdentifier = ProductIdentifier.fromName(urlUri.lastPathSegment ?: return false) ?: return false
            if (!productIdentifier.isPurchasable(requireContext())) {
                return false
            }

            val membershipLevel = productIdentifier.membershipLevel
            // Only PRO and PRO_PLUS can be bought here; any other level, or billing being
            // unavailable, yields false.
            if (!ConnectivityHelper.isBillingAvailable(requireContext()) || (
                    membershipLevel != MembershipLevel.PRO &&
                        membershipLevel != MembershipLevel.PRO_PLUS
                    )
            ) {
                return false
            }

            // With a known user the purchase goes through the activity-scoped MainViewModel,
            // shared with the activity rather than tied to this fragment. Without a user, the
            // prompt's wording depends on whether PRO_PLUS is the target.
            if (user != null) {
                ViewModelProvider(requireActivity())[MainViewModel::class.java].startPurchase(
                    requireActivity(),
                    productIdentifier.getTitle(requireContext()),
                    productIdentifier.getDescription(requireContext()),
                    membershipLevel.toProductId()
                )
            } else {
                showLoginPrompt(
                    membershipLevel == MembershipLevel.PRO_PLUS
                )
            }
            // Returns true once a purchase or prompt was started, marking the URL as consumed.
            return true
        }

        if (getString(R.string.app_uri_host_login).equals(urlUri.host, ignoreCase = true)) {
            // A login link is consumed even when a user is already present, in which case nothing
            // is shown.
            if (user == null) {
                NavigationActions.showCommunity(this, tag = "community")
            }
            return true
        }

        return false
    }

    /**
     * Both branches use the tag "ask_to_login_dialog", which onButtonClick checks to route the
     * positive button to the community module.
     */
    private fun showLoginPrompt(proMemberPlusRequired: Boolean) {
        if (proMemberPlusRequired) {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(com.zendelix.showcase.R.string.purchase_proMemberPlus_none))
                    .message(getString(com.zendelix.showcase.R.string.alert_login_pro_plus_text))
                    .positiveButton(getString(com.zendelix.showcase.R.string.ok))
                    .negativeButton(getString(com.zendelix.showcase.R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(com.zendelix.showcase.R.string.purchase_proMember_none))
                    .message(getString(com.zendelix.showcase.R.string.alert_login_pro_text))
                    .positiveButton(getString(com.zendelix.showcase.R.string.ok))
                    .negativeButton(getString(com.zendelix.showcase.R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, buttonId: Int) {
        // Only the login prompt's positive button acts; its negative button and any other dialog
        // are ignored.
        if (fragment.tag == "ask_to_login_dialog" && buttonId == DialogInterface.BUTTON_POSITIVE) {
            NavigationActions.showCommunity(this, tag = "community")
        }
    }

    companion object {
        /**
         * Creates a new WebView module.
         *
         * @param url   The URL to show.
         * @param title Optional Toolbar title.
         * @return The new module.
         */
        @JvmStatic
        fun newInstance(url: String, title: String? = null): AppWebModule {
            // The url is always stored; the title key is written only when a title is given.
            val args = Bundle()
            args.putString("url", url)
            title?.let {
                args.putString("module_title", it)
            }

            return AppWebModule().also {
                it.arguments = args
            }
        }
    }
}
