/*
 * Shows the user's favorite sports as colored chips in a tag cloud and hides itself when the user
 * has none. Each bind rebuilds the chips from scratch. A chip's color comes from its sport icon's
 * color, with the accent color as the fallback. An icon is loaded into a chip only when the sport
 * has an icon id.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.R

class UserProfileFavoriteSportsView(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), UserProfileSection {

    private lateinit var tagCloudView: TagCloudView
    private lateinit var listener: ProfileActionListener

    init {
        init()
    }

    private fun init() {
        LinearLayout.inflate(context, R.layout.user_profile_favorite_sports_view, this)
        orientation = LinearLayout.VERTICAL
        tagCloudView = findViewById(R.id.user_profile_favorites_sports_view_tag_cloud)

        // Hidden until bind finds sports, but left visible in the layout editor preview so the
        // inflated layout can be seen.
        if (isInEditMode.not()) {
            visibility = View.GONE
        }
    }

    override fun setListener(listener: ProfileActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        // Cleared before the empty check, so chips from an earlier user never remain, even while
        // the view is hidden.
        tagCloudView.removeAllViews()

        val favoredSports = user?.favoredSports
        if (favoredSports.isNullOrEmpty()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE

            // Chips are added in the order of the user's list.
            favoredSports.forEach {
                val chipView = ChipView(context)
                chipView.setText(it.title)
                chipView.setTextColorRes(com.zendelix.showcase.R.color.oa_white)
                // The accent color is passed as the second argument to ColorUtils.parseColor, as
                // the fallback for the icon's color.
                chipView.setColor(
                    ColorUtils.parseColor(
                        it.icon?.color, ContextCompat.getColor(
                            chipView.context,
                            com.zendelix.showcase.R.color.colorAccent
                        )
                    )
                )
                // The load is asynchronous. The chip is added right away, and SportIconTarget
                // receives the icon when it arrives.
                it.icon?.id?.let { iconId ->
                    glideRequests.load(OAImage.builder(iconId).build())
                        .priority(Priority.LOW)
                        .into(SportIconTarget(chipView))
                }
                tagCloudView.addView(chipView)
            }
        }
    }
}
