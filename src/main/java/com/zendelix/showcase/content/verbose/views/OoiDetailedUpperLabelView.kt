/*
 * Builds a row of coloured text labels for a detailed object, such as a deleted or unpublished
 * marker, premium, top, plan, track and stage labels. bind clears earlier labels, lets the object
 * call back the handle overload for its type, and reveals the row only when at least one label was
 * added. Most overloads add a workflow label from the object's meta. Tour, Track, Story and
 * Literature also add content labels. Each label goes through addLabel, which creates a TextView,
 * styles it through applyLabelStyle and appends it in call order. The first label added therefore
 * appears first.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.text.TextBuilder
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.applyLabelStyle
import com.zendelix.showcase.R
import java.util.Locale

/**
 * [LinearLayout] with [TextView]s for each label of the [OoiDetailed].
 */
internal class OoiDetailedUpperLabelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    OoiDetailedAction,
    OoiDetailedView {

    /**
     * Stays hidden until a bind adds at least one label.
     */
    init {
        visibility = GONE
    }

    /**
     * This view has no user actions, so the listener is ignored.
     */
    override fun setListener(listener: ActionListener) {
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // Clearing first stops labels from an earlier bind from piling up when the view is
        // rebound.
        removeAllViews()
        // The object dispatches to the handle overload that matches its type, and that overload
        // calls addLabel zero or more times.
        detailed.apply(this)
        // An object that produces no labels, such as a published Poi, does not change visibility
        // here.
        if (childCount > 0) {
            visibility = VISIBLE
        }
    }

    /**
     * Builds one label and appends it after any existing ones. accentColor defaults to -1 when a
     * caller passes no accent, and the value is handed to applyLabelStyle unchanged.
     */
    private fun addLabel(text: String, backgroundColor: Int, textColor: Int, accentColor: Int = -1) {
        val label = TextView(context)
        label.gravity = Gravity.CENTER_VERTICAL
        // On API 29 and above, force dark is disabled so the system does not recolour the label's
        // fixed background and text colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            label.isForceDarkAllowed = false
        }
        // Only the start edge gets padding, taken from the horizontal margin dimension, so it
        // follows layout direction.
        label.setPaddingRelative(
            resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin),
            0,
            0,
            0
        )
        // Text, colours and accent are applied by the shared style helper before the label is
        // added to the row.
        applyLabelStyle(context, label, text, backgroundColor, textColor, accentColor)
        addView(label)
    }

    /**
     * Picks at most one label from the workflow state. DELETED shows the deleted label with a red
     * accent only when the dms__enabled flag is true. Any other state that is not PUBLISHED shows
     * the not published label with an orange accent. This includes null, which arrives when meta
     * is missing. For example, DELETED with the flag false falls to the else branch and shows not
     * published, and PUBLISHED shows nothing.
     */
    private fun addWorkflowLabel(workFlowState: Meta.WorkflowState?) {
        if (workFlowState == Meta.WorkflowState.DELETED && context.getResources()
                .getBoolean(com.zendelix.showcase.R.bool.dms__enabled)
        ) {
            addLabel(
                context.getString(com.zendelix.showcase.R.string.deleted),  // deleted
                ContextCompat.getColor(context, R.color.oa_gray_f3),  // backgroundColor
                ContextCompat.getColor(context, R.color.oa_gray_27),  // textColor
                ContextCompat.getColor(context, R.color.oa_red_delete)
            )
        } else if (workFlowState != Meta.WorkflowState.PUBLISHED) {
            // This label shares the grey background and dark text of the deleted label and differs
            // only in text and accent.
            addLabel(
                context.getString(com.zendelix.showcase.R.string.not_published),  // not published
                ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                ContextCompat.getColor(context, R.color.oa_orange)
            )
        }
    }

    /**
     * The workflow label comes first. After it, at most one of premium, top or plan is added,
     * checked in that order, so a tour carrying both PREMIUM and TOP shows only premium.
     */
    override fun handle(tour: Tour) {
        addWorkflowLabel(tour.meta?.workflow)
        // This label is passed no accent colour, so the -1 default is used.
        if (tour.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(com.zendelix.showcase.R.string.premium),  //premium
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black)
            )
        } else if (tour.hasLabel(Label.TOP)) {
            // The top text is uppercased with Locale.ENGLISH, so the result does not depend on the
            // device locale.
            addLabel(
                context.getString(com.zendelix.showcase.R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white)
            )
            // Stage labels are only reached in the TOP branch. A premium or plan tour never shows
            // them.
            if (tour.isStagesTour) {
                addLabel(
                    context.getString(com.zendelix.showcase.R.string.stagesTour),
                    ContextCompat.getColor(context, R.color.oa_gray_divider),
                    ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black)
                )
            }
            // Only the first stageTourInfo entry is read. A null or empty list adds no stage
            // label.
            if (tour.stageTourInfo != null && !tour.stageTourInfo.isEmpty()) {
                val stage = tour.stageTourInfo[0].stage
                // A positive stage number is appended to the stageApps text. For example, stage 3
                // gives that text followed by "3". A stage of 0 or below falls back to the plain
                // stage text.
                if (stage > 0) {
                    addLabel(
                        TextBuilder.from(context, com.zendelix.showcase.R.string.stageApps)
                            .append(stage.toString())
                            .build(),
                        ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black)
                    )
                } else {
                    addLabel(
                        context.getString(com.zendelix.showcase.R.string.stage),
                        ContextCompat.getColor(context, R.color.oa_gray_divider),
                        ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black)
                    )
                }
            }
        } else if (tour.hasLabel(Label.PLAN)) {
            // The plan label uses the same grey background and white text as the track label.
            addLabel(
                context.getString(com.zendelix.showcase.R.string.tour_plan).uppercase(Locale.ENGLISH),  // plan grey
                ContextCompat.getColor(context, R.color.oa_gray_57),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white)
            )
        }
    }

    /**
     * A track always shows the track label, placed after any workflow label.
     */
    override fun handle(track: Track) {
        addWorkflowLabel(track.meta?.workflow)
        addLabel(
            context.getString(com.zendelix.showcase.R.string.track).uppercase(Locale.ENGLISH),  //track grey
            ContextCompat.getColor(context, R.color.oa_gray_57),
            ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white)
        )
    }

    /**
     * Poi, Gastronomy, Webcam, Region, Comment, Condition, Event, Lodging, Offer and Facility show
     * only the workflow label. A published object of these types adds nothing.
     */
    override fun handle(poi: Poi) {
        addWorkflowLabel(poi.meta?.workflow)
    }

    override fun handle(gastronomy: Gastronomy) {
        addWorkflowLabel(gastronomy.meta?.workflow)
    }

    override fun handle(webcam: Webcam) {
        addWorkflowLabel(webcam.meta?.workflow)
    }

    override fun handle(region: Region) {
        addWorkflowLabel(region.meta?.workflow)
    }

    override fun handle(comment: Comment) {
        addWorkflowLabel(comment.meta?.workflow)
    }

    override fun handle(condition: Condition) {
        addWorkflowLabel(condition.meta?.workflow)
    }

    override fun handle(event: Event) {
        addWorkflowLabel(event.meta?.workflow)
    }

    override fun handle(lodging: Lodging) {
        addWorkflowLabel(lodging.meta?.workflow)
    }

    override fun handle(offer: Offer) {
        addWorkflowLabel(offer.meta?.workflow)
    }

    /**
     * Stories get no workflow label, only the top label when they carry Label.TOP.
     */
    override fun handle(story: Story) {
        if (story.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(com.zendelix.showcase.R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white)
            )
        }
    }

    /**
     * Literature gets no workflow label, only the premium label when it carries Label.PREMIUM. The
     * colours match the tour premium label.
     */
    override fun handle(literature: Literature) {
        if (literature.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(com.zendelix.showcase.R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black)
            )
        }
    }

    override fun handle(facility: Facility) {
        addWorkflowLabel(facility.meta?.workflow)
    }

    /* Unsupported types */

    override fun handle(avalancheReport: AvalancheReport) {
        // Do nothing
    }

    /**
     * These types add no labels. A bind with one of them leaves the row empty after
     * removeAllViews.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        // Do nothing
    }

    override fun handle(basket: Basket) {
        // Do nothing
    }

    override fun handle(challenge: Challenge) {
        // Do nothing
    }

    override fun handle(customPage: CustomPage) {
        // Do nothing
    }

    override fun handle(document: Document) {
        // Do nothing
    }

    override fun handle(guide: Guide) {
        // Do nothing
    }

    /**
     * Hut adds no labels here, including no workflow label.
     */
    override fun handle(hut: Hut) {
        // Do nothing
    }

    override fun handle(image: Image) {
        // Do nothing
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // Do nothing
    }

    override fun handle(landingPage: LandingPage) {
        // Do nothing
    }

    override fun handle(organization: Organization) {
        // Do nothing
    }

    override fun handle(skiResort: SkiResort) {
        // Do nothing
    }

    override fun handle(socialGroup: SocialGroup) {
        // Do nothing
    }

    override fun handle(task: Task) {
        // Do nothing
    }

    override fun handle(user: User) {
        // Do nothing
    }
}
