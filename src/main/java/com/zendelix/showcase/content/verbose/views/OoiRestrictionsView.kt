/*
 * Shows the protected-area details of a region in a detail screen module that starts hidden and is
 * made visible only when a region with protected-area info is bound. bind passes this view to the
 * detailed object's apply as an OoiDetailedAction. Of the handle overloads, only the Region one
 * has a body; every other type is a no-op, so the module stays hidden for them. For a region, the
 * area line and the restrictions/rules block are each shown or hidden on their own, depending on
 * which values are present.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.framework.setTextFromList
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

/**
 * Acts both as the module view that receives bind calls and as the action whose handle overloads
 * pick out regions.
 */
class OoiRestrictionsView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    OoiDetailedAction, OoiDetailedView {

    /**
     * All four views are lateinit and assigned in initViews, which the init block runs, so they
     * are set before bind or any handle call can reach them.
     */
    private lateinit var textArea: TextView
    private lateinit var labelRestrictions: TextView
    private lateinit var textRestrictions: TextView
    private lateinit var textRules: TextView

    init {
        initViews(context)
    }

    /**
     * The formatter and image requests passed in are not forwarded, because the handle overloads
     * receive only the domain object.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        detailed: OoiDetailed
    ) = detailed.apply(this)

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.ooi_detailed_module_restrictions, this)
        textArea = findViewById(R.id.text_area)
        labelRestrictions = findViewById(R.id.label_restrictions)
        textRestrictions = findViewById(R.id.text_restrictions)
        textRules = findViewById(R.id.text_rules)

        // Hidden until handle(region) finds protected-area info, so objects of any other type
        // never show this module.
        visibility = View.GONE
    }

    override fun handle(region: Region) {
        // With no protected-area info the early return leaves the whole module at its current
        // visibility, which is GONE from initViews on the first bind.
        val protectedAreaInfo = region.protectedAreaInfo
        if (protectedAreaInfo == null) {
            return
        }
        else {
            visibility = View.VISIBLE
        }

        // The lambda ends in an assignment, so it yields Unit rather than null, and the run branch
        // is reached only when area itself is null.
        protectedAreaInfo.area?.let {
            textArea.visibility = View.VISIBLE

            // The area string is built by appending the formatted number to a placeholder
            // resource, so an area of 12 is passed as 12.0 to the area formatter and its output is
            // added to that resource text.
            val textBuilder = TextBuilder.from(context, com.zendelix.showcase.R.string.area_with_placeholder)
            // handle has no access to the formatter given to bind, so a fresh OoiFormatter is
            // created from the context on each call.
            val areaFormatter = OoiFormatter.create(context).areaFormatter
            textArea.text =
                textBuilder.append(areaFormatter.format(it.toDouble())).build()
        } ?: run {
            textArea.visibility = View.GONE
        }

        // The label and both text views are shown or hidden together, so if only one list has
        // entries the other view still becomes visible and receives an empty joined string.
        if (protectedAreaInfo.restrictions.isNullOrEmpty() && protectedAreaInfo.rules.isNullOrEmpty()) {
            labelRestrictions.visibility = View.GONE
            textRestrictions.visibility = View.GONE
            textRules.visibility = View.GONE
            return
        }
        else {
            labelRestrictions.visibility = View.VISIBLE
            textRestrictions.visibility = View.VISIBLE
            textRules.visibility = View.VISIBLE
        }

        // Restrictions are joined with joinToString's default comma-and-space separator, while
        // rules are joined with HTML line-break markup, so each rule starts on its own line.
        textRestrictions.setTextFromList(protectedAreaInfo.restrictions.joinToString(transform = { it.text }))
        textRules.setTextFromList(protectedAreaInfo.rules.joinToString(separator = "<br>", transform = { it.text }))
    }

    /**
     * Every non-region type is ignored, which keeps the module at its initial GONE state for those
     * screens.
     */
    override fun handle(event: Event) = Unit
    override fun handle(facility: Facility) = Unit
    override fun handle(gastronomy: Gastronomy) = Unit
    override fun handle(guide: Guide) = Unit
    override fun handle(hut: Hut) = Unit
    override fun handle(lodging: Lodging) = Unit
    override fun handle(organization: Organization) = Unit
    override fun handle(tour: Tour) = Unit
    override fun handle(track: Track) = Unit
    override fun handle(user: User) = Unit
    override fun handle(accessibilityReport: AccessibilityReport) = Unit
    override fun handle(avalancheReport: AvalancheReport?) = Unit
    override fun handle(challenge: Challenge) = Unit
    override fun handle(socialGroup: SocialGroup) = Unit
    override fun handle(landingPage: LandingPage) = Unit
    override fun handle(story: Story) = Unit
    override fun handle(knowledgePage: KnowledgePage) = Unit
    override fun handle(customPage: CustomPage) = Unit
    override fun handle(image: Image) = Unit
    override fun handle(document: Document) = Unit
    override fun handle(comment: Comment) = Unit
    override fun handle(basket: Basket) = Unit
    override fun handle(task: Task) = Unit
    override fun handle(webcam: Webcam) = Unit
    override fun handle(condition: Condition) = Unit
    override fun handle(literature: Literature) = Unit
    override fun handle(poi: Poi) = Unit
    override fun handle(skiResort: SkiResort) = Unit
    override fun handle(offer: Offer) = Unit

    // -- Unused

    override fun setListener(listener: ActionListener) {
    }
}
