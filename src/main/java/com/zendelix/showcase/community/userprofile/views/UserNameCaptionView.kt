/*
 * Shows a user's display name with a membership badge as a profile caption. It starts hidden and
 * becomes visible when bound with a non-null user. The follow row is hidden on every bind, and the
 * sync-aware bind and the listener hook add no behaviour of their own.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.community.userprofile.SyncableProfileView
import com.zendelix.showcase.framework.geo.ImageUtils

import com.zendelix.showcase.R

class UserNameCaptionView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    MyPageQuickFactsBindable,
    SyncableProfileView {

    private lateinit var textName: TextView
    private lateinit var layoutFollow: ViewGroup
    private lateinit var followingText: TextView
    private lateinit var followersText: TextView

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.user_profile_user_name_caption_view, this)

        textName = findViewById(R.id.text_name)
        layoutFollow = findViewById(R.id.layout_follow)
        followersText = findViewById(R.id.text_followers)
        followingText = findViewById(R.id.text_following)

        // Hidden until bound, except in the layout editor preview.
        if (isInEditMode.not()) {
            visibility = GONE
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        // A null user hides the whole caption but leaves the previous name and badge in the child
        // views.
        if (user == null) {
            visibility = GONE
            return
        }

        visibility = VISIBLE

        textName.visibility = VISIBLE
        // A null display name becomes an empty string rather than keeping text from an earlier
        // bind.
        textName.text = ImageUtils.displayName(user) ?: ""

        val membership = user.membership
        // Pro plus is tested first, so a membership that would also count as pro gets only the
        // pro-plus badge. The final branch clears the badge so a reused view does not keep one
        // from an earlier user.
        if (membership != null && ImageUtils.isProPlus(membership)) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_proplus, 0)
        } else if (user.membership?.isProUser == true) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
        } else {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }

        // The follow row is hidden whatever the user data holds.
        layoutFollow.visibility = GONE
    }

    /**
     * The sync status is ignored; the caption looks the same in every sync state.
     */
    override fun bindWithSync(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user)
    }

    /**
     * No listener is kept, so this view raises no my-page events.
     */
    override fun setListener(listener: MyPageListener?) = Unit
}
