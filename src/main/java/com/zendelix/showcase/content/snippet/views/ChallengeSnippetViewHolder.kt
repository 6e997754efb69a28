/*
 * Binds a challenge snippet into a card: a title, an optional sponsored badge, teaser text with
 * participant count and time left, and one action control. The title comes from a template when
 * there is one, else it is the plain title. The action control is a progress button, a completed
 * button or a sign-up button, chosen from the viewer's participation. handle passes the snippet to
 * bindChallenge. onAction stores the listener that a sign-up click reports to with the
 * CHALLENGE_SIGNUP action.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.snippet.ItemSelectionListener
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

class ChallengeSnippetViewHolder(contentView: ConstraintLayout) : OoiSnippetView2(contentView) {

    private val titleView3: TextView = contentView.findViewById(R.id.snippet_title)
    private val teaserFirstView: TextView = contentView.findViewById(R.id.text_teaser_first)
    /**
     * Nullable because some layouts have no second teaser line; then both teaser parts are merged
     * into teaserFirstView.
     */
    private val teaserSecondView: TextView? = contentView.findViewById(R.id.text_teaser_second)
    private val progressButton: ProgressIndicatorButton = contentView.findViewById(R.id.progress_indicator_button)
    private val completedButton: StandardButton = contentView.findViewById(R.id.completed_button)
    /**
     * Not present in every layout, so every use goes through a safe call.
     */
    private val signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)

    /**
     * Set through onAction; while it is null, sign-up clicks do nothing.
     */
    private var listener: ItemSelectionListener? = null

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(snippet: ChallengeSnippet) {
        val goalFormatter = ChallengeGoalFormatter(context)

        val templateTitle = snippet.templateTitle
        // With a template, ChallengeGoalFormatter fills in the goal; without one the raw title is
        // shown.
        if (templateTitle != null) {
            titleView3.text = goalFormatter.format(templateTitle, snippet.goal)
        } else {
            titleView3.text = snippet.title
        }

        val sponsoredBy = snippet.sponsoredBy
        // An empty sponsor string counts as no sponsor, so no badge is added.
        if (sponsoredBy != null && sponsoredBy.isNotEmpty()) {
            TextViewUtils.appendBadge(context, titleView3,
                    context.getString(R.string.sponsored),
                    ContextCompat.getColor(context, R.color.oa_premium_gold),
                    ContextCompat.getColor(context, R.color.oa_gray_27))
        }

        var participantString: String? = null
        // With zero participants participantString stays null and is left out of the teaser; a
        // count of 12 replaces {participantsCount} with 12.
        if (snippet.participantsCount > 0) {
            val partString = context.getString(R.string.challenges_participants)
            participantString = partString.replace("{participantsCount}", snippet.participantsCount.toString())
        }

        val durationLeftString = goalFormatter.formatDurationLeft(snippet)

        // Single-line layout: both parts are combined when both exist, else whichever exists is
        // shown; if neither exists the text is set to null.
        if (teaserSecondView == null) {
            if (participantString != null && durationLeftString != null) {
                val format = context.getString(R.string.challenges_participantsanddurationleft)
                        .replace("{participants}", participantString)
                        .replace("{durationLeft}", durationLeftString)
                teaserFirstView.text = format
            } else if (participantString != null) {
                teaserFirstView.text = participantString
            } else {
                teaserFirstView.text = durationLeftString
            }
        } else {
            teaserFirstView.text = participantString
            teaserSecondView.text = durationLeftString
        }

        val progress = goalFormatter.participantProgress(snippet.challengeParticipant)
        // A non-null progress means the viewer takes part; 100 or more shows only the completed
        // button.
        if (progress != null) {
            if (progress >= 100) {
                completedButton.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
            } else {
                progressButton.setPercentage(progress)
                progressButton.visibility = View.VISIBLE

                // Finished challenges keep the progress button but switch it to the disabled
                // colors.
                if (snippet.isFinished) {
                    progressButton.setColors(R.color.progress_button_disabled_color_one, R.color.progress_button_disabled_color_two)
                } else {
                    progressButton.setColors(R.color.progress_button_color_one, R.color.progress_button_color_two)
                }

                completedButton.visibility = View.GONE
            }

            signupButton?.visibility = View.GONE
        } else {
            // Sign-up is offered only to non-participants of a challenge that is not finished;
            // every other case hides all three controls.
            if (snippet.challengeParticipant == null && !snippet.isFinished) {
                signupButton?.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
                completedButton.visibility = View.GONE
            } else {
                signupButton?.visibility = View.GONE
                progressButton.visibility = View.GONE
                completedButton.visibility = View.GONE
            }
        }

        // The click listener is set again on every bind, so it reports the snippet currently bound
        // rather than one from an earlier bind of this recycled holder.
        signupButton?.setOnClickListener { view -> onSignupClicked(snippet, view) }
    }

    override fun onAction(listener: ItemSelectionListener?) {
        this.listener = listener
    }

    private fun onSignupClicked(snippet: ChallengeSnippet, view: View) {
        // Passes the snippet to the listener stored by onAction; with no listener the click is
        // ignored.
        listener?.onItemAction(snippet as OoiSnippet, SnippetListFragment.SnippetAction.CHALLENGE_SIGNUP)
    }

}
