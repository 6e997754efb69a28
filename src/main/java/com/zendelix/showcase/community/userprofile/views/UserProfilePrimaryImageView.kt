/*
 * A profile header view that shows a user's primary image as a background with a round profile
 * picture over it, both loaded through Glide. Binding a user reads both image ids from the user,
 * rebinds the background only when its id changes and reloads the profile picture only when its id
 * changes. Taps on either image are passed to whichever listeners are set. Both images are offered
 * as shared elements for screen transitions.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.SyncableProfileView
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.R

open class UserProfilePrimaryImageView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs),
    SyncableProfileView,
    View.OnClickListener,
    MyPageQuickFactsBindable,
    UserProfileSection,
    TransitionNames.SharedElementProvider {

    private lateinit var primaryImageView: PrimaryImageView

    protected lateinit var imageProfile: ImageView
        private set

    private var userProfileListener: ProfileActionListener? = null

    private var mypageListener: MyPageListener? = null

    /**
     * Id of the profile image last requested; initViews resets it to null so that the first
     * loadProfileImage call always loads.
     */
    private var loadedImageKey: String? = "none"

    /**
     * Id of the Image currently bound as primary image, "none" before the first bind.
     */
    private var lastImageId: String? = "none"

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet) {
        inflate(context, R.layout.user_profile_primary_image_view, this)

        primaryImageView = findViewById(R.id.primary_image)
        primaryImageView.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImageView.setImageCountVisible(false)
        primaryImageView.setCopyrightVisible(false)
        imageProfile = findViewById(R.id.image_profile)
        // null makes the first loadProfileImage call always load
        loadedImageKey = null
    }

    /**
     * Goes through the same id check as bind, so a call with the already loaded id does nothing,
     * even if transitionId differs.
     */
    fun showProfileImage(glideRequests: GlideRequests, imageId: String?, transitionId: String?) {
        loadProfileImage(glideRequests, imageId, transitionId)
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        // A null user gives a null id.
        val imageId = user?.let { ImageUtils.getPrimaryImage(it) }?.id
        // Because lastImageId starts as "none", a null id on the first bind still differs from it
        // and binds the background once.
        if (imageId != lastImageId) {
            // The user is cast to OoiDetailed? so that its image list can be read; a null user
            // stays null here.
            primaryImageView.bindImages(
                glideRequests, TransitionNames.transitionName(null, imageId), null, null, imageId, DetailedOoiUtils.getImages(
                    user as OoiDetailed?
                )
            )
            lastImageId = imageId
        }
        // The profile image gets no extra transition id when loaded by bind.
        loadProfileImage(glideRequests, user?.let { ImageUtils.getProfileImage(it) }?.id, null)

        // Click listeners are only attached here, never removed, so once a bind attaches them they
        // stay for later binds.
        if (ProfileAction.OPEN_GALLERY.isAvailable(context, user)) {
            primaryImageView.setOnClickListener(this)
            imageProfile.setOnClickListener(this)
        }
        if (mypageListener != null && user != null) {
            primaryImageView.setOnClickListener(this)
            imageProfile.setOnClickListener(this)
        }
    }

    /**
     * The sync status is ignored; both sync variants end in the four-argument bind.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user)
    }

    override fun bindWithSync(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?, syncStatus: SyncStatus) {
        bind(oa, glideRequests, formatter, user, syncStatus)
    }

    private fun loadProfileImage(requests: GlideRequests, imageId: String?, transitionId: String?) {
        // When imageId is null, loadedImageKey is set back to null, so every later call with a
        // null id loads again.
        if (loadedImageKey == null || loadedImageKey != imageId) {
            loadedImageKey = imageId
            // Without an id, the transition name is built from "user_default".
            ViewCompat.setTransitionName(
                imageProfile,
                TransitionNames.transitionName(imageId ?: "user_default", transitionId)
            )

            // Width used for the thumbnail request, so a small preview can show while the full
            // image loads.
            val sizePx = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

            // Both the full image and its thumbnail are circle cropped at low priority, and the
            // default drawable shows while loading and on error.
            requests
                .load(OAImage.builder(imageId).build())
                .thumbnail(
                    requests
                        .load(OAImage.builder(imageId).maintainAspectWidth(sizePx).build())
                        .priority(Priority.LOW)
                        .circleCrop()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                )
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(imageProfile)
        }
    }

    override fun setListener(listener: ProfileActionListener) {
        this.userProfileListener = listener
    }

    override fun setListener(listener: MyPageListener?) {
        this.mypageListener = listener
    }

    /**
     * The clicked view is not checked, and if both listeners are set, both are called, gallery
     * first.
     */
    override fun onClick(view: View) {
        if (userProfileListener != null) {
            userProfileListener!!.onProfileAction(ProfileAction.OPEN_GALLERY)
        }
        if (mypageListener != null) {
            mypageListener!!.onMyPageAction(MyPageAction.OPEN_PROFILE)
        }
    }

    /**
     * The profile image comes first, and only once it has a transition name. The primary image's
     * own shared elements follow.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val result: MutableList<Pair<View, String>> = ArrayList()

        ViewCompat.getTransitionName(imageProfile)?.let {
            result.add(Pair(imageProfile, it))
        }

        result.addAll(primaryImageView.getSharedElements(*extras))

        return result
    }
}
