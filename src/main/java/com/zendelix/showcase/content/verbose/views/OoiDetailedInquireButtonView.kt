/*
 * A view that shows an inquire button on detail screens and reports taps to a registered
 * ActionListener. bind passes the view to the detailed object as its OoiDetailedAction, and only
 * the Poi, Gastronomy, Lodging, Hut and Facility overloads do any work. Those overloads reveal the
 * view when the inquire action is available. They also add top padding to the button row when a
 * booking action is available too. A listener should be set before the user can tap, because taps
 * are forwarded only when one is present.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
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
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

/**
 * Layout, button lookup and the initial hidden state are all set up in the constructor. A view
 * built this way takes no space until a supported object with an available inquire action is
 * bound.
 */
internal class OoiDetailedInquireButtonView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedAction,
    OoiDetailedView {

    /**
     * Receives OPEN_INQUIRE when the button is tapped. It stays null until setListener is called,
     * and taps made before then are dropped.
     */
    private var listener: ActionListener? = null

    /**
     * Both views are looked up from the inflated layout. They are nullable, so the safe calls
     * below do nothing if an id is missing from it.
     */
    private var inquireButton: StandardButton? = null
    private var buttonContainer: LinearLayout? = null

    init {
        // Runs during construction so that the children exist before any bind or handle call
        // reaches them.
        init(context)
    }

    private fun init(context: Context) {
        // Inflating with this as root attaches the layout's children directly to this
        // ConstraintLayout.
        inflate(context, R.layout.ooi_details_module_inquire_button, this)
        inquireButton = findViewById(R.id.ooi_detailed_inquire_btn)
        buttonContainer = findViewById(R.id.ooi_detailed_inquire_btn_container)
        // Hidden by default. Only updateVisibility can make the view visible.
        visibility = GONE
    }

    /**
     * Replaces any earlier listener. Only one receiver is kept at a time.
     */
    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // The object calls back the handle overload that matches its own type. The oa,
        // glideRequests and formatter arguments are not used by this view.
        detailed.apply(this)
    }

    /**
     * Poi, Gastronomy, Lodging, Hut and Facility share the same availability check.
     */
    override fun handle(poi: Poi) {
        updateVisibility(poi)
    }

    override fun handle(gastronomy: Gastronomy) {
        updateVisibility(gastronomy)
    }

    override fun handle(lodging: Lodging) {
        updateVisibility(lodging)
    }

    override fun handle(hut: Hut) {
        updateVisibility(hut)
    }

    override fun handle(facility: Facility) {
        updateVisibility(facility)
    }

    /**
     * The two checks are independent. Inquire availability controls the click handler and
     * visibility. Booking availability controls only the padding, so padding can be added even
     * while the view stays hidden.
     */
    private fun updateVisibility(detailed: OoiDetailed) {

        if (VerboseDetailAction.OPEN_INQUIRE.isAvailable(context, detailed)) {
            // The click handler is attached only when inquiring is possible. An unavailable object
            // leaves the button without a handler.
            inquireButton?.setOnClickListener { onInquireClicked(it) }
            this.visibility = VISIBLE
        }

        if (VerboseDetailAction.OPEN_BOOKING.isAvailable(context, detailed)) {
            // 22 dp is converted to pixels for the current screen density, which makes room above
            // the button when a booking action also appears. Left, right and bottom padding are
            // set to 0.
            buttonContainer?.setPadding(0, DisplayUtils.dpToPx(context, 22f), 0, 0)
        }
    }

    /**
     * The tapped view is not needed, because the action sent is always OPEN_INQUIRE.
     */
    private fun onInquireClicked(clicked: View) {
        listener?.onAction(VerboseDetailAction.OPEN_INQUIRE)
    }

    /* Unsupported types */

    override fun handle(avalancheReport: AvalancheReport?) {
        // Do nothing
    }

    /**
     * Every other object type leaves the view in its current state.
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

    override fun handle(comment: Comment) {
        // Do nothing
    }

    override fun handle(condition: Condition) {
        // Do nothing
    }

    override fun handle(customPage: CustomPage) {
        // Do nothing
    }

    override fun handle(document: Document) {
        // Do nothing
    }

    override fun handle(event: Event) {
        // Do nothing
    }

    override fun handle(guide: Guide) {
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

    override fun handle(literature: Literature) {
        // Do nothing
    }

    override fun handle(offer: Offer) {
        // Do nothing
    }

    override fun handle(organization: Organization) {
        // Do nothing
    }

    override fun handle(region: Region) {
        // Do nothing
    }

    override fun handle(skiResort: SkiResort) {
        // Do nothing
    }

    override fun handle(socialGroup: SocialGroup) {
        // Do nothing
    }

    override fun handle(story: Story) {
        // Do nothing
    }

    override fun handle(task: Task) {
        // Do nothing
    }

    override fun handle(tour: Tour) {
        // Do nothing
    }

    override fun handle(track: Track) {
        // Do nothing
    }

    override fun handle(user: User) {
        // Do nothing
    }

    override fun handle(webcam: Webcam) {
        // Do nothing
    }
}
