/*
 * Shows a booking button for a detailed object when the object is a lodging, offer or hut, and
 * keeps itself hidden for every other object type. At construction the view inflates its layout
 * and hides itself. Bind passes the view to the object's apply, which calls back the handle
 * overload for the object's type. The three booking types go through updateBookingButton to the
 * companion's showBookingButton, which checks availability, labels and wires the button, and
 * reports whether the view should appear. Clicks reach the outside only through the ActionListener
 * given to setListener.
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
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.geo.isClassifiedPoi
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

/**
 * A View that shows a booking button. The click-listener must be set
 * with [setListener]
 */
class OoiDetailedBookingButtonView constructor(context: Context,
                                               attrs: AttributeSet) :
    ConstraintLayout(context, attrs), OoiDetailedAction, OoiDetailedView {

        /**
         * Being in the companion, this needs no instance: it works on whatever button and text
         * view it is passed, and this class passes its own.
         */
        companion object BookingHelper {
            /**
             * Returns whether booking is available, and touches the widgets only in that case, so
             * on false the button keeps its previous text and listener. A null button or view is
             * skipped, but the return value still depends on availability alone.
             */
            fun showBookingButton(context: Context,
                                  detailed: OoiDetailed, button: StandardButton?, view: TextView?,
                                  listener: View.OnClickListener?): Boolean {
                val available = VerboseDetailAction.OPEN_BOOKING.isAvailable(context, detailed)

                if (available) {
                    // Only the second element of the pair is read, and it becomes the button
                    // label.
                    val pair = DetailedOoiUtils.getTitleAndText(detailed)
                    button?.setOnClickListener(listener)
                    val text = pair.second
                    // Example: a text of "Book now" becomes the label, while a null or "" text
                    // falls back to the webpage string resource.
                    button?.text = if (text.isNullOrEmpty()) context.resources.getString(com.zendelix.showcase.R.string.webpage) else text

                    // The passed text view is hidden whenever booking is available, so the label
                    // shows only on the button.
                    view?.visibility = View.GONE
                }

                return available
            }
    }

    /**
     * These widget references are null until initViews runs from init, and each access uses ?. to
     * allow for that.
     */
    private var button: StandardButton? = null
    private var titleView: TextView? = null
    private var textView: TextView? = null

    /**
     * This is read at click time rather than captured at bind, so setListener may be called before
     * or after bind; while it is null, a click does nothing.
     */
    private var listener: ActionListener? = null


    /**
     * Runs during construction, so the widgets exist and the view is hidden before any bind.
     */
    init {
        initViews(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * oa, glideRequests and formatter are not used; apply(this) makes the object call the one
     * handle overload for its own type.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests,
                      formatter: OoiFormatter, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        // Inflating with this as the parent attaches the layout's children directly to this
        // ConstraintLayout, so the findViewById calls below can find them.
        View.inflate(context, R.layout.ooi_details_module_booking_button, this)
        button = findViewById(R.id.ooi_detailed_booking_btn)
        textView = findViewById(R.id.ooi_detailed_booking_btn_text)
        titleView = findViewById(R.id.ooi_detailed_booking_btn_title)

        // The view starts hidden, and only updateBookingButton sets it visible, so types without a
        // booking handler never show it.
        visibility = View.GONE
    }

    /**
     * Lodging, offer and hut are the only types routed to the booking logic.
     */
    override fun handle(lodging: Lodging) {
        updateBookingButton(lodging)
    }

    override fun handle(offer: Offer) {
        updateBookingButton(offer)
    }

    override fun handle(hut: Hut) {
        updateBookingButton(hut)
    }

    private fun updateBookingButton(detailed: OoiDetailed) {
        // The lambda becomes the button's click listener and forwards OPEN_BOOKING. The view is
        // made visible only when showBookingButton reports availability, and a false result does
        // not hide it again here.
        if (BookingHelper.showBookingButton(context, detailed, button, textView) { listener?.onAction(VerboseDetailAction.OPEN_BOOKING) }) {
            visibility = View.VISIBLE
        }

        // This runs whatever the availability result was and only ever hides the title; for other
        // objects the title keeps the visibility the layout gave it.
        if (detailed.isClassifiedPoi) {
            // this is a classified, we do not show a title for the booking button
            titleView?.visibility = View.GONE
        }
    }


    // region Handlers

    override fun handle(accessibilityReport: AccessibilityReport) {
        // no-op
    }

    /**
     * This is the only handler here that takes a nullable argument; like every handler in this
     * region it does nothing, so the view stays hidden.
     */
    override fun handle(avalancheReport: AvalancheReport?) {
        // no-op
    }

    override fun handle(basket: Basket) {
        // no-op
    }

    override fun handle(challenge: Challenge) {
        // no-op
    }

    override fun handle(comment: Comment) {
        // no-op
    }

    override fun handle(condition: Condition) {
        // no-op
    }

    override fun handle(customPage: CustomPage) {
        // no-op
    }

    override fun handle(document: Document) {
        // no-op
    }

    override fun handle(event: Event) {
        // no-op
    }

    override fun handle(facility: Facility) {
        // no-op
    }

    override fun handle(gastronomy: Gastronomy) {
        // no-op
    }

    override fun handle(guide: Guide) {
        // no-op
    }

    override fun handle(image: Image) {
        // no-op
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // no-op
    }

    override fun handle(landingPage: LandingPage) {
        // no-op
    }

    override fun handle(literature: Literature) {
        // no-op
    }

    override fun handle(organization: Organization) {
        // no-op
    }

    override fun handle(poi: Poi) {
        // no-op
    }

    override fun handle(region: Region) {
        // no-op
    }

    override fun handle(skiResort: SkiResort) {
        // no-op
    }

    override fun handle(socialGroup: SocialGroup) {
        // no-op
    }

    override fun handle(story: Story) {
        // no-op
    }

    override fun handle(task: Task) {
        // no-op
    }

    override fun handle(tour: Tour) {
        // no-op
    }

    override fun handle(track: Track) {
        // no-op
    }

    override fun handle(user: User) {
        // no-op
    }

    override fun handle(webcam: Webcam) {
        // no-op
    }

    // endregion
}
