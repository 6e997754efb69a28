/*
 * Builds a list of community buttons for a signed-in user and adds account buttons once a purchase
 * count arrives from an async request. It removes them all when bind gets no user. bind adds the
 * community header and its two buttons only while buttonCount is zero, so repeated binds with a
 * user do not duplicate them. A null user clears every child and resets the counter, which lets
 * the next bind with a user rebuild the list. Each click handler forwards one MyPageAction to the
 * listener given through setListener and does nothing while none is set.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.format.OoiFormatter
import com.zendelix.showcase.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.content.OptionListLayout

/**
 * Lower button list on the my page: community entries and, if applicable, account entries.
 */
class MyPageLowerAdditionalButtonsView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    OptionListLayout(context, attrs), MyPageQuickFactsBindable {

    private var listener: MyPageListener? = null

    /**
     * Counts the headers and buttons this view has added; bind treats zero as an empty list that
     * must be built.
     */
    private var buttonCount = 0

    init {
        // Starting visible with a zero count means the first bind with a user builds the list.
        reset()
    }

    private fun reset() {
        visibility = View.VISIBLE
        buttonCount = 0
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        if (user != null) {
            // After the first build the count is at least three, so later binds with a user change
            // nothing, even if the user differs; the account section follows later from the
            // purchase-count callback below.
            if (buttonCount == 0) {
                addHeader(R.string.community, true, true)
                buttonCount++

                // Contributions
                addButton(R.string.contributions, com.zendelix.showcase.R.drawable.ic_comment_24dp).setOnClickListener {
                    openComments(
                        this@MyPageLowerAdditionalButtonsView,
                        it
                    )
                }
                buttonCount++

                // Groups
                addButton(R.string.groups, com.zendelix.showcase.R.drawable.ic_social_groups_24dp).setOnClickListener {
                    openSocialGroups(
                        this@MyPageLowerAdditionalButtonsView,
                        it
                    )
                }
                buttonCount++

                RepositoryManager.instance(context.applicationContext)
                    .purchases
                    .countRequest
                    .async { purchaseCount ->
                        addAccountButtons(this@MyPageLowerAdditionalButtonsView, user, purchaseCount)
                    }
            }
        } else {
            // Removes every child: all are added here, and a header adds its spacing and divider too.
            while (childCount > 0) {
                // Removing from the end keeps the indices of the remaining children valid while
                // the loop runs.
                removeViewAt(childCount - 1)
                buttonCount--
            }

            // Ends at zero whatever the loop left, so the next bind with a user rebuilds the list.
            buttonCount = 0
        }
    }

    private fun openComments(view: MyPageLowerAdditionalButtonsView, button: View?) {
        // The button argument is not read; the action reaches the listener only if one was set.
        view.listener?.onAction(MyPageAction.OPEN_COMMENTS)
    }

    private fun openSocialGroups(view: MyPageLowerAdditionalButtonsView, button: View?) {
        view.listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
    }

    /**
     * Runs from the purchase-count callback, so the account section comes after the community
     * buttons. A null count counts as zero. hasProPlan is true when billing is available or the
     * membership says pro. Example: no billing, non-pro user, count 2 gives the header and only
     * the purchases button. No billing, non-pro, count null gives nothing.
     */
    private fun addAccountButtons(view: MyPageLowerAdditionalButtonsView, user: User, purchaseCount: Int?) {
        val hasProPlan =
            ConnectivityHelper.isBillingAvailable(view.context) || user.membership?.isProUser ?: false
        val hasInAppPurchases = (purchaseCount ?: 0) > 0

        if (!hasProPlan && !hasInAppPurchases) {
            return
        }

        // Header
        view.addHeader(R.string.community_myAccount, true, true)
        // The header counts toward buttonCount like the buttons under it.
        view.buttonCount++

        if (hasProPlan) {
            view.addButton(R.string.community_myPayments)
                .setOnClickListener { button: View? -> openMembership(view, button) }
            view.buttonCount++
        }

        if (hasInAppPurchases) {
            view.addButton(R.string.community_purchases)
                .setOnClickListener { button: View? -> openPurchases(view, button) }
            view.buttonCount++
        }
    }

    private fun openMembership(view: MyPageLowerAdditionalButtonsView, button: View?) {
        view.listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
    }

    private fun openPurchases(view: MyPageLowerAdditionalButtonsView, button: View?) {
        view.listener?.onAction(MyPageAction.OPEN_PURCHASES)
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }
}
