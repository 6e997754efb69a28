/*
 * Base screen for editing one detailed object. It inflates a shared edit layout, hosts a map child
 * and an image-editing child, and embeds a layout that the subclass supplies. A view model created
 * in onCreate loads the object named by the "ooi_id" argument, and onActivityCreated observes its
 * detailed data to set the loading state and fill the title, map and images before calling
 * bindOoi. Edits go back to the view model through text watchers and checked listeners kept in two
 * maps. These are removed before each redraw and added again after it, so values set from data do
 * not reach them. Buttons, back presses and dialog answers become navigation events sent through
 * the view model and handled in handleNavigationEvent.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.edit.EditImagesFragment
import com.zendelix.showcase.content.gallery.ImageFullscreenFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.geo.BuilderUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.marker.OoiDetailedRenderer as MapOverlays
import com.zendelix.showcase.R as AppR

/**
 * Base class for modules that edit an OOI. Provides the common layout with title, static map, images and
 * bottom buttons and handles saving, deleting and discarding changes.
 */
abstract class BaseGastronomyFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : ModuleFragment(),
    EditImagesFragment.ImageListener, BaseFragment.ChildFragmentListener, AlertDialogFragment.ButtonClickListener,
    BackPressListener, ImageSaver {
    /**
     * Default settings to be customized through a sub class if needed.
     */
    companion object {
        /**
         * Default values are read only through the open getters below, so a subclass changes a
         * setting by overriding the matching getter.
         */
        private val STATIC_MAP_ENABLED = true

        private val DELETE_ENABLED = true

        /**
         * True if the {@code TextView} with the content's title should be editable or not.
         */
        private val TITLE_EDITABLE = true

        /**
         * Decides whether onCreate adds the id of an existing item to the recently viewed basket.
         */
        private val RECENTLY_VIEWED_ENABLED = true

        @StringRes
        private val DELETE_LABEL_RES = R.string.delete

        @StringRes
        private val DELETE_MESSAGE_RES = R.string.alert_delete_text

        @StringRes
        private val RESET_MESSAGE_RES = R.string.alert_reset_generic

        @StringRes
        private val SAVE_MESSAGE_RES = R.string.alert_save_text

    }

    /**
     * Decides whether onCreateView builds the static map section and its edit button; when false,
     * the whole static_map_layout is hidden.
     */
    protected open fun onAddClicked(): Boolean {
        return STATIC_MAP_ENABLED;
    }

    /**
     * Consulted only for an existing item, meaning an "ooi_id" argument is present; for a new item
     * the delete button is always shown and labelled as discard.
     */
    protected open fun isDeleteAllowed(): Boolean {
        return DELETE_ENABLED;
    }

    /**
     * When true the title field is shown and wired to the view model; when false, setupTitleField
     * hides it and clears its top margin.
     */
    protected open fun onSearchClosed(): Boolean {
        return TITLE_EDITABLE;
    }

    /**
     * onCreate checks this only on a first creation, so restoring from saved state does not add
     * the item again.
     */
    protected open fun isRecentlyViewedTracked(): Boolean {
        return RECENTLY_VIEWED_ENABLED;
    }

    @StringRes
    protected open fun getDeleteLabelRes(): Int {
        return DELETE_LABEL_RES;
    }

    @StringRes
    protected open fun getDeleteMessageRes(): Int {
        // Message for the confirmation dialog shown before an existing item is deleted.
        return DELETE_MESSAGE_RES;
    }

    @StringRes
    protected open fun getResetMessageRes(): Int {
        // Message shown instead when there is no "ooi_id", where the button resets unsaved changes
        // of a new item.
        return RESET_MESSAGE_RES;
    }

    @StringRes
    protected open fun getSaveMessageRes(): Int {
        // onSaveClosed shows it as a short toast.
        return SAVE_MESSAGE_RES;
    }

    /**
     * Each EditText maps to one listener. registerTextWatcher only records it, and
     * registerListeners attaches it after data binding. A second registration for the same view
     * replaces the first.
     */
    private lateinit var textWatchers: MutableMap<EditText, TextChangeListener>
    /**
     * Checked listeners follow the same scheme; unregisterListeners detaches them by setting the
     * view's listener to null.
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    //region Ui
    private var loadingStateView: LoadingStateView? = null

    private var toolbar: Toolbar? = null

    /**
     * Stays invisible while busy or failed, and setLoadingState makes it visible on the IDLE
     * states.
     */
    private var contentContainer: ViewGroup? = null

    private var buttonLayoutBottom: ViewGroup? = null
    /**
     * Set only when the static map is enabled and the fragment is attached. After recreation it is
     * found again in the child manager by its tag.
     */
    protected var mapFragment: MapBoxFragment? = null
        private set

    private var staticMapEditButton: Button? = null
    private var titleEditText: EditText? = null

    private var titleView: View? = null
    private var deleteButton: Button? = null
    /**
     * Saves and closes. It is enabled when there are changes or the item is new, and
     * updatePermissions may change that.
     */
    protected var leftButton: Button? = null
        private set

    /**
     * Sends the PREVIEW navigation event.
     */
    protected var rightButton: Button? = null
        private set
    //endregion

    //region Images
    private var imagesFragment: EditImagesFragment? = null

    //endregion

    //region Data
    protected lateinit var viewModel: OoiEditViewModel<T, V>

    /**
     * Created in onCreate from the fragment's context.
     */
    protected lateinit var formatter: OoiFormatter

    /**
     * Creates a new initialized view model for editing data.
     */
    protected abstract fun createViewModel(): OoiEditViewModel<T, V>

    /**
     * If overwritten by a sub class it should do all binding here.
     *
     * Called with null if no data could be loaded.
     */
    abstract protected fun bindOoi(ooi: T?)

    /**
     * Order matters here. The view model must exist and start loading before onCreateView and
     * onActivityCreated use it, and both listener maps must exist before setupTitleField registers
     * into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null means a new item; updateDeleteButton reads the same argument to decide edit mode.
        val id = arguments?.getString("ooi_id")
        if (id != null && savedInstanceState == null && isRecentlyViewedTracked()) {
            // Adds the id to the recently viewed basket in the repository through an asynchronous
            // call.
            RepositoryManager.instance(context)
                .baskets
                .updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD,
                    id)
                .async(null)
        }
        viewModel = createViewModel()
        // The whole arguments bundle is passed along with the id, so the view model can read other
        // values from it.
        viewModel.load(id, arguments)
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()
        formatter = OoiFormatter.create(requireContext())
    }


    /**
     * Views are looked up once here and kept in fields. The subclass layout is inflated into
     * custom_content_container before onViewAttached, so the subclass can find its own views
     * there.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(
            AppR.layout.fragment_edit_ooi_module,
            inflater,
            container
        )
        toolbar = binder.findView(AppR.id.toolbar)
        setupToolbar(toolbar)
        // The navigation icon asks for confirmation when there are unsaved changes and closes at
        // once otherwise.
        toolbar?.setNavigationOnClickListener {
            if (!showDiscardDialogIfChanged()) {
                closeFragment()
            }
        }

        if (onAddClicked() && FragmentUtils.isAttached(this)) {
            // After a configuration change the child manager already holds the map under this tag,
            // so reusing it avoids adding a second instance.
            val existingMap = childFragmentManager.findFragmentByTag("map_box_fragment") as? MapBoxFragment
            mapFragment = existingMap ?: MapBoxFragment.newInstance(false)
            if (existingMap == null && mapFragment != null) {
                childFragmentManager
                    .beginTransaction()
                    .add(AppR.id.static_map_fragment_container, mapFragment!!, "map_box_fragment")
                    .commit()
            }

            staticMapEditButton = binder.findView(AppR.id.static_map_button_edit)
            staticMapEditButton?.text = requireContext().getString(getEditButtonTextRes())
            // Pending text is flushed first, so the geometry editor starts from the latest typed
            // values.
            staticMapEditButton?.setOnClickListener {
                flushTextWatchers()
                viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.EDIT_GEOMETRY)
            }


        } else {
            binder.findView<View>(AppR.id.static_map_layout)?.visibility = View.GONE
        }
        loadingStateView = binder.findView(AppR.id.loading_state)
        contentContainer = binder.findView(AppR.id.content_container)
        // Content and buttons stay invisible until setLoadingState reaches an IDLE state.
        contentContainer?.visibility = View.INVISIBLE
        buttonLayoutBottom = binder.findView(AppR.id.button_layout_bottom)
        buttonLayoutBottom?.visibility = View.INVISIBLE
        titleEditText = binder.findView<EditText>(AppR.id.edit_title)
        if (titleEditText != null) {
            // Appends a 250 character limit to the existing filters instead of replacing them.
            titleEditText?.filters = titleEditText?.filters?.plus(InputFilter.LengthFilter(250))
        }
        // Looks up the same id as titleEditText; this reference is used only for visibility and
        // margins.
        titleView = binder.findView(AppR.id.edit_title)
        setupTitleField();
        deleteButton = binder.findView(AppR.id.button_delete)
        // Runs after the delete button has been found, so the listener, visibility and label are
        // applied to it.
        updateDeleteButton();
        leftButton = binder.findView(AppR.id.button_left)
        // The save path flushes text, then sends CLOSE_SAVED through the view model, and that
        // event returns to handleNavigationEvent.
        leftButton?.setOnClickListener {
            flushTextWatchers()
            viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.CLOSE_SAVED)
        }

        rightButton = binder.findView(AppR.id.button_right)
        rightButton?.setOnClickListener {
            flushTextWatchers()
            viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.PREVIEW)
        }
        // images
        if (!resources.getBoolean(R.bool.community__enabled)) {
            // When community features are off, the image section is hidden; no image fragment is
            // added, because the add below requires the container view to be found.
            binder.findView<View>(AppR.id.edit_images_fragment_container)?.visibility = View.GONE
        }
        // custom layout
        inflater.inflate(
            getLayoutResId(),
            binder.findView(AppR.id.custom_content_container)
        )
        // An image fragment that survived recreation is reused before deciding whether to add a
        // new one.
        imagesFragment =
            childFragmentManager.findFragmentByTag("edit_images_fragment") as? EditImagesFragment
        // Child fragment transactions are only committed while FragmentUtils.isAttached reports this
        // fragment as active.
        if (FragmentUtils.isAttached(this)) {
            // A new image fragment is added only if none was found and the container exists in the
            // layout.
            if (imagesFragment == null && binder.findView<View?>(AppR.id.edit_images_fragment_container) != null) {
                imagesFragment =
                    EditImagesFragment.newInstance(getString(R.string.media))
                if (imagesFragment != null) {
                    childFragmentManager
                        .beginTransaction()
                        .add(
                            AppR.id.edit_images_fragment_container,
                            imagesFragment!!,
                            "edit_images_fragment"
                        )
                        .commit()
                }
            }
        }
        // onViewAttached receives the container that holds the subclass layout.
        onViewAttached(binder.findView(AppR.id.custom_content_container))
        return binder.root
    }

    /**
     * Edit mode means an "ooi_id" is present. In edit mode a click always asks for confirmation
     * before deleting. For a new item it asks to reset only when there are changes; for example, a
     * new item with no edits goes straight to closeWithoutSaving.
     */
    protected fun updateDeleteButton() {
        // Enable delete / reset button
        val id = arguments?.getString("ooi_id")
        val editMode = id != null
        deleteButton?.setOnClickListener {
            if (editMode || viewModel.hasChanges()) {
                val alertBuilder =
                    AlertDialogFragment.builder()
                        .setMessage(
                            getString(if (editMode) getDeleteMessageRes() else getResetMessageRes())
                        )
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                // Only the delete dialog gets a title; the reset dialog has just a message.
                if (editMode) {
                    alertBuilder.setTitle(getString(getDeleteLabelRes()))
                }
                // The tag "delete_dialog" routes the answer in onButtonClick.
                showDialog(
                    alertBuilder.build(),
                    "delete_dialog"
                )
            } else {
                closeWithoutSaving()
            }
        }
        // Visibility depends on isDeleteAllowed only for existing items; a new item always shows
        // the button, relabelled as discard.
        if (editMode) {
            deleteButton?.visibility = if (isDeleteAllowed()) View.VISIBLE else View.GONE
        } else {
            deleteButton?.visibility = View.VISIBLE
            deleteButton?.text = getString(R.string.discard)
        }
    }

    /**
     * The title listener writes each change into the view model's builder. It is only recorded
     * here and is attached later by registerListeners.
     */
    protected fun setupTitleField() {
        if (onSearchClosed()) {
            titleView?.visibility = View.VISIBLE
            registerTextWatcher(titleEditText, object : TextChangeListener() {
                override fun onTextChanged(s: Editable) {
                    viewModel.updateOoi { builder: V, _: T -> builder.title(s.toString()) }
                }
            })
        } else {
            if (titleView != null) {
                val layoutParams =
                    titleView!!.layoutParams as? ViewGroup.MarginLayoutParams
                if (layoutParams != null) {
                    layoutParams.topMargin = 0
                    titleView!!.layoutParams = layoutParams
                }
                titleView!!.visibility = View.GONE
            }
        }
    }

    protected abstract fun getLayoutResId(): Int

    protected open fun getEditButtonTextRes(): Int {
        return R.string.edit_btn
    }

    /**
     * Listeners are flushed and detached while the views still exist, before the base class
     * releases them.
     */
    override fun onDestroyView() {
        unregisterListeners()
        super.onDestroyView()
    }

    /**
     * With enabled set to true, the bottom bar gets a behaviour that hides it on scroll, and false
     * removes any behaviour. It returns without change if the bar is missing or its layout params
     * are not CoordinatorLayout params.
     */
    protected fun setBottomTranslation(enabled: Boolean) {
        (buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams
            ?: return)
            .behavior = if (enabled) HideBottomViewOnScrollBehavior<View>() else null
    }

    /**
     * Copies the loading state onto content and button visibility; states not listed leave
     * visibility unchanged.
     */
    protected fun setLoadingState(s: LoadingStateView.State) {
        loadingStateView?.setState(s)

        when (s) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE,
            -> {
                contentContainer?.visibility = View.VISIBLE
                buttonLayoutBottom?.visibility = View.VISIBLE
            }
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
                // The error state gets a reload message and a reload action that asks the view
                // model to load again.
                loadingStateView?.setMessage(context?.getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener {
                    viewModel.reload()
                }
            }
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE,
            -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * The screen starts in BUSY until the first data arrives; both observers are tied to
     * lifecycleOwner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setLoadingState(LoadingStateView.State.BUSY)
        // Each emission first removes the listeners, so values written into views while binding do
        // not reach the view model as edits. registerListeners puts them back at the end.
        viewModel.detailed.observe(lifecycleOwner, Observer { data: T? ->
            unregisterListeners();
            if (data != null) {
                setLoadingState(LoadingStateView.State.IDLE)
                toolbar?.also { tb ->
                    tb.title = if (!data.title.isNullOrBlank()) data.title else getTitle()
                }
                TextViewUtils.setText(titleEditText, data.title)

                // Map
                mapFragment?.whenMapReady {
                    // The content overlays are rebuilt with types. When detailedOverlays returns a
                    // value for this item, overlaysFor(data) is applied instead of the plain set.
                    val overlays = it.contentConfig.toBuilder().withTypes().build()
                    if (MapOverlays.detailedOverlays(requireContext(), data) != null) {
                        it.setOverlays(overlays.overlaysFor(data))
                    } else {
                        it.setOverlays(overlays)
                    }
                    it.showDetailed(data, false)
                }
                // Images fragment
                imagesFragment?.setImages(data.images)
                // Saving is possible once something has changed or the item is new;
                // updatePermissions below can override this.
                leftButton?.isEnabled = viewModel.hasChanges() || viewModel.isNewOoi
            } else if (!viewModel.isLoading()) {
                setLoadingState(LoadingStateView.State.ERRONEOUS)
            }
            // bindOoi is also called with null, as its contract states for data that could not be
            // loaded.
            bindOoi(data)
            // Permissions apply only when dms is enabled and the content is not owned; owned
            // content keeps the buttons as set above. Missing meta gives an empty set, which
            // disables delete, save and map edit.
            if (data != null && resources.getBoolean(R.bool.dms__enabled)) {
                if (!RepositoryManager.instance(requireContext()).utils()
                        .isOwnedContent(data)
                ) {
                    updatePermissions(data.meta?.permissions ?: setOf())
                }
            }
            registerListeners();
        })
        // Null events are ignored.
        viewModel.navigationEvents.observe(lifecycleOwner, Observer { navigationEvent: OoiEditViewModel.NavigationEvent? ->
            if (navigationEvent != null) {
                handleNavigationEvent(navigationEvent)
            }
        })
    }

    /**
     * Every event first flushes pending text and hides the keyboard. Events not listed are only
     * logged.
     */
    protected open fun handleNavigationEvent(navigationEvent: OoiEditViewModel.NavigationEvent) {
        prepareForNavigation()
        when (navigationEvent) {
            OoiEditViewModel.NavigationEvent.CLOSE_SAVED -> onSaveClosed()
            OoiEditViewModel.NavigationEvent.CLOSE_DELETED -> closeAfterDelete()
            OoiEditViewModel.NavigationEvent.PREVIEW -> openPreview()
            OoiEditViewModel.NavigationEvent.EDIT_GEOMETRY -> openGeometryEditor()
            else -> Logger2.debug(
                javaClass.name, "Skip navigation event: " + navigationEvent
            )
        }
    }

    protected abstract fun openGeometryEditor()

    //endregion

    //region Text edit
    protected fun registerTextWatcher(text: EditText?, delayedTextWatcher: TextChangeListener) {
        // Null views are ignored. The listener is attached on the next registerListeners, not now.
        if (text != null) {
            textWatchers[text] = delayedTextWatcher
        }
    }

    protected fun registerCheckedListener(
        button: CompoundButton?,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        // Like text watchers, the listener only takes effect after the next data emission
        // re-registers listeners.
        if (button != null) {
            compoundButtonListeners[button] = listener
        }
    }

    //endregion

    //region Actions and navigation
    protected open fun updatePermissions(permissions: Set<Permission>) {
        // Permissions gate three buttons. For example, a set holding only UPDATE disables delete
        // but enables save and map edit.
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
        staticMapEditButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    /**
     * Shows the save message, then leaves the screen.
     */
    protected open fun onSaveClosed() {
        Toast.makeText(context, getSaveMessageRes(), Toast.LENGTH_SHORT).show()
        navigateBack()
    }

    protected open fun closeWithoutSaving() {
        navigateBack()
    }

    protected open fun closeFragment() {
        navigateBack()
    }

    protected open fun closeAfterDelete() {
        navigateBack()
    }

    protected open fun openPreview() {
        // The preview uses the view model's current value; nothing happens if no data is loaded
        // yet.
        val detailed = viewModel.detailed.value
        if (detailed != null) {
            prepareForNavigation()
            navigationDelegate.navigateTo(
                OoiDetailFragment.newInstance(
                    detailed,
                    OoiDetailFragment.FragmentMode.PREVIEW
                ), null
            )
        }
    }

    //endregion

    //region Sub module handling
    override fun onChildPopped(fragment: BaseFragment) {
        // Pops the top entry of the child back stack, which openSubmodule pushes; it does nothing
        // when not attached.
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        childFragmentManager.popBackStack()
    }
    //endregion

    //region Back handling
    override fun onBackPressed(): Boolean {
        // A child that handles back wins first; next comes the discard dialog when there are
        // changes, otherwise the screen closes. It always returns true, so the host never handles
        // this back press itself.
        if (super.onBackPressed()) {
            return true
        }
        if (showDiscardDialogIfChanged()) {
            return true
        }
        closeFragment()
        return true
    }

    /**
     * Returns true when a dialog was shown, telling callers not to close yet.
     */
    private fun showDiscardDialogIfChanged(): Boolean {
        if (!viewModel.hasChanges()) {
            return false
        }
        val builder =
            AlertDialogFragment.builder()
                .setMessage(context?.getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNeutralButton(getString(R.string.cancel))
                .setNegativeButton(getString(R.string.no))
        // There are three answers: yes saves and closes, no discards and closes, and cancel only
        // dismisses, all handled in onButtonClick.
        showDialog(builder.build(), "discard_dialog")
        return true
    }
    //endregion

    //region Dialog handling
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Answers are dispatched by dialog tag; the three tags match those passed to showDialog in
        // this class.
        if ("delete_dialog" == fragment.tag) {
            fragment.dismiss()
            // Only the positive answer deletes; any other answer only dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.deleteOoi()
            }
        }
        if ("discard_dialog" == fragment.tag) {
            fragment.dismiss()
            // The neutral cancel answer matches neither branch, so it only dismisses the dialog.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                closeWithoutSaving()
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                flushTextWatchers()
                viewModel.sendNavigationEvent(OoiEditViewModel.NavigationEvent.CLOSE_SAVED)
            }
        }
        if ("publish_image_thumbnail_dialog" == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The image id travels in the dialog's tags, set in onImageAction.
                val imageId = fragment.getTags()?.firstOrNull() ?: return

                val detailed = viewModel.detailed.value ?: return
                val image = detailed.images?.firstOrNull() { it.id == imageId } ?: return
                // Confirming publishes the image and marks it primary in a single save.
                val newImage = image.newBuilder()
                    .meta(
                        BuilderUtils.newBuilder(image.meta)
                            .workflow(Meta.WorkflowState.PUBLISHED).build()
                    )
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
                viewModel.saveImage(newImage)
            }
            fragment.dismiss()
        }
    }

    /** Before another screen opens: pending text goes into the model and the keyboard closes. */
    protected fun prepareForNavigation() {
        flushTextWatchers()
        hideKeyboard()
    }

    /**
     * Hands any pending text to the view model at once; it is called before every action that
     * reads or leaves the edited data.
     */
    protected fun flushTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.flush()
        }
    }


    /**
     * Sub screens go into the sub module container and onto the child back stack, so onChildPopped
     * can remove them. Nothing happens when not attached.
     */
    protected fun openSubmodule(fragment: BaseFragment) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        prepareForNavigation()
        childFragmentManager
            .beginTransaction()
            .add(AppR.id.fragment_container_sub_module, fragment, "submodule_fragment")
            .addToBackStack("submodule_fragment")
            .commit()
    }


    /**
     * Creates a new {@link CompoundButton.OnCheckedChangeListener} that will perform a check against the login state before updating the WorkflowState.
     * If the user is not logged in we will reset the {@link CompoundButton} and navigate to the community module.
     *
     * If the message provider returns a message, the change is reverted and the message is shown instead.
     *
     */
    protected fun createPublishSwitchListener(messageProvider: (() -> String?)? = null): CompoundButton.OnCheckedChangeListener {
        return object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Checked means PUBLISHED and unchecked means NEW; the change is applied only
                // after the current user has been observed.
                val state =
                    if (isChecked) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.NEW

                LiveDataUtils.observeUser(
                    CurrentUserProvider.forFragment(this@BaseGastronomyFragment),
                    lifecycleOwner
                ) { user ->
                    if (user != null) {
                        // A non-null message from the provider blocks the change.
                        val message = messageProvider?.invoke()
                        if (message != null) {
                            // The listener is removed while the switch is set back, so the revert
                            // does not call this listener again, and then it is attached again.
                            buttonView?.setOnCheckedChangeListener(null)
                            buttonView?.isChecked = !isChecked
                            buttonView?.setOnCheckedChangeListener(this)
                            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                        } else {
                            // Writes the new workflow state into the meta, built from the current
                            // item's meta.
                            viewModel.updateOoi { builder: V, detailed: T ->
                                builder.meta(
                                    BuilderUtils.newBuilder(detailed.meta)
                                        .workflow(state).build()
                                )
                            }
                        }
                    } else {
                        // Without a user, the switch is reverted the same way and the community
                        // screen opens with the "login_dialog" tag.
                        buttonView?.setOnCheckedChangeListener(null)
                        buttonView?.isChecked = !isChecked
                        buttonView?.setOnCheckedChangeListener(this)
                        NavigationActions.showCommunity(
                            this@BaseGastronomyFragment,
                            false,
                            "login_dialog"
                        )
                    }
                }
            }
        }
    }

    //endregion

    //region Listeners
    override fun onImageLocation(fragment: EditImagesFragment, intentUri: Uri, location: Location?) {
        // Waits for the current user, then adds the image from the URI. The resulting image gets
        // the location when one is given, author and source from the user's meta, and the gallery
        // relation. A null user gives null author and source.
        LiveDataUtils.observeUser(
            CurrentUserProvider.forFragment(this),
            lifecycleOwner
        ) { halfUser ->
            viewModel.addImageFromUri(
                /* uri = */ intentUri.toString(),
                /* onFinished = */ { image ->
                    if (image != null) {
                        val newImage = image.newBuilder()
                            .point(location?.let { LocationConverter.toApiLocation(it) })
                            .meta(
                                Meta.builder()
                                    .author(halfUser?.meta?.author)
                                    .source(halfUser?.meta?.source)
                                    .build()
                            )
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .build()
                        // When the view model returns no image, nothing is added.
                        viewModel.addImage(newImage)
                    }
                }
            )
        }
    }

    override fun onImagesSelected(fragment: EditImagesFragment, images: List<Image>) {
        // Selected images are added one by one, unchanged.
        for (image in images) {
            viewModel.addImage(image)
        }
    }

    override fun onSeeAll(fragment: EditImagesFragment) {

    }

    override fun onImageAction(
        fragment: EditImagesFragment,
        imageId: String,
        action: EditImagesFragment.ImageAction
    ) {
        // Every action needs loaded data and an image with this id; otherwise nothing happens.
        val detailed = viewModel.detailed.value ?: return
        val image = detailed.images?.firstOrNull() { it.id == imageId } ?: return

        if (action == EditImagesFragment.ImageAction.VIEW) {
            val images = detailed.images ?: return
            // Full screen opens at the chosen image's position in the item's image list.
            val showImageFragment =
                ImageFullscreenFragment.newInstance(
                    images,
                    images.indexOf(image),
                    true,
                    true
                )
            navigationDelegate.navigateTo(showImageFragment, imagesFragment?.getSharedElements())
        } else if (action == EditImagesFragment.ImageAction.SET_PRIMARY) {
            // Confirmation is asked only when the image is not published and the item itself is.
            // For example, a NEW image on a PUBLISHED item asks first, and onButtonClick then
            // publishes it as primary.
            var showConfirmation = false
            if (image.meta?.workflow != Meta.WorkflowState.PUBLISHED) {
                showConfirmation =
                    viewModel.detailed.value?.meta?.workflow == Meta.WorkflowState.PUBLISHED
            }
            if (showConfirmation) {
                val alertBuilder =
                    AlertDialogFragment.builder()
                        .setTitle(getString(com.zendelix.showcase.R.string.publish_image_thumbnail_title))
                        .setMessage(getString(com.zendelix.showcase.R.string.publish_image_thumbnail_text))
                        .setPositiveButton(getString(com.zendelix.showcase.R.string.ok))
                        .setTags(listOf(imageId))
                        .setNegativeButton(getString(com.zendelix.showcase.R.string.cancel))
                showDialog(
                    alertBuilder.build(),
                    "publish_image_thumbnail_dialog"
                )
            } else {
                // Otherwise the primary relation is added without changing the image's workflow.
                val newImage = image.newBuilder()
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
                viewModel.saveImage(newImage)
            }
        } else if (action == EditImagesFragment.ImageAction.REMOVE) {
            viewModel.removeImage(image)
        } else if (action == EditImagesFragment.ImageAction.EDIT) {
            // Editing an image opens it as a sub module on the child back stack.
            openSubmodule(EditImageFragment.newInstance(image, false, true))
        }
    }

    override fun onImageSelectionChanged(imageId: String?, image: Image?) {
        // An id with a null image means the image was removed; otherwise the given image is saved.
        // A null id does nothing.
        if (imageId != null) {
            if (image == null) {
                val detailed = viewModel.detailed.value ?: return
                val destinationImage = detailed.images?.firstOrNull() { it.id == imageId } ?: return

                viewModel.removeImage(destinationImage)
            } else {
                viewModel.saveImage(image)
            }
        }
    }

    /**
     * Pending changes are handed on before the watchers are removed, so a redraw from the data
     * keeps what was typed; they are paused before being added.
     */
    private fun unregisterListeners() {
        flushTextWatchers()
        for (entry in textWatchers.entries) {
            entry.key.removeTextChangedListener(entry.value)
        }
        for (entry in compoundButtonListeners.entries) {
            entry.key.setOnCheckedChangeListener(null)
        }
    }

    private fun registerListeners() {
        pauseTextWatchers()
        for (entry in textWatchers.entries) {
            entry.key.addTextChangedListener(entry.value)
        }
        for (entry in compoundButtonListeners.entries) {
            entry.key.setOnCheckedChangeListener(entry.value)
        }
    }

    /**
     * Calls pause on every registered watcher; what pausing does is decided inside
     * TextChangeListener.
     */
    private fun pauseTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.pause()
        }
    }
//endregion
}
