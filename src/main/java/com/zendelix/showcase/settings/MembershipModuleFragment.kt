/*
 * Shows the signed-in user's membership: a header for one subscription picked as current, a row
 * for each other subscription, and buttons to upgrade or cancel. onCreateView inflates the layout
 * into the contentLayout binder. onViewCreated then observes the current user, so
 * populateMembership rebuilds the same views on every emitted user. populateMembership picks the
 * header subscription, fills the header and the rows, and wires each cancel button through
 * bindCancelAction, which picks a store page or an info dialog by the platform the subscription
 * was bought on. createInstance builds the fragment with its title argument.
 */
package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.zendelix.text.TextBuilder
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.billing.MembershipLevel
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.MembershipUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.viewmodel.CurrentUserProvider

import com.zendelix.showcase.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MembershipModuleFragment : ModuleFragment() {
    /**
     * Holds the inflated layout from onCreateView until onViewCreated reads it back; it is null
     * until onCreateView runs.
     */
    private var contentLayout: ViewBinder? = null
    private var loadingState: LoadingStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        // The binder is kept in a field because onViewCreated needs it to wire the user observer;
        // the toolbar and loading view are looked up in the same inflated tree.
        contentLayout = ViewBinder.inflate(R.layout.fragment_membership_module, inflater, container)
        setupToolbar(contentLayout?.findView<Toolbar>(R.id.toolbar))
        loadingState = contentLayout?.findView(R.id.loading_state)

        onViewAttached(contentLayout?.root)

        return contentLayout?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Copied into a local so the observer lambda captures a non-null binder; if the field is
        // null, no observer is registered.
        val c = contentLayout ?: return

        // Observed with lifecycleOwner, so each new user value runs populateMembership again on
        // the same views, which is why that method resets what it changes before filling anything.
        CurrentUserProvider.forFragment(this).observe(lifecycleOwner) { currentUser ->
            populateMembership(c, this, currentUser)
        }
    }

    private fun populateMembership(
        contentLayout: ViewBinder,
        fragment: MembershipModuleFragment,
        currentUser: User?,
    ) {
        // A null user leaves the views as the previous call or the layout left them.
        if (currentUser == null) {
            return
        }

        val dateFormat =
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        // Used only to parse each additional subscription's paymentDate, which is then shown in
        // the locale's medium date style.
        val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())

        val membershipModuleBadge =
            contentLayout.findView<ImageView>(R.id.membership_module_badge)
        val membershipModuleHeader =
            contentLayout.findView<TextView>(R.id.membership_module_header)
        val membershipModuleHeaderText =
            contentLayout.findView<TextView>(R.id.membership_module_header_text)
        val membershipModuleUpgradeButton = contentLayout.findView<StandardButton>(
            R.id.membership_module_upgrade_button
        )
        val membershipModuleEditButton =
            contentLayout.findView<StandardButton>(R.id.membership_module_edit_button)
        val membershipModuleAdditionalAbos =
            contentLayout.findView<LinearLayout>(R.id.membership_module_additional_abos)
        // Restores visibilities and drops rows from an earlier emission, because the branches
        // below hide these views or add rows to them.
        membershipModuleBadge.visibility = View.VISIBLE
        membershipModuleEditButton.visibility = View.VISIBLE
        membershipModuleAdditionalAbos.visibility = View.VISIBLE
        membershipModuleAdditionalAbos.removeAllViews()
        AnalyticsTracker.trackView(AnalyticsTracker.AnalyticsEvent.SETTINGS)
        // The upgrade button always leads to the community page; only its label, visibility and
        // enabled state change in the cases below.
        membershipModuleUpgradeButton.setOnClickListener {
            openSettings(fragment, it)
        }

        // Of the active or cancelled subscriptions matching the user's pro/pro-plus membership the one with the
        // highest payedContentId becomes the header subscription; all others are listed as additional subscriptions.
        val additionalSubscriptions = mutableListOf<Subscription>()
        // Ids already moved to the additional list by a subscription that is not terminated. Later
        // subscriptions with one of these ids are skipped entirely.
        val processedSubIds = mutableListOf<String>()
        // The current header candidate; still null after the loop means no subscription passed the
        // level and status filter.
        var lastSubscription: Subscription? = null
        for (subscription in currentUser.membership?.subscriptions ?: listOf()) {
            // A subscription is skipped entirely when its id is already blocked or equals the
            // current candidate's id, so a second subscription with the candidate's id becomes
            // neither the header nor a row.
            if (!processedSubIds.contains(subscription.payedContentId) && subscription.payedContentId != lastSubscription?.payedContentId) {
                // plus-subscription only for plus-members / pro-subscription only for pro-members
                val isPlus =
                    (currentUser.membership != null && MembershipUtils.isProPlusUser(currentUser.membership!!))
                val isPro =
                    (currentUser.membership != null && currentUser.membership!!.isProUser)
                // isPlus and isPro are checked separately, so a user for whom both hold can have
                // either id as a candidate; any other id, or any status besides ACTIVE and
                // CANCELLED, falls to the else branch.
                if (((isPlus && subscription.payedContentId == MembershipLevel.PRO_PLUS.id)
                            || (isPro && subscription.payedContentId == MembershipLevel.PRO.id))
                    && (subscription.status == Subscription.Status.ACTIVE || subscription.status == Subscription.Status.CANCELLED)
                ) {
                    if (lastSubscription != null) {
                        // payedContentId is a String, so this compares lexicographically. Example:
                        // with candidate P and a new matching Q, Q replaces P only if Q's id sorts
                        // after P's; the loser goes to the additional list and its id is blocked
                        // for the rest of the loop.
                        if (subscription.payedContentId > lastSubscription.payedContentId) {
                            additionalSubscriptions.add(lastSubscription)
                            processedSubIds.add(lastSubscription.payedContentId)
                            lastSubscription = subscription
                        } else {
                            additionalSubscriptions.add(subscription)
                            processedSubIds.add(subscription.payedContentId)
                        }
                    } else {
                        lastSubscription = subscription
                    }
                } else {
                    // Blocking the id here also keeps a later matching subscription with the same
                    // id from becoming the header.
                    additionalSubscriptions.add(subscription)
                    // A terminated subscription leaves its id open, so a renewed one with the
                    // same id can still become the header.
                    if (subscription.status != Subscription.Status.TERMINATED) processedSubIds.add(subscription.payedContentId)
                }
            }
        }

        lastSubscription?.let { subscription ->
            val payedId = subscription.payedContentId

            // Only PRO.id gets the pro layout; given the filter above, the else branch can only
            // see PRO_PLUS.id and shows the pro-plus badge with no upgrade offer.
            when (payedId) {
                MembershipLevel.PRO.id -> {
                    membershipModuleUpgradeButton.setText(R.string.payments_upgradeProPlus)
                    membershipModuleBadge.setImageResource(R.drawable.ic_pro200)
                    membershipModuleHeader.text =
                        TextBuilder.from(requireContext(), R.string.payment_membership_status)
                            .appendRes(R.string.yourSubscription)
                            .appendRes(R.string.landingpage_pro_box2_title).build()
                }

                else -> {
                    // for every other case the upgrade button is not visible
                    membershipModuleUpgradeButton.visibility = View.GONE
                    membershipModuleBadge.setImageResource(R.drawable.ic_proplus200)
                    membershipModuleHeader.text =
                        TextBuilder.from(requireContext(), R.string.payment_membership_status)
                            .appendRes(R.string.yourSubscription)
                            .appendRes(R.string.landingpage_pro_box3_title).build()
                }
            }
            // Without a membership title, the composed status text is replaced by the plain
            // heading.
            if (currentUser.membership?.title == null) {
                membershipModuleHeader.text = resources.getString(R.string.yourSubscription)
            }

            // The edit button serves as the header's cancel button; it is bound first and then
            // hidden below when the subscription is already cancelled.
            bindCancelAction(membershipModuleEditButton, subscription)

            // The explanatory header text is used only in the no-header case further down.
            membershipModuleHeaderText.visibility = View.GONE
            if (subscription.status == Subscription.Status.CANCELLED) {
                membershipModuleEditButton.visibility = View.GONE
            }
        }

        // ... and additional included subscriptions if any
        additionalSubscriptions.forEach { additionalSubscription ->
            val aboView = layoutInflater.inflate(
                R.layout.view_membership_abo, membershipModuleAdditionalAbos, false
            )
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly.
            membershipModuleAdditionalAbos.addView(aboView)

            val aboDate = aboView.findViewById<TextView>(R.id.abo_date)
            val aboOrder = aboView.findViewById<TextView>(R.id.abo_order)
            val aboSubscription = aboView.findViewById<TextView>(R.id.abo_subscription)
            val aboState = aboView.findViewById<TextView>(R.id.abo_state)
            val aboPrice = aboView.findViewById<TextView>(R.id.abo_price)
            val aboBoughtIn = aboView.findViewById<TextView>(R.id.abo_bought_in)

            // When parsing yields null, the date view keeps its layout text.
            val date: Date? = isoDateFormat.parse(additionalSubscription.paymentDate)

            if (date != null) {
                val dateString = dateFormat.format(date)
                aboDate.text = dateString
            }
            aboOrder.text = additionalSubscription.orderId
            aboSubscription.text = additionalSubscription.payedContentTitle

            val aboCancel = aboView.findViewById<StandardButton>(R.id.abo_cancel)
            // TERMINATED rows also read as cancelled; only ACTIVE rows get a working cancel
            // button, and any other status is logged and shown as unknown.
            when (additionalSubscription.status) {
                Subscription.Status.CANCELLED, Subscription.Status.TERMINATED -> {
                    aboState.setText(R.string.teamActivity_canceled)
                    aboCancel.visibility = View.GONE
                }

                Subscription.Status.ACTIVE -> {
                    aboState.setText(R.string.active)
                    bindCancelAction(aboCancel, additionalSubscription)
                }

                else -> {
                    aboCancel.visibility = View.GONE
                    aboState.setText(R.string.unknown)
                    Logger2.error(this.javaClass.name, "Invalid subscription state!")
                }
            }

            // Missing price info shows a hyphen placeholder.
            if (additionalSubscription.priceInfo?.priceText != null) {
                aboPrice.text = additionalSubscription.priceInfo.priceText
            } else {
                aboPrice.text = resources.getString(R.string.no_value_hyphen)
            }

            // A null or empty buy place falls back to the unknown label.
            if (additionalSubscription.buyPlaceDisplayName.isNullOrEmpty()) {
                aboBoughtIn.text = resources.getString(R.string.unknown)
            } else {
                aboBoughtIn.text = additionalSubscription.buyPlaceDisplayName
            }
        }

        // No header subscription: hide the badge and the edit button and show the teaser or CMS
        // info text instead.
        if (lastSubscription == null) {
            membershipModuleBadge.visibility = View.GONE
            membershipModuleEditButton.visibility = View.GONE
            membershipModuleHeaderText.visibility = View.VISIBLE

            // A null membership or businessLevel counts as 0; any non-zero level shows the CMS
            // info and hides the upgrade button.
            if ((currentUser.membership?.businessLevel ?: 0) != 0) {
                membershipModuleHeaderText.setText(R.string.payments_cmsPro_info)
                membershipModuleUpgradeButton.visibility = View.GONE
            } else {
                membershipModuleHeaderText.setText(R.string.teaser_pro_title)
                // A pro user without a header subscription is not offered the upgrade; everyone
                // else sees the pro upgrade label.
                membershipModuleUpgradeButton.visibility =
                    if (currentUser.membership != null && currentUser.membership!!.isProUser)
                        View.GONE
                    else
                        View.VISIBLE
                membershipModuleUpgradeButton.text =
                    resources.getString(R.string.button_upgrade_pro)
            }

            // The heading appends the membership title when there is one.
            if (currentUser.membership?.title != null) {
                membershipModuleHeader.text = TextBuilder.from(
                    requireContext(), R.string.payment_membership_status
                ).appendRes(R.string.yourMembership)
                    .append(currentUser.membership!!.title).build()
            } else {
                membershipModuleHeader.text = resources.getString(R.string.yourMembership)
            }
        }

        // Hides the rows container when nothing was listed, undoing the reset at the top.
        if (additionalSubscriptions.isEmpty()) {
            membershipModuleAdditionalAbos.visibility = View.GONE
        }

        // Runs last so it applies to every case above: without billing the upgrade button is
        // disabled rather than hidden.
        val isAbleToBuySubscriptions = ConnectivityHelper.isBillingAvailable(requireContext())
        membershipModuleUpgradeButton.isEnabled = isAbleToBuySubscriptions
    }

    // The cancel action depends on the platform the subscription was bought on
    private fun bindCancelAction(cancelButton: StandardButton, subscription: Subscription) {
        // The when covers every platform value plus null; each listener captures this
        // subscription, and binding again on a later emission replaces the previous listener.
        when (subscription.platform) {
            Subscription.Platform.GOOGLE_PLAY_BILLING -> cancelButton.setOnClickListener {
                openPlayStoreSubscriptions(this, it)
            }

            Subscription.Platform.APPLE_STORE -> cancelButton.setOnClickListener {
                showQuitSubscriptionDialog(this, subscription, it)
            }

            // BRAIN_TREE, VOUCHER, UNKNOWN and a missing platform all get the web cancellation
            // hint.
            Subscription.Platform.BRAIN_TREE, Subscription.Platform.VOUCHER, Subscription.Platform.UNKNOWN, null -> cancelButton.setOnClickListener {
                showQuitSubscriptionWebDialog(this, subscription, it)
            }
        }
    }

    companion object {

        @JvmStatic
        fun createInstance(): MembershipModuleFragment {
            // The title string resource goes into the arguments under module_title_id.
            val bundle = Bundle().apply {
                putInt("module_title_id", R.string.yourMembership)
            }

            val membershipModuleFragment = MembershipModuleFragment()
            membershipModuleFragment.arguments = bundle
            return membershipModuleFragment
        }

    }

    private fun openSettings(front: MembershipModuleFragment, view: View) {
        // The click is tracked before navigating.
        AnalyticsTracker.trackClick(AnalyticsTracker.AnalyticsEvent.SETTINGS)
        NavigationActions.showCommunityPage(front)
    }


    private fun openPlayStoreSubscriptions(front: MembershipModuleFragment, view: View) {
        // Opens the Play Store subscription management page through a generic ACTION_VIEW intent.
        front.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
            )
        )
    }


    private fun showQuitSubscriptionDialog(
        frontend: MembershipModuleFragment,
        subscription: Subscription,
        view: View,
    ) {
        val builder = AlertDialogFragment.builder()

        // The message names the subscription's buyPlace; the dialog offers only an OK button and
        // cancels nothing itself.
        val text = TextBuilder.from(
            frontend.requireContext(),
            R.string.alert_quit_sub_text
        ).append(subscription.buyPlace).build()

        builder.setMessage(text).setPositiveButton(frontend.getString(R.string.ok))

        frontend.showDialog(builder.build(), AlertDialogFragment::class.java.name)
    }

    private fun showQuitSubscriptionWebDialog(
        frontend: MembershipModuleFragment,
        subscription: Subscription,
        view: View,
    ) {
        val builder = AlertDialogFragment.builder()

        // Same dialog as showQuitSubscriptionDialog, but with the web text resource and
        // buyPlaceDisplayName.
        val text = TextBuilder.from(
            frontend.requireContext(),
            R.string.alert_quit_sub_text_web
        ).append(subscription.buyPlaceDisplayName).build()

        builder.setMessage(text).setPositiveButton(frontend.getString(R.string.ok))
        frontend.showDialog(builder.build(), AlertDialogFragment::class.java.name)
    }

}
