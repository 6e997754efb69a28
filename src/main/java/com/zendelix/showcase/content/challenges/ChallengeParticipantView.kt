/*
 * Renders one leaderboard row for a challenge participant. bind fills the position, name and
 * progress text, loads the author's profile image with Glide, and gives that image a transition
 * name so getSharedElements can offer it to a shared-element transition. The three setters only
 * store state. bind reads showActions and wires the divider listener, so setShowActions must be
 * called before bind to take effect. Row clicks go through a lambda that reads clickListener when
 * the click happens, so a listener set after bind still receives clicks.
 */
package com.zendelix.showcase.content.challenges

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.R

/**
 * Shows a challenge participant's leaderboard position, profile image, name and progress.
 */
class ChallengeParticipantView : LinearLayout, TransitionNames.SharedElementProvider {

    private var clickListener: View.OnClickListener? = null

    /**
     * Read only in bind, so changing it later shows no effect until the next bind.
     */
    private var showActions = false
    private var challengeListener: ActionListener? = null

    private lateinit var positionView: TextView
    private lateinit var profileImageView: ImageView
    private lateinit var nameView: TextView
    private lateinit var progressView: TextView

    private lateinit var dividerView: LinearLayout
    private lateinit var spacerView: Space

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // With a non-null root, View.inflate attaches the layout's children to this LinearLayout
        // and returns that root, so content is this view itself.
        val content = View.inflate(context, R.layout.list_item_challenges_participant, this)

        positionView = findViewById(R.id.participant_position)
        profileImageView = findViewById(R.id.participant_profile_image)
        nameView = findViewById(R.id.participant_name)
        progressView = findViewById(R.id.participant_progress)

        dividerView = findViewById(R.id.three_dots_divider)
        spacerView = findViewById(R.id.spacer)

        isClickable = true

        // Because content is this view, the row itself becomes full width and as tall as its
        // children.
        content.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        detailed: ChallengeParticipant,
    ) {
        if (showActions) {
            dividerView.visibility = View.VISIBLE
            spacerView.visibility = View.VISIBLE

            dividerView.setOnClickListener {
                challengeListener?.onAction(VerboseDetailAction.OPEN_CHALLENGES_LEADERBOARD)
            }
        } else {
            dividerView.visibility = View.GONE
            spacerView.visibility = View.GONE
        }

        positionView.text = detailed.leaderboardPosition.toString()

        // Reset before the author check so a recycled row keeps neither the previous participant's
        // name nor image when meta or author is null.
        nameView.text = ""
        profileImageView.setImageResource(R.drawable.user_profile_image_default)
        // Inside apply the receiver is the author, so this.profileImageId and name below are the
        // author's properties.
        detailed.meta?.author?.apply {
            val size = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // The fallback only names the transition; the Glide request below uses the author's
            // own profileImageId.
            val profileImageId = detailed.meta?.author?.profileImageId ?: "user_default"
            ViewCompat.setTransitionName(profileImageView, TransitionNames.transitionName(profileImageId, detailed.id))
            // The image URL is built for the preview width with the aspect ratio kept, and
            // SIZE_ORIGINAL stops Glide from resizing it again; the default drawable covers
            // loading and errors, and circleCrop makes the image round.
            glideRequests
                .load(
                    OAImage.builder(this.profileImageId)
                        .maintainAspectWidth(size)
                        .build()
                )
                .priority(Priority.LOW)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(profileImageView)
            nameView.text = name
        }

        val challengeGoalFormatter = ChallengeGoalFormatter(context)
        progressView.text = challengeGoalFormatter.format(detailed.progress)

        // The lambda looks up clickListener on each click, so a null listener makes the click do
        // nothing.
        setOnClickListener { clickListener?.onClick(it) }
    }

    fun setShowActions(showActions: Boolean) {
        this.showActions = showActions
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    fun setChallengeListener(challengeListener: ActionListener?) {
        this.challengeListener = challengeListener
    }

    /**
     * Returns at most one pair, the profile image with its transition name, or an empty list if no
     * transition name has been set; the arguments are ignored.
     */
    override fun getSharedElements(vararg viewHolderData: Any?): MutableList<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        ViewCompat.getTransitionName(profileImageView)?.let {
            sharedElements.add(Pair(profileImageView, it))
        }

        return sharedElements
    }

}
