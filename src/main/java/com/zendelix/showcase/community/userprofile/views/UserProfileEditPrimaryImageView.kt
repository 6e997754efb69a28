/*
 * Adds two camera buttons on top of the inherited primary image view. One sits centered at the
 * bottom, lifted by half the profile image's height; the other sits in the top end corner. Both
 * start invisible and appear only after bind has run the parent's binding. Clicks are wired
 * through setListeners, not the section listener. The bottom button is placed in two stages: a
 * bottom margin at construction, then a vertical translation after the first layout pass, when its
 * own height is known.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.UserProfileSection
import com.zendelix.showcase.R
import kotlin.math.roundToInt

class UserProfileEditPrimaryImageView(
    context: Context,
    attrs: AttributeSet
) : UserProfilePrimaryImageView(context, attrs), UserProfileSection {

    companion object

    private lateinit var profileFab: FloatingActionButton
    private lateinit var primaryFab: FloatingActionButton

    init {
        initViews(context, attrs)
    }

    /**
     * Left empty on purpose. Clicks on this view's buttons are handled through setListeners
     * instead.
     */
    override fun setListener(listener: ProfileActionListener) {
        // nothing here
    }

    /**
     * Reads the layout params of the inherited imageProfile, so that image must already be set up
     * when this runs from init.
     */
    private fun initViews(context: Context, attrs: AttributeSet) {
        val margin = context.resources.getDimensionPixelSize(R.dimen.fab_margin)

        // Add user profile FAB
        profileFab = FloatingActionButton(context).apply {
            setImageResource(R.drawable.ic_camera)
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
        }
        val profileFabLayoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                .apply {
                    // The bottom margin is half the profile image's layout height. For example, a
                    // 200 px image gives a 100 px margin above the frame's bottom edge.
                    val layoutParams = imageProfile.layoutParams as FrameLayout.LayoutParams
                    val halfHeight = layoutParams.height / 2f
                    setMargins(margin, margin, margin, halfHeight.roundToInt())
                }
        // Invisible rather than gone keeps the button measured and laid out, so the layout
        // listener below receives a real height.
        addView(profileFab, profileFabLayoutParams)
        // Start with the FAB hidden - it can only be edited once the data has loaded
        profileFab.visibility = View.INVISIBLE

        // We can only get the correct translation after the height is calculated
        profileFab.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the translation is applied once, not on every later layout
                // pass.
                profileFab.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Moves the button down by half its own height. For example, a 56 px button moves
                // 28 px, so it straddles the line set by the margin.
                profileFab.translationY = profileFab.height / 2f
            }
        })

        // Add primary image FAB
        primaryFab = FloatingActionButton(context).apply {
            setPadding(margin, margin, margin, margin)
            setImageResource(R.drawable.ic_camera)
            backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
        }
        val primaryFabLayoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
                .apply {
                    setMargins(margin, margin, margin, margin)
                }
        addView(primaryFab, primaryFabLayoutParams)
        // Start with the FAB hidden - it can only be edited once the data has loaded
        primaryFab.visibility = View.INVISIBLE
    }

    /**
     * The parent's binding runs first, and only then are both buttons revealed, so a view that is
     * never bound never shows them.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, user: User?) {
        super.bind(oa, glideRequests, formatter, user)
        profileFab.visibility = View.VISIBLE
        primaryFab.visibility = View.VISIBLE
    }

    /**
     * Both buttons share one click listener. The tags let that listener tell which button was
     * tapped, so changing a tag changes what the listener sees.
     */
    fun setListeners(listener: OnClickListener) {
        primaryFab.setOnClickListener(listener)
        primaryFab.tag = 871
        profileFab.setOnClickListener(listener)
        profileFab.tag = 872
    }
}
