/*
 * Implements the screen for editing a recorded track: its short description, category and publish
 * state, plus undoing a crop. It also hands off to the crop screen, the track-to-route conversion
 * and the steps that follow a save. onCreate reads the arguments that newInstance wrote.
 * onCreateView builds extra views (an elevation profile and an undo-crop button) and wires
 * listeners that push every edit into the edit view model through updateOoi, and bindOoi fills the
 * views back from the current track. Dialog results return through onButtonClick and
 * onDialogDismissed, matched by tag strings that must equal those passed to showDialog.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.dialogs.download.CategoryPickerType as CategoryTrees
import com.zendelix.showcase.architecture.viewmodel.ConvertTrackToRouteViewModel
import com.zendelix.showcase.architecture.viewmodel.EditTrackViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.AppReviewRequestDialog
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R
import java.util.HashSet

/**
 * Helper fragment to edit basic properties of a track like <i>description</i> and <i>category</i>.
 */
class TrackEditFragment : BaseGastronomyFragment<Track, Track.Builder>(), CategoryTreeFragment.SelectionListener,
    BaseDialogFragment.DialogDismissListener {

    /**
     * Decides what happens after saving: only TRACK_RECORDER triggers the extra screen and the
     * review dialog in onSaveClosed.
     */
    enum class Origin {
        TRACK_RECORDER,
        EDIT_TRACK,
    }

    /**
     * When true, the end-of-recording variant is shown: the description is hidden and the publish
     * switch gives way to an auto-publish consent switch, or to nothing at all.
     */
    private var showEndTrackingVersion = false
    private var origin = Origin.EDIT_TRACK

    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var descriptionField: EditText? = null
    private var descriptionLayout: FloatingLabelLayout? = null
    private var categoryButton: SelectionButton? = null
    private var undoCropButton: StandardButton? = null
    private var communityHeader: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null

    /**
     * Last track passed to bindOoi, kept so openGeometryEditor can read its id; it is null until
     * the first bind.
     */
    private var track: Track? = null

    /**
     * Assigned only in createViewModel, so onCreateView and onActivityCreated depend on that
     * method having run before them.
     */
    private lateinit var editTrackViewModel: EditTrackViewModel
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key written by newInstance is required; without it the fragment fails at creation.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }
        // A missing origin argument falls back to EDIT_TRACK.
        origin = arguments?.getSerializable("arg_origin") as Origin? ?: Origin.EDIT_TRACK

        showEndTrackingVersion = arguments?.getBoolean("show_end_tracking_version") ?: false

        convertTrackToRouteViewModel =
            ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
    }

    override fun createViewModel(): OoiEditViewModel<Track, Track.Builder> {
        // Kept as the concrete type so track-specific calls (takeCroppedPath, undoCrop, user,
        // updateUser) stay reachable, while the base class gets it as the generic edit model.
        editTrackViewModel = ViewModelProvider(this).get(EditTrackViewModel::class.java)
        return editTrackViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val root = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))
        rightButton?.visibility = View.GONE

        val rootView = root.root
        // The margin and the elevation profile are added only for a CoordinatorLayout root;
        // otherwise elevationProfileView stays null and bindOoi skips it through its safe call.
        if (rootView is CoordinatorLayout) {
            scrollContainer = rootView.findViewById<NestedScrollView>(R.id.scroll_container)?.also {
                val mp = it.layoutParams as? ViewGroup.MarginLayoutParams
                mp?.run {
                    // Pushes the scroll content 22dp down; the params are assigned back so the
                    // changed margin takes effect.
                    topMargin = DisplayUtils.dpToPx(requireContext(), 22f)
                    it.layoutParams = this
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext())
            LayoutHelper.setSidePadding(activity, elevationProfileView!!)
            val fragmentContainer = rootView.findViewById<View>(R.id.fragment_container_sub_module)

            // Inserting at the sub-module container's index places the profile before that
            // container in child order, and ScrollingViewBehavior lays it out below the app bar.
            val containerIndex = rootView.indexOfChild(fragmentContainer)
            rootView.addView(elevationProfileView, containerIndex, CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
            ).also { it.behavior = AppBarLayout.ScrollingViewBehavior() })
        }

        descriptionField = root.findView<EditText>(R.id.edit_track_short_description)
        // Every text change rebuilds Texts from the track's current texts, or from a fresh builder
        // when there are none, replacing only the short text.
        registerTextWatcher(descriptionField, object : TextChangeListener() {
            override fun onTextChanged(text: Editable) {
                viewModel.updateOoi { builder, ooi ->
                    builder.texts((ooi.texts?.newBuilder() ?: Texts.builder()).shortText(text.toString()).build())
                }
            }
        })
        descriptionLayout = root.findView(R.id.edit_track_short_description_layout)

        // The end-of-recording variant hides the description entirely.
        descriptionLayout?.visibility = if (showEndTrackingVersion) View.GONE else View.VISIBLE

        categoryButton = root.findView<SelectionButton>(R.id.selection_button_category)?.apply {
            setOnClickListener(::onCategoryClicked)
        }

        // Built in code with a link-style theme and a borderless style because the layout has no
        // such button; bindOoi toggles its visibility.
        undoCropButton = StandardButton(
            ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton),
            null, R.style.Widget_AppCompat_Button_Borderless
        ).apply {
            text = getString(R.string.undo_crop)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setOnClickListener(::onUndoCropClicked)
        }

        // Index 1 makes it the container's second child; if the container is missing, the button
        // is never attached.
        root.findView<LinearLayout>(R.id.content_container)?.addView(undoCropButton, 1)

        communityHeader = root.findView(R.id.header_community)
        publishSwitch = root.findView(R.id.switch_publish)
        autoPublishSwitch = root.findView(R.id.switch_auto_publish)

        if (showEndTrackingVersion) {
            // The user is read once here, so the consent listener below works from this snapshot
            // of the user.
            val user = editTrackViewModel.user.value
            var autoPublishTracksConsent = ImageUtils.findConsentSetting(
                user,
                "privacy",
                "consent.privacy.autoPublishTracks"
            )
            // Only an explicit false shows the switch; a missing setting (null) or true hides the
            // whole community section.
            if (autoPublishTracksConsent?.value == false) {
                autoPublishSwitch?.text =
                    getString(R.string.tracks_auto_publish)
                // Each toggle rebuilds the consent with the new value, reassigns the captured
                // variable so later toggles build on it, and saves the updated user at once.
                autoPublishSwitch?.setOnCheckedChangeListener { _, checked ->
                    autoPublishTracksConsent =
                        autoPublishTracksConsent?.newBuilder()?.value(checked)?.build()

                    user?.newBuilder()
                        ?.updateConsentSetting(autoPublishTracksConsent)
                        ?.build()?.let {
                            editTrackViewModel.updateUser(it)
                            editTrackViewModel.commitChanges()
                        }
                }
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE
            } else {
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                communityHeader?.visibility = View.GONE
            }
        } else {
            // The lambda returns a warning text, or null for none. Example: an unpublished track
            // with a blank short description yields make_public_alert_text, while an already
            // published one yields null.
            registerCheckedListener(publishSwitch, createPublishSwitchListener {
                if (viewModel.detailed.value?.meta?.workflow != Meta.WorkflowState.PUBLISHED
                    && viewModel.detailed.value?.texts?.short.isNullOrBlank()) {
                    getString(R.string.make_public_alert_text)
                } else null
            })
        }

        // Checked last, so a disabled community feature hides these views in both variants.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            autoPublishSwitch?.visibility = View.GONE
            communityHeader?.visibility = View.GONE
        }

        return root.root
    }

    private fun onCategoryClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        // Preselects the current category when there is one, otherwise the set is empty. The
        // auto-closing single choice comes back through onCategoriesSelected.
        val selectedIds = HashSet<String?>()
        viewModel.detailed.value?.category?.id?.let { selectedIds.add(it) }
        val builder = CategoryTreeFragment.builder()
            .setTreeSource(CategoryTrees.CategoryTreeKind.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.category))
            .setPreselectedItems(selectedIds)
            .setSingleSelectWithAutoClose(true, true)
        openSubmodule(builder.build())
    }

    private fun onUndoCropClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        // The tag must match the one checked in onButtonClick, or the answer is ignored.
        showDialog(
            AlertDialogFragment.builder()
                .setTitle(getString(R.string.undo_crop))
                .setMessage(getString(R.string.undo_crop_alert))
                .setPositiveButton(getString(R.string.button_yes))
                .setNegativeButton(getString(R.string.button_no))
                .build(),
            "undo_cropping_dialog"
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // back from the crop screen, the track shows as it was cropped
        editTrackViewModel.takeCroppedPath()

        // Bound to viewLifecycleOwner, so the observer goes away together with the view.
        convertTrackToRouteViewModel.conversionState.observe(viewLifecycleOwner) {
            onConversionStateChanged(it)
        }
    }

    /**
     * BUSY shows the loading state and DONE resets it. Any other status returns without touching
     * the loading state.
     */
    private fun onConversionStateChanged(state: ConvertTrackToRouteViewModel.Result?) {
        if (state == null) {
            return
        }
        when (state.status) {
            ConvertTrackToRouteViewModel.Status.BUSY ->
                setLoadingState(LoadingStateView.State.BUSY)
            ConvertTrackToRouteViewModel.Status.DONE -> {
                setLoadingState(LoadingStateView.State.IDLE)

                // DONE without a tour leaves the user on this screen. With a tour, the child
                // fragments are cleared before the route editor is pushed in IMPORT mode.
                val tour = state.tour ?: return
                navigationHost.clearChildFragments()
                navigationHost.push(
                    EditTourFragment.newInstance(
                        tour,
                        EditTourFragment.Origin.IMPORT
                    ), null
                )
            }
            else ->
                return
        }
    }

    override fun handleNavigationEvent(navigationEvent: OoiEditViewModel.NavigationEvent) {
        // CUSTOM_ACTION starts the conversion of the current track; nothing happens when no track
        // is loaded yet.
        if (navigationEvent == OoiEditViewModel.NavigationEvent.CUSTOM_ACTION) {
            viewModel.detailed.value?.id?.let { id ->
                convertTrackToRouteViewModel.convert(id)
            }
        } else {
            super.handleNavigationEvent(navigationEvent)
        }
    }

    override fun onSaveClosed() {
        super.onSaveClosed()

        // After a save from the recorder, MyPageModule is pushed only when the host lacks the
        // community feature. The review dialog follows, and its dismissal leads to the share
        // screen in onDialogDismissed.
        if (origin == Origin.TRACK_RECORDER) {
            if (!navigationHost.hasFeature("community")) {
                navigationHost.push(MyPageModule.newInstance(), null)
            }
            showDialog(AppReviewRequestDialog.newInstance(), "app_review_dialog")
        }
    }

    override fun openGeometryEditor() {
        // Does nothing until bindOoi has stored a track with an id.
        track?.id?.also {
            navigationHost.push(TrackCropModule.newInstance(it), null)
        }
    }

    override fun getSaveMessageRes() = R.string.alert_save_text

    override fun getResetMessageRes() = R.string.alert_reset_generic

    override fun getDeleteMessageRes() = R.string.delete_track_alert

    override fun getDeleteLabelRes() = R.string.delete_track

    override fun getEditButtonTextRes() = R.string.crop_track

    override fun getLayoutResId() = R.layout.layout_edit_track

    /**
     * A null track leaves the views unchanged but still clears the stored track below.
     */
    override fun bindOoi(track: Track?) {
        if (track != null) {
            TextViewUtils.setText(descriptionField, track.texts?.short)
            categoryButton?.setSubText(track.category?.title)

            val icon = track.category?.icon
            // The color is parsed even without an icon. The image is loaded asynchronously only
            // when both the icon and its id exist, and the color is applied once the drawable
            // arrives.
            val color = ColorUtils.parseColor(icon?.color)
            val uuid = icon?.id
            if (icon != null && uuid != null) {
                OAGlide.with(this)
                    .load(OAImage.builder(uuid).build())
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            categoryButton?.setIcon(resource, color)
                        }
                    })
            }

            elevationProfileView?.bind(oa(), OAGlide.with(this), formatter, track)
            publishSwitch?.isChecked = track.meta?.workflow == Meta.WorkflowState.PUBLISHED
            track.path?.meta?.summary?.run {
                val cutStartTime = cutStartTime
                val cutEndTime = cutEndTime
                // Example: cut times 120 and 900 with an original path kept shows the button,
                // while 900 and 120, a negative value or a missing original hides it. Without a
                // summary, the visibility is left as it was.
                val enableUndoCrop = cutStartTime != null
                        && cutEndTime != null
                        && cutStartTime >= 0
                        && cutEndTime >= 0
                        && cutStartTime < cutEndTime
                        && track.path?.original != null

                undoCropButton?.visibility = if (enableUndoCrop) View.VISIBLE else View.GONE
            }

            // For content the user does not own, and with DMS enabled, publishing is allowed only
            // with the PUBLISH permission; a missing permission set disables the switch.
            if (resources.getBoolean(R.bool.dms__enabled)
                && !RepositoryManager.instance(requireContext()).utils()
                    .isOwnedContent(track)
            ) {
                publishSwitch?.isEnabled = track.meta?.permissions?.contains(Permission.PUBLISH)
                    ?: false
            }
        }

        this.track = track
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // Overwrites whatever bindOoi decided: the switch follows PUBLISH alone, whoever owns the
        // track.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is applied; an empty list leaves the track unchanged.
        selectedCategories.firstOrNull()?.let { category ->
            viewModel.updateOoi { builder, _ -> builder.category(category) }
        }
    }

    /**
     * The dialog is dismissed before acting, and only BUTTON_POSITIVE leads to an action; any
     * other tag is left to the base class.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        super.onButtonClick(fragment, button)

        if ("convert_to_route_dialog" == fragment.tag) {
            fragment.dismiss()
            if (button == DialogInterface.BUTTON_POSITIVE) {
                viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.CUSTOM_ACTION)
            }
        } else if ("undo_cropping_dialog" == fragment.tag) {
            fragment.dismiss()
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Acts only on the undo-crop dialog opened from onUndoCropClicked.
                editTrackViewModel.undoCrop()
            }
        }
    }

    override fun onDialogDismissed(fragment: BaseDialogFragment) {
        // Reacts only to the review dialog shown in onSaveClosed, and pushes the share screen only
        // when a track is loaded.
        if ("app_review_dialog" == fragment.tag) {
            viewModel.detailed.value?.let {
                navigationHost.push(
                    TrackShareFragment.newInstance(it),
                    null
                )
            }
        }
    }

    companion object Factory {
        /**
         * JvmOverloads adds a Java overload without showEndTrackingVersion, which then defaults to
         * false; the argument keys must match those read in onCreate.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            trackId: String,
            origin: Origin,
            showEndTrackingVersion: Boolean = false,
        ): TrackEditFragment {
            return TrackEditFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", trackId)
                    putBoolean("show_end_tracking_version", showEndTrackingVersion)
                    putSerializable("arg_origin", origin)
                }
            }
        }

    }
}
