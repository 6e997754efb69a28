/*
 * Shows the user's active logon organization with its logo and lets the user open the group
 * chooser. bind makes it visible only when the dms__enabled resource is true and the user has a
 * non-empty logonOrgs. It then resolves the active-organization setting from RepositoryManager
 * against the user and fills in the title and logo, or a not-defined text. Clicks reach the
 * listener as OPEN_USER_GROUPS only while the view is enabled, and setEnabled dims it when
 * disabled. getSharedElements offers the logo to a shared-element transition when it has a
 * transition name.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.util.Pair
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.R

/**
 * Shows the active user group. Only shown if DMS is enabled and
 * the user has logon organizations.
 */
class MyPageUserGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    MyPageQuickFactsBindable, TransitionNames.SharedElementProvider {

    private var listener: MyPageListener? = null
    /**
     * The child views are looked up once in init and stay null if the layout lacks the id.
     */
    private var imageView: ImageView? = null
    private var chooseText: TextView? = null
    private var userGroupText: TextView? = null

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_my_page_user_group, this)
        imageView = findViewById(R.id.image_user_group)
        chooseText = findViewById(R.id.text_choose_user_group)
        userGroupText = findViewById(R.id.text_user_group)

        visibility = View.GONE
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        // A null user or a false resource gives GONE without touching the texts, image or click
        // listener.
        val visible = if (resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled) && user != null) {
            val logonOrgs = user.logonOrgs
            !logonOrgs.isNullOrEmpty()
        } else {
            false
        }

        visibility = if (visible) VISIBLE else GONE

        if (visible) {
            chooseText?.text = resources.getString(com.zendelix.showcase.R.string.usergroup_change)

            // User group
            val activeLogonOrganization = ImageUtils.getLogonOrganization(
                user,
                RepositoryManager.instance(context).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
            )

            // The placeholder is set first and stays when there is no organization or no logo id.
            imageView?.setImageResource(R.drawable.ic_image_snippet_fg_48dp)
            if (activeLogonOrganization != null) {
                userGroupText?.text = activeLogonOrganization.title

                val image = imageView
                val logoId = activeLogonOrganization.logoId
                if (image != null && logoId != null) {
                    // Int.MIN_VALUE in override is Glide's original-size marker, so the logo is
                    // not resized to the view's bounds. PREFER_ARGB_8888 keeps an alpha channel
                    // for the transparent logo that alpha(true) requests.
                    glideRequests.load(
                        OAImage
                            .builder(logoId)
                            .alpha(true)
                            .maintainAspectWidth(45)
                            .build()
                    )
                        .priority(Priority.LOW)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Int.MIN_VALUE, Int.MIN_VALUE)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(image)
                }
            } else {
                userGroupText?.text = resources.getString(com.zendelix.showcase.R.string.usergroup_not_defined)
            }

            // Set only on visible binds; once set, the listener stays through later binds that
            // hide the view.
            setOnClickListener { button -> openUserGroups(this@MyPageUserGroupView, button) }
        }
    }

    private fun openUserGroups(view: MyPageUserGroupView, button: View?) {
        // This check drops clicks while the view is disabled.
        if (view.isEnabled) {
            view.listener?.onAction(MyPageAction.OPEN_USER_GROUPS)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Half alpha is the only visual sign of the disabled state.
        alpha = if (enabled) 1f else 0.5f
    }

    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        // Throws if imageView is null. Returns an empty list when the logo has no transition name,
        // otherwise one pair of the logo and its name.
        return imageView!!.let { logo ->
            ViewCompat.getTransitionName(logo)?.let { transitionName ->
                CollectionUtils.wrap(Pair<View, String>(logo, transitionName))
            }
        } ?: emptyList()
    }
}
