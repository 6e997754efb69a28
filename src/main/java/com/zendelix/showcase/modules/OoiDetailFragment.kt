/*
 * Shows one content object. The views are found once per view creation and are filled by
 * bindDetailed each time the observed object arrives. onCreate makes the fragment-scoped view
 * model and a back-stack listener, onCreateView collects the detail views and points them at this
 * page, and onViewCreated chooses between a preview, a load by id and the empty state. Every
 * action, dialog answer and map call works on the last bound object, held in detailed, so none of
 * them does anything before the first bind. Views, menu items, buttons and dialog answers all end
 * in onAction, and sub-pages sit on the child back stack.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.format.OoiFormatter
import com.zendelix.showcase.GpxDialogFragment
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainViewModel
import com.zendelix.showcase.R
import com.zendelix.showcase.billing.ActivityAwareView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.BookmarkBottomSheetDialog
import com.zendelix.showcase.content.verbose.ImagesModuleFragment
import com.zendelix.showcase.content.verbose.QuestionsAndAnswersPreviewFragment
import com.zendelix.showcase.content.verbose.RatingsFragment
import com.zendelix.showcase.content.verbose.RelatedPostsFragment
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.content.verbose.details.GettingThereFragment
import com.zendelix.showcase.content.verbose.details.OoiDetailFragment.OnActionListener as SubpageActionListener
import com.zendelix.showcase.content.verbose.views.OoiDetailedView
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.OoiMenuHelper
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.SocialGroupPermissions
import com.zendelix.showcase.framework.geo.toRelatedOoi
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.viewmodel.DetailViewModel
import java.io.File

/**
 * The detail page of one content object: loads it through [DetailViewModel] (or shows the given
 * object as a preview), binds the detail views, and runs the [VerboseDetailAction]s that the
 * views, the toolbar menu, the action buttons and the action dialogs ask for. Sub-pages are shown
 * as children on top of the page and share its view model.
 */
