/*
 * Shows up to five achievement badges of a user as small round images in a wrapping, centered row,
 * and hides itself when the user has none or a resource flag turns challenges off. Both bind entry
 * points go to the same badge-building step, so the sync status has no effect on the result.
 * Tapping anywhere on the row reports the same "open completed challenges" action to each listener
 * that has been set. The two listener kinds can be set in any order, before or after binding.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.SyncableProfileView
import com.zendelix.showcase.community.userprofile.UserProfileSection

class UserProfileChallengesBadgesView(
    context: Context,
    attrs: AttributeSet
) : FlexboxLayout(context, attrs), MyPageQuickFactsBindable, UserProfileSection,
    SyncableProfileView {

    /**
     * Set through the MyPageListener overload. Either listener may be null, and each non-null one
     * is notified on a tap.
     */
    private var mypageListener: MyPageListener? = null
    private var profileListener: ProfileActionListener? = null

    /**
     * Badges flow left to right and wrap onto a new line when they no longer fit the width.
     */
    init {
        flexWrap = FlexWrap.WRAP
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.CENTER
        alignItems = AlignItems.BASELINE
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        showBadges(glideRequests, user)
    }

    override fun setListener(listener: ProfileActionListener) {
        profileListener = listener
    }

    override fun bindWithSync(
        oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter,
        user: User?, syncStatus: SyncStatus
    ) {
        showBadges(glideRequests, user)
    }

    private fun showBadges(glide: GlideRequests, user: User?) {
        val userAchievements = user?.achievements
        if (!userAchievements.isNullOrEmpty()
            && resources.getBoolean(R.bool.challenges__enabled)
        ) {
            // Clears the badges from a previous bind, so binding again replaces the set instead of
            // adding to it.
            this.removeAllViews()
            this.visibility = View.VISIBLE

            // The list is sorted with AchievementComparator and then reversed, so the five taken
            // are the last five in that comparator's order. An achievement whose first image has
            // no id is skipped after this cut, so fewer than five badges can appear.
            userAchievements
                .sortedWith(AchievementComparator())
                .reversed()
                .take(5)
                .forEach { achievement ->
                    val image = achievement.achievement.images[0]
                    val id = image?.id ?: return@forEach

                    val view = ImageView(context).apply {
                        // Each badge is a fixed 36 dp square with 12 dp of space to its right,
                        // converted to pixels for the screen density.
                        layoutParams = FlexboxLayout.LayoutParams(
                            DisplayUtils.dpToPx(context, 36f),
                            DisplayUtils.dpToPx(context, 36f)
                        ).apply {
                            rightMargin = DisplayUtils.dpToPx(context, 12f)
                        }
                    }

                    addView(view)

                    // Loads at low priority and shows the default badge drawable both while
                    // loading and on failure, cropped to a circle.
                    glide.load(OAImage.builder(id).build())
                        .priority(Priority.LOW)
                        .placeholder(com.zendelix.showcase.R.drawable.ic_badge_default)
                        .error(com.zendelix.showcase.R.drawable.ic_badge_default)
                        .circleCrop()
                        .into(view)
                }

        } else {
            // Badges from an earlier bind stay as child views but are hidden along with the row.
            this.visibility = View.GONE
        }

        // Registered on every call, including when the row ends up hidden.
        setOnClickListener { this.openCompletedChallenges(it) }
    }

    override fun setListener(listener: MyPageListener?) {
        mypageListener = listener
    }

    private fun openCompletedChallenges(view: View) {
        mypageListener?.onAction(MyPageAction.OPEN_COMPLETED_CHALLENGES)
        profileListener?.onAction(ProfileAction.OPEN_COMPLETED_CHALLENGES)
    }
}
