/*
 * Hosts the form-mode editing screen for a tour, binding the tour held by a TourViewModel into
 * buttons, switches, a short-description field and an elevation profile. Edits made here, and
 * edits reported back by the category, details, getting-there, exposition and description
 * sub-screens through the listener interfaces, all go through viewModel.update on the tour
 * builder. bindOoi receives each tour to show, switches the layout between plan and route mode,
 * and keeps that tour in a field so the next call can detect a plan that became a route. The
 * origin argument read in onCreate decides what happens after saving, and whether the offline-save
 * switch can appear. On save, onSaveClosed may start the offline save service or remove existing
 * offline content, depending on the switch state.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.edit.EditDescriptionFragment
import com.zendelix.showcase.content.edit.EditDetailsFragment
import com.zendelix.showcase.content.edit.EditExpositionFragment
import com.zendelix.showcase.content.edit.EditGettingThereFragment
import com.zendelix.showcase.content.edit.DescriptionField as TextAttribute
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.data.repository.OfflineRepository
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder as UserLiveData
import com.zendelix.showcase.viewmodel.EditDetailsViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.data.viewmodel.TourViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.SavedDialogFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.ClientEditBuilder
import com.zendelix.showcase.framework.geo.getMetrics
import com.zendelix.showcase.framework.geo.withRouting
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.offline.OfflineContentRemover
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.tourplanner.SegmentIconNames
import com.zendelix.showcase.tourplanner.WayPointsFragment
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.R
import java.util.LinkedHashSet
import com.zendelix.showcase.R as NavigationR

/**
 * This fragment presents a tour in a edit screen (in form mode). It
 * is possible to open further sub-UIs (such as the geometry
 * editor) from here.
 */
