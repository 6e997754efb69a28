/*
 * Loads one detailed object by id and hands it to a hook that subclasses override. onCreate
 * obtains a DetailViewModel, and onCreateView inflates the module layout and keeps its action
 * button and content container. onActivityCreated then reads the id, type and share token from the
 * arguments and starts observing the result of viewModel.loadOoi. Each non-null update is stored,
 * then apply is called with the fragment as the OoiDetailedAction. Every handle overload forwards
 * to onDetailLoaded, which is empty here. Actions raised by subclasses leave through an injected
 * listener.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.viewmodel.DetailViewModel
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

open class OoiDetailFragment : ModuleFragment(), Observer<OoiDetailed?>, OoiDetailedAction {

    /**
     * Receiver for the actions that subclasses raise through dispatchAction.
     */
    interface OnActionListener {
        fun onAction(action: VerboseDetailAction)
    }

    /**
     * Filled through the BaseFragment.Inject annotation, not by this class; while it is null,
     * dispatchAction drops every action.
     */
    @BaseFragment.Inject
    private var listener: OnActionListener? = null

    protected lateinit var viewModel: DetailViewModel

    /**
     * Last non-null object received; a null update leaves it unchanged, and only this class can
     * set it.
     */
    protected var ooiDetailed: OoiDetailed? = null
        private set

    /**
     * Found in onCreateView; null before it.
     */
    protected var actionButton: StandardButton? = null
        private set

    /**
     * Vertical layout that addToContainer fills; null until onCreateView sets it.
     */
    protected var container: LinearLayout? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With a parent, the view model is scoped to the parent, so every child of that parent
        // that asks for DetailViewModel gets the same instance and the same loaded data; without
        // one, it is scoped to this fragment.
        if (parentFragment != null) {
            viewModel = ViewModelProvider(parentFragment ?: this).get(DetailViewModel::class.java)
        } else {
            viewModel = ViewModelProvider(this).get(DetailViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ViewBinder.inflate(R.layout.fragment_content_module_ooi, inflater, container).apply {
            val toolbar = findView<Toolbar>(R.id.toolbar)
            actionButton = findView(R.id.standard_action_button)
            setupToolbar(toolbar)

            // The qualified this is needed because the container parameter of onCreateView shadows
            // the property of the same name.
            this@OoiDetailFragment.container = findView(R.id.linear_layout_container)
            onViewAttached(root)
        }.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The parent's arguments are used whenever the parent has any; the fragment's own
        // arguments are used only when there is no parent or it has none.
        val extras = parentFragment?.arguments
            ?: arguments

        if (extras != null) {
            val ooiId = extras.getString("ooi_id")
            // Without ooi_id nothing is loaded and the fragment stays empty; ooi_type and the
            // share token may be absent, and then null is passed for them.
            if (ooiId != null) {
                val ooiType = extras.getSerializable("ooi_type") as OoiType?
                val shareToken = extras.getString("ooi_share_token")
                // Observed with this fragment as the Observer, so each value arrives in onChanged
                // and from there in showDetailed.
                viewModel.loadOoi(ooiId, ooiType, shareToken).observe(lifecycleOwner, this)
            }
        }
    }

    override fun onChanged(ooiDetailed: OoiDetailed?) {
        showDetailed(ooiDetailed)
    }

    /**
     * Null values return early, so the stored object is replaced and the hooks run only for
     * non-null input; subclasses may override this to intercept values.
     */
    open fun showDetailed(ooiDetailed: OoiDetailed?) {
        if (ooiDetailed == null) return
        this.ooiDetailed = ooiDetailed
        // The parameter shadows the property, hence this.ooiDetailed above; apply receives the
        // fragment as the OoiDetailedAction, and each handle overload below calls onDetailLoaded.
        ooiDetailed?.apply(this)
    }

    /**
     * Forwards the action to the injected listener and does nothing when none is set.
     */
    protected fun dispatchAction(action: VerboseDetailAction) {
        listener?.onAction(action)
    }

    /**
     * Every handle overload forwards the same way, so a subclass can override onDetailLoaded once
     * for all types or override a single handle for one type.
     */
    override fun handle(tour: Tour) {
        onDetailLoaded(tour)
    }

    override fun handle(track: Track) {
        onDetailLoaded(track)
    }

    override fun handle(poi: Poi) {
        onDetailLoaded(poi)
    }

    override fun handle(webcam: Webcam) {
        onDetailLoaded(webcam)
    }

    override fun handle(gastronomy: Gastronomy) {
        onDetailLoaded(gastronomy)
    }

    override fun handle(region: Region) {
        onDetailLoaded(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        onDetailLoaded(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        onDetailLoaded(accessibilityReport)
    }

    override fun handle(comment: Comment) {
        onDetailLoaded(comment)
    }

    override fun handle(condition: Condition) {
        onDetailLoaded(condition)
    }

    override fun handle(event: Event) {
        onDetailLoaded(event)
    }

    override fun handle(lodging: Lodging) {
        onDetailLoaded(lodging)
    }

    override fun handle(offer: Offer) {
        onDetailLoaded(offer)
    }

    override fun handle(story: Story) {
        onDetailLoaded(story)
    }

    override fun handle(skiResort: SkiResort) {
        onDetailLoaded(skiResort)
    }

    override fun handle(literature: Literature) {
        onDetailLoaded(literature)
    }

    override fun handle(basket: Basket) {
        onDetailLoaded(basket)
    }

    override fun handle(hut: Hut) {
        onDetailLoaded(hut)
    }

    override fun handle(user: User) {
        onDetailLoaded(user)
    }

    override fun handle(organization: Organization) {
        onDetailLoaded(organization)
    }

    override fun handle(facility: Facility) {
        onDetailLoaded(facility)
    }

    override fun handle(task: Task) {
        onDetailLoaded(task)
    }

    override fun handle(image: Image) {
        onDetailLoaded(image)
    }

    override fun handle(document: Document) {
        onDetailLoaded(document)
    }

    override fun handle(challenge: Challenge) {
        onDetailLoaded(challenge)
    }

    override fun handle(guide: Guide) {
        onDetailLoaded(guide)
    }

    override fun handle(customPage: CustomPage) {
        onDetailLoaded(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        onDetailLoaded(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        onDetailLoaded(knowledgePage)
    }

    override fun handle(socialGroup: SocialGroup) {
        onDetailLoaded(socialGroup)
    }

    /** The sub-page's view; only after onCreateView. */
    protected fun getModuleView(): View = requireView()

    /** The layout that the sub-page's content goes into; null before onCreateView. */
    protected fun getContentLayout(): View? = container

    /** The fragment that holds this sub-page: its parent, or the sub-page itself when it stands alone. */
    protected fun getHostFragment(): Fragment = parentFragment ?: this

    /**
     * Wraps the view in LinearLayout.LayoutParams with the given width and height and passes both,
     * together with the container, to LayoutHelper; before onCreateView the container passed is
     * null.
     */
    protected fun addToContainer(view: View, width: Int, height: Int) {
        LayoutHelper.addViewWithParams(container, view, LinearLayout.LayoutParams(width, height))
    }

    /**
     * Empty by default; it receives the object that reached the matching handle overload.
     */
    protected open fun onDetailLoaded(detailed: OoiDetailed) {}

}
