/*
 * Lists a facility's responsible persons and offers a claim button. The view stays hidden until
 * bind receives a Facility that either has persons or allows the claim action. bind then rebuilds
 * all children in order: a bold header, up to five rows each holding an avatar and a name and
 * followed by a divider, an ellipsis row when there are more persons, and the claim button. Taps
 * are turned into VerboseDetailAction values and passed to the listener from setListener.
 * getSharedElements later collects the avatar views by their transition names for shared-element
 * transitions.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

class FacilityResponsiblesView(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs), OoiDetailedView, TransitionNames.SharedElementProvider {

    /**
     * Null until setListener is called. Taps before that do nothing.
     */
    private var listener: com.zendelix.showcase.content.verbose.ActionListener? = null

    init {
        configureLayout()
    }

    private fun configureLayout() {
        orientation = VERTICAL
        // Hidden at runtime until bind decides to show it, but left visible in the layout editor
        // preview.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        detailed: OoiDetailed
    ) {
        // Unsuitable input returns early without touching visibility or children, so the view
        // keeps whatever state it had.
        if (detailed.type != OoiType.FACILITY) return

        val facility = detailed as? Facility ?: return

        // With no persons and no claim option there is nothing to show.
        if (facility.responsiblePersons.isNullOrEmpty() &&
            !com.zendelix.showcase.content.verbose.VerboseDetailAction.CLAIM_RESPONSIBILITY.isAvailable(
                context,
                facility
            )
        ) {
            return
        }

        // Clears earlier rows so that binding again does not stack duplicates.
        removeAllViews()
        visibility = View.VISIBLE

        // This 16dp value serves as the header padding, the row side padding, the gap between
        // avatar and name, and the button margins.
        val iconMargins = DisplayUtils.dpToPx(context, 16f)
        val tileSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        val backgroundResource: Int
        val value = TypedValue()
        // Resolves the theme's selectableItemBackground to a resource id, giving rows and the
        // ellipsis the standard touch feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        backgroundResource = value.resourceId

        // One 60dp-high params instance is shared by every person row and the ellipsis row.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPx(context, 60f)
        )

        val imageLayoutParams: LayoutParams =
            LinearLayout.LayoutParams(tileSize, tileSize).apply {
                this.gravity = Gravity.CENTER_VERTICAL
            }

        val titleLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = iconMargins
            gravity = Gravity.CENTER_VERTICAL
        }

        val headerView = TextView(context).apply {
            setText(com.zendelix.showcase.R.string.responsiblePersons)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(null, Typeface.BOLD)
            setPadding(iconMargins, iconMargins, iconMargins, iconMargins)
            textAlignment = TEXT_ALIGNMENT_VIEW_START
        }

        addView(headerView)

        // For example, 7 persons give 5 rows plus an ellipsis, 3 persons give 3 rows, and a null
        // list gives 0 rows.
        val count = (facility.responsiblePersons?.size ?: 0).coerceAtMost(MAX_PERSONS_COUNT)

        for (i in 0 until count) {
            val responsible = facility.responsiblePersons[i]

            val linearLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setPadding(iconMargins, 0, iconMargins, 0)
                isFocusable = true
                setBackgroundResource(backgroundResource)
                // Every row sends the same OPEN_RESPONSIBLES action. Which person was tapped is
                // not passed on.
                setOnClickListener(this@FacilityResponsiblesView::onOpenResponsiblesClicked)
            }

            val iconView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            linearLayout.addView(iconView, imageLayoutParams)

            val nameView = TextView(context)
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            linearLayout.addView(nameView, titleLayoutParams)

            addView(linearLayout, layoutParams)

            TextViewUtils.setText(nameView, responsible.title)

            // The name is built from the image id, or from "user_default" when the person has no
            // image. getSharedElements relies on this name being set on the avatar.
            ViewCompat.setTransitionName(
                iconView,
                TransitionNames.transitionName(
                    null,
                    if (responsible.primaryImage != null) responsible.primaryImage.id else "user_default"
                )
            )

            val profileImage = responsible.primaryImage
            // The image is requested at the tile width with its aspect ratio kept. It is cropped
            // to a circle, and the default avatar is shown while loading and on error.
            glideRequests
                .load(OAImage.builder(profileImage?.id).maintainAspectWidth(tileSize).build())
                .priority(Priority.LOW)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(iconView)

            // The divider has no margins, so it spans the full width between rows.
            addView(DividerView(context, false, false))
        }

        // The ellipsis appears only when persons were cut off by the five-row limit.
        if ((facility.responsiblePersons?.size ?: 0) > MAX_PERSONS_COUNT) {
            val ellipsisView = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                text = "…"
                setBackgroundResource(backgroundResource)
                setOnClickListener(this@FacilityResponsiblesView::onEllipsisClicked)
            }

            addView(ellipsisView, layoutParams)
            addView(DividerView(context, false, false))
        }

        if (com.zendelix.showcase.content.verbose.VerboseDetailAction.CLAIM_RESPONSIBILITY.isAvailable(
                context,
                facility
            )
        ) {
            // Wrapping the context in this style gives the button the GroupBButton look.
            val themedContext = ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton)
            val button = StandardButton(themedContext).apply {
                setText(com.zendelix.showcase.R.string.facility_claimButton)
                setOnClickListener(this@FacilityResponsiblesView::onClaimClicked)
            }
            // Inside apply, addView is the outer view's method, and this is the params object. The
            // button gets 32dp above it and 16dp on the other sides.
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(iconMargins, iconMargins * 2, iconMargins, iconMargins)
                addView(button, this)
            }
        }
    }

    private fun onOpenResponsiblesClicked(button: View) {
        this.listener?.onAction(com.zendelix.showcase.content.verbose.VerboseDetailAction.OPEN_RESPONSIBLES)
    }

    private fun onEllipsisClicked(button: View) {
        this.listener?.onAction(com.zendelix.showcase.content.verbose.VerboseDetailAction.OPEN_RESPONSIBLES)
    }

    private fun onClaimClicked(button: View) {
        this.listener?.onAction(com.zendelix.showcase.content.verbose.VerboseDetailAction.CLAIM_RESPONSIBILITY)
    }

    /**
     * Walks every view returned by ViewUtils.getAllViews. For each non-empty ViewGroup, it pairs
     * the first child with that child's transition name if it has one. In each person row that
     * first child is the avatar named in bind.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        val transitionViews = mutableListOf<Pair<View, String>>()

        val views = ViewUtils.getAllViews(this)
        views.forEach { view ->
            if (view is ViewGroup) {
                val viewGroup: ViewGroup = view

                if (viewGroup.childCount == 0) {
                    return@forEach
                }

                val transitionName: String =
                    ViewCompat.getTransitionName(viewGroup.getChildAt(0)) ?: return@forEach

                transitionViews.add(Pair(viewGroup.getChildAt(0), transitionName))
            }
        }

        return transitionViews
    }

    companion object {
        /**
         * Upper bound on person rows. Anything beyond it is reached through the ellipsis row.
         */
        private const val MAX_PERSONS_COUNT = 5
    }
}
