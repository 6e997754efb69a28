/*
 * Shows a convert-track-to-route button only for tracks the user owns and for which that action is
 * available. bind passes this view to detailed.apply as an OoiDetailedAction. Every handle
 * overload except the Track one is empty, so for any other type the view keeps the GONE state from
 * setupViews. For a track, ownership is checked through RepositoryManager, the click is wired, and
 * the availability of CONVERT_TRACK_TO_ROUTE sets visibility. A click forwards
 * REQUEST_CONVERT_TRACK_TO_ROUTE to the ActionListener given to setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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
 * Button to display/ hide conversion options from track to route
 */

class OoiConvertTrackToRouteView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), OoiDetailedAction, OoiDetailedRenderer {

    /**
     * Bound in setupViews; its click listener is attached only in handle(track), after the
     * ownership check passes.
     */
    private lateinit var button: StandardButton

    /**
     * May stay null; onConvertClicked then sends nothing.
     */
    private var listener: ActionListener? = null

    init {
        setupViews(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // Passing this as the OoiDetailedAction lets the OoiDetailed select the handle overload
        // for its own type; only the Track overload changes anything.
        detailed.apply(this)
    }

    private fun setupViews(context: Context) {
        View.inflate(context, R.layout.ooi_detailed_module_convert_track_to_route, this)
        button = findViewById(R.id.ooi_detailed_create_route_btn)



        // Hidden until handle(track) finds an owned track with the conversion action available.
        visibility = View.GONE
    }

    /**
     * Non-track overloads leave the view untouched, so the button stays hidden for these types.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(tour: Tour) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(track: Track) {
        // The repository utils decide whether the track counts as the user's own content.
        val repoManager = RepositoryManager.instance(context)
        val utils = repoManager.utils()

        // the action is only offered for the user's own tracks
        val isOwnedByUser = utils.isOwnedContent(track)
        // Returning early leaves visibility as it was and the button without a click listener.
        if (!isOwnedByUser) return

        // The lambda's it is the clicked button; onConvertClicked receives it but does not use it.
        button.setOnClickListener { onConvertClicked(this, it) }

        // Ownership alone is not enough: the action must also report itself available for this
        // track and context. The click listener is already attached even when the view stays GONE.
        visibility = if (VerboseDetailAction.CONVERT_TRACK_TO_ROUTE.isAvailable(context, track)) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Forwards a conversion request to the listener rather than converting anything; the
         * view's own state is not changed.
         */
        private fun onConvertClicked(view: OoiConvertTrackToRouteView,
                                     clickedView: View) {
            view.listener?.apply { onAction(VerboseDetailAction.REQUEST_CONVERT_TRACK_TO_ROUTE) }
        }
    }
}