class EditTourFragment : BaseGastronomyFragment<Tour, Tour.Builder>(),
    CategoryTreeFragment.SelectionListener,
    EditDetailsFragment.EditDetailsListener,
    EditGettingThereFragment.Listener,
    EditExpositionFragment.ExpositionChangeListener,
    EditDescriptionFragment.TextChangeListener {
    /**
     * Set only when the inflated root is a CoordinatorLayout. Used to scroll to the route data
     * block after a plan is converted to a route.
     */
    private var scrollContainer: NestedScrollView? = null
    /**
     * Built in code rather than inflated, and inserted into the root just before the sub-module
     * container.
     */
    private var elevationProfileView: OoiElevationProfileView? = null
    private var descriptionEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var routeDataLayout: ViewGroup? = null
    private var gettingThereButton: SelectionButton? = null
    private var detailsButton: SelectionButton? = null
    private var specificDetailsButton: SelectionButton? = null
    private var descriptionButton: SelectionButton? = null
    private var publishSwitch: Switch? = null
    private var offlineLayout: ViewGroup? = null
    private var offlineSwitch: Switch? = null
    private var offlineText: TextView? = null
    /**
     * Read from the arguments in onCreate and falls back to EDIT_TOUR. It decides the navigation
     * after saving, the offline switch for plans, and the flag passed to the geometry editor.
     */
    private var origin: Origin? = null

    /**
     * The tour from the previous bindOoi call. bindOoi compares it with the new tour, and the
     * delete texts read their plan or tour wording from it.
     */
    private var tour: Tour? = null
    private lateinit var editDetailsViewModel: EditDetailsViewModel

    /**
     * Of these values, only TOUR_PLANNER and CONVERT_TRACK are tested in this class. EDIT_TOUR is
     * the default when no origin argument is given.
     */
    enum class Origin {
        CONVERT_TRACK, EDIT_TOUR, IMPORT, TOUR_PLANNER
    }

    @LayoutRes
    override fun getLayoutResId(): Int {
        return R.layout.layout_edit_tour
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tourId = arguments?.getString("ooi_id")
        // The fragment refuses to start without an id, although the id is not used further here.
        if (tourId == null) throw RuntimeException("Cant be started without id argument")
        // A missing origin argument casts to null, so the elvis operator yields EDIT_TOUR.
        origin = arguments?.getSerializable("arg_origin") as Origin? ?: Origin.EDIT_TOUR
        // Scoped to this fragment. bindOoi uses it to learn which extra detail editors the tour's
        // category supports.
        editDetailsViewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
    }

    override fun createViewModel(): OoiEditViewModel<Tour, Tour.Builder> {
        // Scoped to this fragment, so the sub-screens' listener callbacks and bindOoi all work on
        // the same tour state.
        return ViewModelProvider(this).get(TourViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))
        // Stays hidden until bindOoi shows it as the preview button for tours without the PLAN
        // label.
        rightButton?.visibility = View.GONE
        val rootView = viewBinder.root
        // The margin and the elevation profile apply only to a CoordinatorLayout root. Other roots
        // get neither.
        if (rootView is CoordinatorLayout) {
            scrollContainer = rootView.findViewById(R.id.scroll_container)
            (scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                scrollContainer?.let { scrollContainer ->
                    layoutParams.topMargin = DisplayUtils.dpToPx(requireContext(), 22f)
                    scrollContainer.layoutParams = layoutParams
                }
            }
            elevationProfileView = OoiElevationProfileView(
                requireContext()
            )
            LayoutHelper.setSidePadding(activity, elevationProfileView)

            val subModuleContainer = rootView.findViewById<View>(R.id.fragment_container_sub_module)
            // The profile is added at the container's current index, which places it just before
            // the sub-module container in child order.
            val subModuleContainerIndex = rootView.indexOfChild(subModuleContainer)
            val lp = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // ScrollingViewBehavior lays the profile out below the app bar in the coordinator.
            lp.behavior = AppBarLayout.ScrollingViewBehavior()
            rootView.addView(elevationProfileView, subModuleContainerIndex, lp)
        }
        descriptionEdit = viewBinder.findView<EditText>(R.id.edit_tour_short_description)
        registerTextWatcher(descriptionEdit, object : TextChangeListener() {
            override fun onTextChanged(text: Editable) {
                // Each keystroke rebuilds the texts with the new short text. If the tour has no
                // texts, the safe-call chain passes null to texts.
                viewModel.update { currentData ->
                    texts(currentData.texts?.newBuilder()?.shortText(text.toString())?.build())
                }
            }
        })
        routeDataLayout = viewBinder.findView(R.id.layout_edit_route_data)
        // Hidden until bindOoi sees a tour without the PLAN label.
        routeDataLayout?.visibility = View.GONE
        categoryButton = viewBinder.findView(R.id.selection_button_category)
        categoryButton?.setOnClickListener {
            // The set holds at most the current category id, and stays empty when the tour has no
            // category.
            val selectedIds = HashSet<String>()
            viewModel.detailed.value?.category?.id?.let { id -> selectedIds.add(id) }
            val treePickerFragment = CategoryTreeFragment.builder()
                .setTreeSource(CategoryPickerType.CategoryTreeKind.ROUTING_TOUR_TREE)
                .setModuleTitle(resources.getString(NavigationR.string.category))
                .setPreselectedItems(selectedIds)
                .setSingleSelectWithAutoClose(true, true)
                .build()
            // Single selection with auto-close; the chosen category comes back through
            // onCategoriesSelected.
            openSubmodule(treePickerFragment)
        }
        gettingThereButton = viewBinder.findView(R.id.selection_button_getting_there)
        gettingThereButton?.setOnClickListener {
            // Clicks do nothing until the view model holds a tour.
            val currentTour = viewModel.detailed.value ?: return@setOnClickListener
            openSubmodule(EditGettingThereFragment.fromOoi(currentTour))
        }
        specificDetailsButton = viewBinder.findView(R.id.selection_button_specific_details)
        // Shown later only if the category's resolvable views include an exposition or belay
        // editor.
        specificDetailsButton?.visibility = View.GONE
        detailsButton = viewBinder.findView(R.id.selection_button_details)
        detailsButton?.setOnClickListener {
            val currentTour = viewModel.detailed.value ?: return@setOnClickListener
            openSubmodule(EditDetailsFragment.newInstance(currentTour))
        }
        descriptionButton = viewBinder.findView(R.id.selection_button_description)
        descriptionButton?.setOnClickListener {
            val currentTour = viewModel.detailed.value ?: return@setOnClickListener
            openSubmodule(EditDescriptionFragment.newInstance(currentTour))
        }
        publishSwitch = viewBinder.findView(R.id.switch_publish)
        // The lambda yields the make-public alert text when the tour is not yet published and its
        // short text is null or blank. In every other case it yields null.
        registerCheckedListener(publishSwitch, createPublishSwitchListener {
            val labels = viewModel.detailed.value?.meta?.workflow == Meta.WorkflowState.PUBLISHED
            if (!labels) {
                val shortDescription = viewModel.detailed.value?.texts?.short
                if (shortDescription.isNullOrBlank()) {
                    return@createPublishSwitchListener getString(NavigationR.string.make_public_alert_text)
                }
            }
            null
        })
        if (!resources.getBoolean(NavigationR.bool.community__enabled)) { // hide toggle and header
            publishSwitch?.visibility = View.GONE
            viewBinder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }
        offlineLayout = viewBinder.findView(R.id.layout_save_plan_offline)
        // Hidden by default; bindOoi shows it only for plans opened from the tour planner.
        offlineLayout?.visibility = View.GONE
        offlineText = viewBinder.findView(R.id.save_plan_offline)
        offlineSwitch = viewBinder.findView(R.id.switch_save_plan_offline)
        return viewBinder.root
    }

    /**
     * Closing the save dialog also handles offline storage for the currently detailed tour.
     */
    override fun onSaveClosed() {
        super.onSaveClosed()

        // Only planner and track-conversion flows get the saved dialog and the follow-up
        // navigation.
        if (origin == Origin.TOUR_PLANNER || origin == Origin.CONVERT_TRACK) {
            if (origin == Origin.TOUR_PLANNER) {
                // The activity-scoped segment icon state is reset only when coming from the tour
                // planner.
                ViewModelProvider(requireActivity()).get(SegmentIconNames::class.java).reset()
            }

            // MyPageModule is pushed only when no fragment named community is already present.
            if (!navigationDelegate.hasFragment("community")) {
                navigationDelegate.navigateTo(MyPageModule.newInstance(), null)
            }
            showDialog(SavedDialogFragment.newInstance(), SavedDialogFragment::class.java.name)
        }

        // maybe save tour
        viewModel.detailed.value?.let { tour ->

            val isAlreadyKept = OfflineRepository.isSaved(requireContext(), tour.id)
            // False when the switch is missing or unchecked.
            val toKeep = offlineSwitch?.isChecked == true

            // The service is started only for tours that are not already stored offline, and it is
            // asked to save media as well.
            if (toKeep && !isAlreadyKept) {
                val intent = Intent(requireActivity(), SaveOfflineService::class.java)
                intent.putExtra("ooi_id", tour.id)
                intent.putExtra("should_save_media", true)
                requireActivity().startService(intent)
            } else if (offlineSwitch?.isChecked == false && offlineSwitch?.visibility == View.VISIBLE &&
                offlineLayout?.visibility == View.VISIBLE && isAlreadyKept) {
                val tourOffline = OfflineRepository.findOfflineId(requireContext(), tour.id)
                // Nothing is removed if no offline id is found for the tour.
                if (tourOffline != null) {
                    OfflineContentRemover.remove(context, CollectionUtils.wrap(tourOffline))
                }
            }

        }
    }

    override fun openGeometryEditor() {
        // Does nothing until a tour is loaded. The boolean passed on tells the waypoint editor
        // whether the flow started in the tour planner.
        val currentTour = viewModel.detailed.value ?: return
        val navigation: BaseFragment.Navigator = navigationDelegate
        navigation.navigateTo(WayPointsFragment.create(currentTour.id, origin == Origin.TOUR_PLANNER), null)
    }

    override fun getSaveMessageRes(): Int {
        // A missing tour or a tour without the PLAN label gets the tour save text.
        return if (viewModel.detailed.value?.hasLabel(Label.PLAN) == true) {
            NavigationR.string.tourplanner_saveDialog_title_plan
        } else NavigationR.string.alert_save_tour_text
    }

    override fun getResetMessageRes(): Int {
        return NavigationR.string.alert_reset_tour
    }

    @StringRes
    override fun getDeleteLabelRes(): Int {
        // Reads the last bound tour rather than the view model, and uses the tour wording while
        // none has been bound.
        val isPlan = tour?.labels?.contains(Label.PLAN) == true

        return if (isPlan) {
            NavigationR.string.alert_delete_plan_head
        } else NavigationR.string.alert_delete_tour_head
    }

    @StringRes
    override fun getDeleteMessageRes(): Int {
        val isPlan = tour?.labels?.contains(Label.PLAN) == true

        return if (isPlan) {
            NavigationR.string.alert_delete_plan_text
        } else NavigationR.string.alert_delete_tour_text
    }

    /**
     * A null tour changes no views, but it still replaces the stored tour at the end.
     */
    override fun bindOoi(tour: Tour?) {
        tour?.let {
            // Plans hide the route data and the preview button and keep only the save action.
            if (it.hasLabel(Label.PLAN)) {
                routeDataLayout?.visibility = View.GONE
                leftButton?.setText(NavigationR.string.save)
                rightButton?.visibility = View.GONE

                // Hidden first, then shown only for planner plans while no offline save is already
                // running.
                offlineLayout?.visibility = View.GONE
                if (origin == Origin.TOUR_PLANNER) {
                    if (!SaveOfflineService.isRunning()) {
                        val baseApplication = requireContext().applicationContext as Application
                        val userData = UserLiveData.getInstance(baseApplication)
                        val user = userData.value
                        // Pro users, or builds with the destination app flag, get a fully opaque
                        // layout with the checked pro icon.
                        if (FragmentLauncher.isPro(user) || resources.getBoolean(NavigationR.bool.destination_app__enabled)) {
                            offlineLayout?.visibility = View.VISIBLE
                            offlineLayout?.alpha = 1f
                            offlineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_pro_checked), null);
                        } else if (ConnectivityHelper.isConnected(requireContext())) {
                            // show hint on click
                            offlineLayout?.visibility = View.VISIBLE
                            // Other users who are online see a dimmed layout. When offline they
                            // see no layout at all.
                            offlineLayout?.alpha = .3f
                            offlineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_pro_24dp), null);
                            offlineSwitch?.setOnClickListener {
                                // The switch is forced back off, so onSaveClosed sees it unchecked
                                // and starts no save. The help page is opened instead.
                                offlineSwitch?.isChecked = false
                                NavigationActions.showKnowledgePage(this, KnowledgePageFragment.Config(
                                    name = NavigationActions.HelpPage.SAVE_OFFLINE
                                ))
                            }
                        }
                    }
                }
            } else {
                // Tours without the PLAN label never show the offline switch, so its unchecked
                // state does not drive the removal branch in handleSaveClosed.
                offlineSwitch?.visibility = View.GONE
                offlineText?.visibility = View.GONE
                routeDataLayout?.visibility = View.VISIBLE
                leftButton?.setText(NavigationR.string.save)
                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(NavigationR.string.preview)
                rightButton?.setOnClickListener {
                    onSaveClosed()

                    // jumps to preview
                    viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.PREVIEW)
                }
            }

            // From here on the bindings apply to plans and routes alike.
            TextViewUtils.setText(descriptionEdit, tour.texts?.short)
            categoryButton?.setSubText(tour.category?.title)
            val icon = tour.category?.icon
            // The color is parsed even when the icon is null. It is only applied once an icon
            // image has loaded.
            val color = ColorUtils.parseColor(icon?.color)
            // The category icon is loaded only when it has an id, and the loaded drawable is set
            // on the button with that color.
            icon?.id?.let { id ->
                OAGlide.with(this)
                    .load(
                        OAImage.builder(id)
                            .build()
                    )
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            categoryButton?.setIcon(resource, color)
                        }
                    })
            }
            elevationProfileView?.bind(oa(), OAGlide.with(this), formatter, tour)
            // Checked exactly when the workflow state is PUBLISHED.
            publishSwitch?.isChecked = tour.meta?.workflow == Meta.WorkflowState.PUBLISHED

            if (resources.getBoolean(NavigationR.bool.dms__enabled)) {
                // With the DMS flag on, a tour the user does not own enables the switch only if it
                // carries the PUBLISH permission. The enabled state of owned tours is not changed
                // here.
                if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(tour)) {
                    publishSwitch?.isEnabled = tour.meta?.permissions?.contains(Permission.PUBLISH) == true
                }
            }

            // The specific details button appears when either the exposition-and-risk editor or
            // the belay block editor is resolvable for the category. It opens the exposition
            // editor with the tour from this bind.
            editDetailsViewModel.resolvableViews(tour.category?.id).observe(lifecycleOwner) { resolvableViews ->
                if (resolvableViews?.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT) == true ||
                    resolvableViews?.contains(ResolvableView.BELAY_BLOCK_EDIT) == true) {
                    specificDetailsButton?.visibility = View.VISIBLE
                    specificDetailsButton?.setOnClickListener {
                        openSubmodule(
                            EditExpositionFragment.newInstance(
                                tour, resolvableViews
                            )
                        )
                    }
                } else {
                    specificDetailsButton?.visibility = View.GONE
                }
            }

            // Fires when the previous tour had the PLAN label and the new one does not. For
            // example, labels going from [PLAN] to [] after the convert dialog trigger the
            // highlight.
            if (this.tour != null && this.tour!!.hasLabel(Label.PLAN) && !tour.hasLabel(Label.PLAN)) {
                // converted to route, animate view
                getHandler().postDelayed({
                    // The callback runs 200 ms later and can outlive the view. Skipping it once
                    // removed, detached or after the state is saved keeps requireContext and the
                    // view updates from running on a torn-down fragment.
                    if (isAdded && !isDetached && !isStateSaved) {
                        // Scrolls so the route data block's top is in view, or to 0 if the block
                        // is missing.
                        scrollContainer?.smoothScrollTo(0, routeDataLayout?.top ?: 0)
                        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.background_blink_transition)
                        val transitionDrawable = drawable as TransitionDrawable
                        routeDataLayout?.background = transitionDrawable
                        // The blink background fades over 1000 ms.
                        transitionDrawable.startTransition(1000)
                    }
                }, 200)
            }
        }

        // Stored only after the comparison above, so the next call compares against this tour.
        this.tour = tour
    }

    @CallSuper
    override fun onButtonClick(fragment: AlertDialogFragment, result: Int) {
        super.onButtonClick(fragment, result)
        // Dialogs without a tag are ignored beyond the base handling.
        val tag = fragment.tag ?: return
        if (("convert_to_route_dialog" == tag)) {
            fragment.dismiss()
            if (result == DialogInterface.BUTTON_POSITIVE) {
                // The labels are copied into a mutable set, or into an empty set when the tour has
                // none. PLAN is then removed, so [PLAN, X] becomes [X]. The next bind sees the
                // label gone and plays the highlight.
                val labels = viewModel.detailed.value?.labels?.toMutableSet() ?: LinkedHashSet()
                labels.remove(Label.PLAN)

                viewModel.update { this.labels(labels.toList()) }
            }
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        // The publish switch follows the PUBLISH permission in the updated set.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is used, and an empty selection changes nothing.
        val category = selectedCategories.firstOrNull() ?: return
        viewModel.update { currentData: Tour ->
            this.category(category)
            var updatedPath: TourPath
            // Recorded and GPX paths keep their geometry and metrics and only receive the new
            // category.
            if ((currentData.path.meta.inputType != InputType.RECORDED && currentData.path.meta.inputType != InputType.GPX)
                // recorded and GPX tours are not re-routed
            ) {
                // re-route the path for the new category
                updatedPath = currentData.path.withRouting(category)
                // The path is re-routed for the new category, and the metrics derived from it are
                // written to both the tour and its client edit.
                this.path(updatedPath)

                val metrics = updatedPath.getMetrics()
                this.metrics(metrics)

                // update metrics in client edit
                this.clientEdit(ClientEditBuilder.from(currentData.clientEdit)
                    .metrics(metrics)
                    .build())
            }
        }
    }

    override fun onTextChanged(key: EditGettingThereFragment.TextField, text: String) {
        // Each field key writes its own text into the tour builder.
        viewModel.update { key.applyTo(this, text) }
    }

    override fun onFriendlyChanged(friendly: Boolean) {
        viewModel.update { this.publicTransportFriendly(friendly) }
    }

    override fun onTextChanged(key: TextAttribute, text: String) {
        // As for the getting-there texts, the description key decides which builder field receives
        // the text.
        viewModel.update { key.applyTo(this, text) }
    }

    override fun onRatingChanged(key: EditDetailsFragment.RatingCategory, value: Int) {
        // The rating key decides which rating field of the builder receives the value.
        viewModel.update { key.applyTo(this, value) }
    }

    override fun onSeasonChanged(season: Season) {
        viewModel.update { this.season(season) }
    }

    override fun onAttributeChanged(property: TreePickerFragment.TreeItem?, checked: Boolean) {
        // A null property leaves the builder unchanged.
        viewModel.update { property?.applyTo(this, checked) }
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        viewModel.update { this.winterInfo(winterInfo) }
    }

    override fun onExpositionsSelected(expositions: Set<Exposition>) {
        viewModel.update { this.expositions(expositions) }
    }

    companion object {
        @JvmStatic
        fun newInstance(tourId: String, origin: Origin): EditTourFragment {
            val arguments = Bundle().apply {
                putString("ooi_id", tourId)
                putSerializable("arg_origin", origin)
            }

            return EditTourFragment().apply {
                this.arguments = arguments
            }
        }

        @JvmStatic
        fun newInstance(tour: Tour, origin: Origin): EditTourFragment {
            // Only the tour's id is stored; the tour itself is not kept in the arguments.
            return newInstance(tour.id, origin)
        }
    }

}