class OoiDetailFragment : ModuleFragment(), ActionListener, SubpageActionListener,
    AlertDialogFragment.ButtonClickListener, BookmarkBottomSheetDialog.BookmarkListener, GpxDialogFragment.OnGpxFileListener {

    /**
     * Only PREVIEW changes what newInstance(detailed, mode) stores: it adds the serialized object.
     * With DEFAULT the arguments hold only the title, type and id, so the page loads by id.
     */
    enum class FragmentMode {
        DEFAULT,
        PREVIEW
    }

    /**
     * The navigator that actions open screens with: [push] opens one on the host's back stack,
     * [pop] takes the current one off, [tryOpenIntent] hands the intent to an open screen with the
     * tag.
     */
    class ChildListener(private val navigator: BaseFragment.Navigator) : BaseFragment.Navigator by navigator {

        fun push(fragment: Fragment, sharedElements: List<Pair<View, String>>?) {
            navigator.navigateTo(fragment, sharedElements)
        }

        fun pop() {
            navigator.popBackStack()
        }

        /**
         * Returns popToTag's result as it is, so the caller learns whether a screen with that tag
         * took the intent.
         */
        fun tryOpenIntent(tag: String, intent: Intent?): Boolean = navigator.popToTag(tag, intent)
    }

    /**
     * Set in onCreate before any view exists. Because it is scoped to this fragment, the same
     * instance is kept across configuration changes.
     */
    private lateinit var viewModel: DetailViewModel
    /**
     * Null until the first bindDetailed. onAction, onButtonClick, onBasketBookmarked and
     * showMapDetails return early while it is null.
     */
    private var detailed: OoiDetailed? = null
    private var toolbar: Toolbar? = null
    private var content: View? = null
    private var progress: View? = null
    private var emptyView: View? = null
    /**
     * Holds the buttons built from PAGE_ACTIONS. collectDetailViews does not search inside it.
     */
    private var actions: LinearLayout? = null
    /**
     * Visible only while the child back stack holds at least one sub-page.
     */
    private var submoduleContainer: View? = null
    /**
     * Every OoiDetailedView under content, in layout order, found again on each view creation.
     */
    private var detailViews: List<OoiDetailedView> = emptyList()
    /**
     * True while the page is reduced to its bar over the map; onBackPressed checks it before
     * popping sub-pages.
     */
    private var lowered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DetailViewModel::class.java)
        // Added once per fragment instance, not once per view. It runs on each push and pop of a
        // sub-page, and it only touches the nullable submoduleContainer.
        childFragmentManager.addOnBackStackChangedListener { updateSubmoduleContainer() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_ooi_detail, inflater, container)
        toolbar = binder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        content = binder.findView(R.id.ooi_detail_content)
        progress = binder.findView(R.id.ooi_detail_progress)
        emptyView = binder.findView(R.id.ooi_detail_empty)
        actions = binder.findView(R.id.ooi_detail_actions)
        submoduleContainer = binder.findView(R.id.ooi_detail_submodule_container)
        val views = ArrayList<OoiDetailedView>()
        // The layout's ooi_detail_content must exist and be a ViewGroup, or this cast throws.
        collectDetailViews(content as ViewGroup, views)
        detailViews = views
        // From here on each view reports its actions through onAction on this page.
        detailViews.forEach { it.setListener(this) }
        // The views that sell content get the page and the activity's billing state.
        val billing = ViewModelProvider(requireActivity())[MainViewModel::class.java]
        detailViews.filterIsInstance<ActivityAwareView>().forEach { it.provide(this, billing) }
        // Title (and in a preview of an organization its image id) are known before the load.
        arguments?.getString(ARG_TITLE)?.let { setTitle(it) }
        // Sets the starting visibility, because after recreation the child back stack may already
        // hold sub-pages.
        updateSubmoduleContainer()
        val root = binder.root
        onViewAttached(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        val previewJson = args.getString(ARG_DETAILED)
        // A preview is shown as given; its id (when it has one) then loads nothing more.
        if (previewJson != null) {
            // The object is put into the view model before any observer is attached. Example:
            // newInstance(detailed, PREVIEW) stores both ARG_DETAILED and ARG_ID, so show runs
            // here and, when the id is not null, loadOoi runs below as well.
            viewModel.show(ObjectMappers.getSharedMapper().readValue(previewJson, OoiDetailed::class.java))
        }
        val ooiId = args.getString(ARG_ID)
        // With neither an id nor a preview nothing is observed, and the empty state stays.
        if (ooiId == null && previewJson == null) {
            showEmpty()
            return
        }
        val live = if (ooiId != null) {
            // The type is read with a nullable cast, so a page opened without a type passes null.
            // The share token is passed as stored, null included.
            viewModel.loadOoi(ooiId, args.getSerializable(ARG_TYPE) as OoiType?, args.getString(ARG_SHARE_TOKEN))
        } else {
            // Reached only with a preview and no id: current() is observed instead of a load.
            viewModel.current()
        }
        // Tied to viewLifecycleOwner, so updates stop with the view, and a recreated view receives
        // the latest value again. A null value shows the empty state.
        live.observe(viewLifecycleOwner) { loaded ->
            if (loaded != null) {
                bindDetailed(loaded)
            } else {
                showEmpty()
            }
        }
    }

    /**
     * Depth-first walk. An OoiDetailedView is taken without searching inside it, and the actions
     * container is skipped entirely.
     */
    private fun collectDetailViews(group: ViewGroup, into: MutableList<OoiDetailedView>) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is OoiDetailedView) {
                into.add(child)
            } else if (child is ViewGroup && child.id != R.id.ooi_detail_actions) {
                collectDetailViews(child, into)
            }
        }
    }

    private fun showEmpty() {
        progress?.visibility = View.GONE
        content?.visibility = View.GONE
        emptyView?.visibility = View.VISIBLE
    }

    /** Shows the object in the page's views, its menu and its action buttons. */
    fun bindDetailed(ooiDetailed: OoiDetailed) {
        // Stored before the view check, so a call without a view still sets the object that
        // actions use; only the views are left unfilled.
        detailed = ooiDetailed
        if (view == null) {
            return
        }
        progress?.visibility = View.GONE
        emptyView?.visibility = View.GONE
        content?.visibility = View.VISIBLE
        setTitle(ooiDetailed.title)
        val glide = OAGlide.with(this)
        val formatter = OoiFormatter.create(requireContext())
        // The title reads a challenge as its snippet (goal title, sponsors), as the lists show it.
        val challenge = (ooiDetailed as? Challenge)?.let { ObjectMappers.getSharedMapper().convertValue(it, ChallengeSnippet::class.java) }
        // Only a TitleView gets the snippet form, and only for a challenge; every other view, and
        // every view for other types, gets the detailed object.
        detailViews.forEach { if (challenge != null && it is TitleView) it.bind(oa(), glide, formatter, challenge) else it.bind(oa(), glide, formatter, ooiDetailed) }
        // The menu, the buttons and the previews are rebuilt on every bind, in this order.
        bindMenu(ooiDetailed)
        bindActions(ooiDetailed)
        bindPreviews(ooiDetailed)
    }

    /** The previews of the object's reviews, questions, posts and community images, each where the object has them. */
    private fun bindPreviews(ooiDetailed: OoiDetailed) {
        val context = requireContext()
        val related = ooiDetailed.toRelatedOoi()
        val community = ooiDetailed.communityInfo
        val ratingDetails = community?.ratingDetails
        // The ratings preview needs both the rating details and the OPEN_REVIEWS action. The
        // NEW_REVIEW flag tells it whether writing a review is offered.
        if (ratingDetails != null && VerboseDetailAction.OPEN_REVIEWS.isAvailable(context, ooiDetailed)) {
            addPreview(R.id.ooi_detail_ratings, RatingsFragment.newInstance(related, community.rating, community.ratingCount,
                ratingDetails, VerboseDetailAction.NEW_REVIEW.isAvailable(context, ooiDetailed)))
        }
        if (VerboseDetailAction.OPEN_REVIEWS.isAvailable(context, ooiDetailed)) {
            addPreview(R.id.ooi_detail_images, ImagesModuleFragment.newInstance(related,
                VerboseDetailAction.NEW_REVIEW.isAvailable(context, ooiDetailed)))
        }
        if (VerboseDetailAction.OPEN_QUESTIONS.isAvailable(context, ooiDetailed)) {
            addPreview(R.id.ooi_detail_questions, QuestionsAndAnswersPreviewFragment.create(related,
                VerboseDetailAction.NEW_QUESTION.isAvailable(context, ooiDetailed)))
        }
        if (ooiDetailed is SocialGroup) {
            // Posts are previewed only for a social group, with the current user's membership
            // passed along.
            addPreview(R.id.ooi_detail_posts, RelatedPostsFragment.newInstance(related, SocialGroupPermissions.isMember(ooiDetailed, context)))
        }
    }

    private fun addPreview(containerId: Int, fragment: Fragment) {
        // A container that already holds a fragment keeps it, with the data it was created with.
        // After state is saved nothing is added, because commit() would throw then.
        if (childFragmentManager.findFragmentById(containerId) == null && !isStateSaved) {
            childFragmentManager.beginTransaction().add(containerId, fragment).commit()
        }
    }

    private fun bindMenu(ooiDetailed: OoiDetailed) {
        val toolbar = toolbar ?: return
        // Cleared first, so that rebinding after the object changes does not stack a second copy
        // of the menu.
        toolbar.menu.clear()
        val menuResId = OoiMenuHelper.getMenuResId(requireContext(), ooiDetailed)
        // A result of 0 means this object gets no menu, and the cleared toolbar stays empty.
        if (menuResId == 0) {
            return
        }
        toolbar.inflateMenu(menuResId)
        // Each inflated item is adjusted to the object, one by one.
        for (i in 0 until toolbar.menu.size()) {
            OoiMenuHelper.bindMenuItem(requireContext(), toolbar.menu.getItem(i), ooiDetailed)
        }
    }

    private fun bindActions(ooiDetailed: OoiDetailed) {
        val actions = actions ?: return
        // Rebuilt from scratch on each bind. The buttons follow PAGE_ACTIONS order and leave out
        // the actions that are not available.
        actions.removeAllViews()
        for ((action, label) in PAGE_ACTIONS) {
            if (!action.isAvailable(requireContext(), ooiDetailed)) {
                continue
            }
            val button = layoutInflater.inflate(R.layout.ooi_detail_action_button, actions, false) as Button
            button.setText(label)
            // The click goes through onAction, so it acts on the object bound at click time, not
            // at bind time.
            button.setOnClickListener { onAction(action) }
            actions.addView(button)
        }
    }

    override fun handleMenuItem(menuItem: MenuItem): Boolean {
        // Menu ids that map to no action fall through to the base class.
        val action = VerboseDetailAction.forMenuItemId(menuItem.itemId) ?: return super.handleMenuItem(menuItem)
        onAction(action)
        return true
    }

    override fun onAction(action: VerboseDetailAction) {
        val ooiDetailed = detailed ?: return
        // perform gets this page and the bound object; the third argument is always null here.
        action.perform(this, ooiDetailed, null)
    }

    /** The answers of the dialogs that the actions show, told apart by the action in the tag. */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // The getting-there dialog passes its raw button or item index on as the choice.
        if (dialog.tag == VerboseDetailAction.TAG_GETTING_THERE_DIALOG) {
            detailed?.let { GettingThereFragment.navigateTo(this, it, which) }
            return
        }
        // The tag is matched against the action names. A null or unknown tag ends the handling
        // here.
        val requested = dialog.tag?.let { tag -> VerboseDetailAction.values().firstOrNull { it.name == tag } } ?: return
        if (requested == VerboseDetailAction.SHOW_MORE_MENU) {
            // `which` indexes the dialog's tags, which hold menu item ids as text. Example: tags
            // ["12","34"] and which 1 give id 34. A negative button index finds no tag and does
            // nothing.
            val menuItemId = dialog.getTags()?.getOrNull(which)?.toIntOrNull() ?: return
            VerboseDetailAction.forMenuItemId(menuItemId)?.let { onAction(it) }
            return
        }
        // Every remaining dialog is a confirmation, and only the positive button acts.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return
        }
        // Each request action maps to the action it confirms. Example: a positive answer to
        // REQUEST_CHALLENGE_LEAVE runs CHALLENGE_LEAVE.
        val confirmed = when (requested) {
            VerboseDetailAction.REQUEST_CHALLENGE_LEAVE -> VerboseDetailAction.CHALLENGE_LEAVE
            VerboseDetailAction.REQUEST_CHALLENGE_SIGNUP -> VerboseDetailAction.CHALLENGE_SIGNUP
            VerboseDetailAction.REQUEST_CONVERT_PLAN_TO_ROUTE -> VerboseDetailAction.CONVERT_PLAN_TO_ROUTE
            VerboseDetailAction.REQUEST_CONVERT_TRACK_TO_ROUTE -> VerboseDetailAction.CONVERT_TRACK_TO_ROUTE
            // For a download the first tag chooses the action. With "start_download", the checkbox
            // chooses between a download with images and one without.
            VerboseDetailAction.REQUEST_DOWNLOAD -> when (dialog.getTags()?.firstOrNull()) {
                "remove_download" -> VerboseDetailAction.REMOVE_DOWNLOAD
                "start_download" -> if (dialog.isCheckBoxChecked) VerboseDetailAction.DOWNLOAD else VerboseDetailAction.DOWNLOAD_WITHOUT_IMAGES
                else -> null
            }
            else -> null
        }
        confirmed?.let { onAction(it) }
    }

    /** A list (the bookmark sheet's choice, or My Map) took the object or gave it back. */
    override fun onBasketBookmarked(dialog: BookmarkBottomSheetDialog?, basket: Basket?, ooiIds: Set<String>) {
        // Only the menu is rebuilt, so its bookmark items show the new state.
        detailed?.let { bindMenu(it) }
    }

    /** The exported GPX file goes to the app the user picks, through the app's FileProvider. */
    override fun onGpxExported(fragment: GpxDialogFragment, file: File) {
        // When no share intent can be built, nothing is started.
        IntentFactory.createShareFileIntent(requireContext(), file, "application/gpx+xml", getString(R.string.share))?.let { startActivity(it) }
    }

    /** Shows the My Map state at once, before the list request answers. */
    fun updateIfAttached(onMyMap: Boolean) {
        // Does nothing without a view, because the toolbar menu belongs to the view.
        if (!isAdded || view == null) {
            return
        }
        toolbar?.menu?.findItem(R.id.ooi_menu_add_to_my_map)
            ?.setIcon(if (onMyMap) R.drawable.ic_added_to_my_map else R.drawable.ic_add_to_my_map)
    }

    /**
     * Makes a new wrapper on each call around navigationDelegate as it is at that moment.
     */
    fun getChildListener(): ChildListener = ChildListener(navigationDelegate)

    /** Shows a sub-page (contact, dates, ...) above this page; it shares this page's object. */
    fun showSubmodule(fragment: Fragment) {
        // The request is dropped when the page is not added or its state is saved, because a
        // commit would throw then.
        if (!isAdded || isStateSaved) {
            return
        }
        // The sub-page goes on the child back stack, so back removes it, and the back-stack
        // listener shows the container.
        childFragmentManager.beginTransaction()
            .add(R.id.ooi_detail_submodule_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Back raises the lowered page, else closes the sub-page on top first. */
    override fun onBackPressed(): Boolean = if (lowered) setLowered(false) else childFragmentManager.popBackStackImmediate()

    private fun updateSubmoduleContainer() {
        // Any entry on the back stack shows the container; an empty stack hides it.
        submoduleContainer?.visibility = if (childFragmentManager.backStackEntryCount > 0) View.VISIBLE else View.GONE
    }

    /** Frames the object on the map and lowers the page so that the map shows. */
    fun showMapDetails() {
        val ooiDetailed = detailed ?: return
        val mapHost = getMapHost() ?: return
        // Without a bounding box the camera stays where it is, but the overlay is still shown.
        val box = BoundingBoxUtils.boundingBoxOf(ooiDetailed)
        if (box != null) {
            mapHost.whenMapReady { mapInteraction -> mapInteraction.cameraPositionFor(box)?.let { mapInteraction.animateCamera(it) } }
        }
        // The overlay map holds only this object, mapped to null.
        mapHost.showOverlays(mapOf(ooiDetailed to null), null)
        // A map sheet is collapsed when the host has one. Otherwise the page lowers itself.
        if (mapHost.hasMapSheet()) {
            mapHost.setSheetExpanded(false)
        } else {
            setLowered(true)
        }
    }

    /** Without a map sheet the page lowers itself to its bar over the full-screen map; back raises it. */
    private fun setLowered(lowered: Boolean): Boolean {
        this.lowered = lowered
        // Resource 0 removes the background, so the map behind the page shows through.
        view?.setBackgroundResource(if (lowered) 0 else R.color.oa_white)
        view?.findViewById<View>(R.id.ooi_detail_body)?.visibility = if (lowered) View.GONE else View.VISIBLE
        // Always true, so onBackPressed reports back as handled when it raises the page.
        return true
    }

    /** The SDK, for the project's URLs. */
    fun getUrlBuilder(): OAX = oa()

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TYPE = "ooi_type"
        private const val ARG_SHARE_TOKEN = "ooi_share_token"
        private const val ARG_TITLE = "module_title"
        private const val ARG_IMAGE_ID = "ooi_image_id"
        private const val ARG_TRANSITION_NAME = "ooi_transition_name"
        // Holds the whole object serialized as text; it is set only in PREVIEW mode.
        private const val ARG_DETAILED = "ooi_detailed"

        /** The actions that the page offers as buttons, each where it is available. */
        private val PAGE_ACTIONS = listOf(
            VerboseDetailAction.OPEN_GETTING_THERE_MODULE to R.string.ooi_detail_action_getting_there,
            VerboseDetailAction.OPEN_CONTACT to R.string.ooi_detail_action_contact,
            VerboseDetailAction.OPEN_ALL_DATES to R.string.allDates,
            VerboseDetailAction.OPEN_SKI_RESORT_CURRENT_INFORMATION to R.string.currentInfos,
            VerboseDetailAction.OPEN_SKIPASSES to R.string.skipasses,
            VerboseDetailAction.OPEN_ROADBOOK to R.string.directions,
            VerboseDetailAction.OPEN_LITERATURE to R.string.literature,
            VerboseDetailAction.OPEN_FACILITY_DOCUMENTS to R.string.documents,
            VerboseDetailAction.OPEN_GALLERY to R.string.gallery,
            VerboseDetailAction.EXTENDED_ELEVATION_PROFILE to R.string.ooi_detail_action_elevation_profile,
            VerboseDetailAction.OPEN_CURRENT_WEATHER to R.string.weather,
            VerboseDetailAction.OPEN_MAP to R.string.ooi_detail_action_map,
            VerboseDetailAction.REQUEST_CHALLENGE_SIGNUP to R.string.ooi_detail_action_challenge_signup,
            VerboseDetailAction.OPEN_CHALLENGES_LEADERBOARD to R.string.challenge_leaderboard,
            VerboseDetailAction.BOOKMARK to R.string.button_title_bookmark,
            VerboseDetailAction.SHOW_MORE_MENU to R.string.ooi_detail_action_more
        )

        // Every other factory ends here, except newInstance(detailed, mode). The type is stored as
        // a Serializable and read back with a nullable cast.
        @JvmStatic
        fun newInstance(
            id: String,
            title: String?,
            type: OoiType?,
            imageId: String?,
            shareToken: String?,
            transitionName: String?
        ): OoiDetailFragment = OoiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_TITLE, title)
                putSerializable(ARG_TYPE, type)
                putString(ARG_IMAGE_ID, imageId)
                putString(ARG_SHARE_TOKEN, shareToken)
                putString(ARG_TRANSITION_NAME, transitionName)
            }
        }

        /** Opens the page with the title and image known already, shown while it loads. */
        @JvmStatic
        fun newPreviewInstance(
            id: String,
            title: String?,
            type: OoiType?,
            imageId: String?,
            shareToken: String?,
            transitionName: String?
        ): OoiDetailFragment = newInstance(id, title, type, imageId, shareToken, transitionName)

        @JvmStatic
        fun newInstance(id: String, type: OoiType?): OoiDetailFragment = newInstance(id, null, type, null, null, null)

        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailFragment =
            newInstance(snippet.id, snippet.title, snippet.type, snippet.primaryImage?.id, null, null)

        @JvmStatic
        fun newInstance(suggestion: OoiSuggestion): OoiDetailFragment =
            newInstance(suggestion.id, suggestion.title, null, null, null, null)

        @JvmStatic
        fun newInstance(source: Source): OoiDetailFragment = forSource(source)

        /** The page of the organisation that a content object comes from. */
        @JvmStatic
        fun forSource(source: Source): OoiDetailFragment = newInstance(source.id, source.name, null, null, null, null)

        @JvmStatic
        fun newInstance(region: RelatedRegion?): OoiDetailFragment =
            newInstance(region?.id ?: "", region?.title, OoiType.REGION, null, null, null)

        /** Shows the given object as it is, without loading it (the preview of an edit). */
        @JvmStatic
        fun newInstance(detailed: OoiDetailed, mode: FragmentMode): OoiDetailFragment = OoiDetailFragment().apply {
            // No image id, share token or transition name is stored here, only the title, type and
            // id, plus the serialized object in PREVIEW mode.
            arguments = Bundle().apply {
                putString(ARG_TITLE, detailed.title)
                putSerializable(ARG_TYPE, detailed.type)
                putString(ARG_ID, detailed.id)
                if (mode == FragmentMode.PREVIEW) {
                    putString(ARG_DETAILED, ObjectMappers.getSharedMapper().writeValueAsString(detailed))
                }
            }
        }
    }
}
