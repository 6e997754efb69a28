/*
 * Binds challenge snippets. applySnippet puts the category title into the description for snippets
 * of any other type, and handle delegates to renderChallenge for challenge data. renderChallenge
 * loads a circle-cropped logo from the first image of the first profile badge, with a default
 * badge for placeholder, error and missing logo. It builds the title from the template and goal
 * when a template title exists, appends a sponsored badge when a sponsor is named, and shows the
 * teaser text.
 */
package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.snippet.ItemSelectionListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.R
import android.widget.ImageView
import android.widget.TextView

class ChallengeSnippetView(contentView: ConstraintLayout) : OoiSnippetView2(contentView) {
    private val logoImage: ImageView = contentView.findViewById(R.id.logo_image)
    private val description: TextView = contentView.findViewById(R.id.description)

    private var listener: ItemSelectionListener? = null

    override fun applySnippet(ooiSnippet: OoiSnippet) {
        super.applySnippet(ooiSnippet)

        // A missing category yields an empty string, so text from an earlier bind is always
        // replaced.
        if (ooiSnippet.type != OoiType.CHALLENGE) {
            description.text = ooiSnippet.category?.title ?: ""
        }
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        renderChallenge(challengeSnippet)
    }

    private fun renderChallenge(ooiSnippet: ChallengeSnippet) {
        val challengeGoalFormatter = ChallengeGoalFormatter(context)

        // The safe-call chain yields null when there are no badges, the first badge has no images,
        // or either list is empty.
        val logoImageId = ooiSnippet.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
        if (logoImageId != null) {
            OAGlide.with(context)
                .load(OAImage.builder(logoImageId).build())
                .placeholder(R.drawable.ic_badge_default)
                .error(R.drawable.ic_badge_default)
                .circleCrop()
                .priority(Priority.LOW)
                .into(logoImage)
        } else {
            // With no logo, the pending load is cleared and the default badge is set as the
            // background rather than as the image.
            OAGlide.with(context).clear(logoImage)
            logoImage.setImageDrawable(null)
            logoImage.setBackgroundResource(R.drawable.ic_badge_default)
        }

        val templateTitle = ooiSnippet.templateTitle
        // A template title is formatted together with the goal; without one, the plain title is
        // shown.
        if (templateTitle != null) {
            titleView.text = challengeGoalFormatter.format(templateTitle, ooiSnippet.goal)
        } else {
            titleView.text = ooiSnippet.title
        }

        val sponsored = ooiSnippet.sponsoredBy
        // Runs after the title text is assigned so that the badge follows the final title; an
        // empty sponsor string adds no badge.
        if (sponsored != null && sponsored.isNotEmpty()) {
            TextViewUtils.appendBadge(
                context, titleView,
                context.getString(com.zendelix.showcase.R.string.sponsored),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_gray_27)
            )
        }

        // A null teaser clears the description instead of leaving old text.
        description.text = ooiSnippet.teaserText ?: ""
    }

    override fun onAction(listener: ItemSelectionListener?) {
        this.listener = listener
    }
}
