/*
 * Shows a PRO upgrade banner with an image, advantage text and a more-info button, and it stays
 * hidden until bind decides. bind hides it when billing is unavailable, when dms__enabled is true,
 * or when MembershipUtils reports a valid membership. Otherwise it picks the pro-plus message for
 * a pro user and the plain pro teaser for everyone else, then shows the banner and logs an
 * impression. Impressions and clicks are tracked only when the listener's exact class is
 * MapLayerSelectionFragment or MyPageModule, each with its own event; a click then sends
 * OPEN_PRO_LANDING whatever the tracking did.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.geo.MembershipUtils
import com.zendelix.showcase.map.items.MapLayerSelectionFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.R

/**
 * Shows PRO advantages with a more button
 */
class ProMembershipUpgradeView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageQuickFactsBindable {

    private var listener: MyPageListener? = null
    private var imageView: ImageView? = null
    private var advantageText: TextView? = null
    private var upgradeButton: TextView? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        View.inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)

        imageView = findViewById(R.id.pro_image)
        // SRC_ATOP paints opaque white only over the drawable's opaque pixels and keeps its
        // transparent areas.
        imageView?.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP)

        advantageText = findViewById(R.id.advantage_view)
        upgradeButton = findViewById(R.id.button_upgrade)

        setBackgroundResource(R.drawable.pro_visual)
        visibility = View.GONE

        // isForceDarkAllowed exists from Android Q on; turning it off stops the system from
        // recoloring the pro_visual background and the white tint in dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        if (!ConnectivityHelper.isBillingAvailable(context) || resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled)) {
            visibility = View.GONE
            return
        }

        // Attached before the membership check, so the listener is set even when the banner then
        // hides.
        setOnClickListener { button -> openProLanding(this@ProMembershipUpgradeView, button) }

        val membership = user?.membership
        // A null membership skips this test and falls through to the plain pro teaser.
        if (membership != null && MembershipUtils.hasValidMembership(membership)) {
            // Valid membership
            visibility = View.GONE
            return
        }

        // A pro user reaches this point only when MembershipUtils did not judge the membership
        // valid, so the pro-plus message is shown.
        val isProOnly = membership != null && membership.isProUser
        if (isProOnly) {
            // 'Only' pro membership
            imageView?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
            advantageText?.setText(com.zendelix.showcase.R.string.pro_plus_advantage_message)
            visibility = View.VISIBLE
            upgradeButton?.setText(com.zendelix.showcase.R.string.button_label_moreinfo)

            // javaClass compares exact classes, so a subclass of either type or a null listener
            // logs no impression.
            if (listener?.javaClass == MapLayerSelectionFragment::class.java) {
                AnalyticsTracker.trackImpression(AnalyticsTracker.AnalyticsEvent.MAP_LAYER_BANNER)
            } else if (listener?.javaClass == MyPageModule::class.java) {
                AnalyticsTracker.trackImpression(AnalyticsTracker.AnalyticsEvent.MY_PAGE)
            }
        } else {
            // No pro membership
            imageView?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
            advantageText?.setText(com.zendelix.showcase.R.string.teaser_pro_title)
            visibility = View.VISIBLE
            upgradeButton?.setText(com.zendelix.showcase.R.string.button_label_moreinfo)

            if (listener?.javaClass == MapLayerSelectionFragment::class.java) {
                AnalyticsTracker.trackImpression(AnalyticsTracker.AnalyticsEvent.MAP_LAYER_BANNER)
            } else if (listener?.javaClass == MyPageModule::class.java) {
                AnalyticsTracker.trackImpression(AnalyticsTracker.AnalyticsEvent.MY_PAGE)
            }
        }
    }

    private fun openProLanding(view: ProMembershipUpgradeView, button: View?) {
        // Same exact-class test as for impressions; the action below is sent whichever branch
        // matched.
        if (view.listener?.javaClass == MapLayerSelectionFragment::class.java) {
            AnalyticsTracker.trackClick(AnalyticsTracker.AnalyticsEvent.MAP_LAYER_BANNER)
        } else if (view.listener?.javaClass == MyPageModule::class.java) {
            AnalyticsTracker.trackClick(AnalyticsTracker.AnalyticsEvent.MY_PAGE)
        }

        view.listener?.onAction(MyPageAction.OPEN_PRO_LANDING)
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }
}
