package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.viewmodel.WaypointEditViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.SheetDialogFragment
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.R

/**
 * A bottom sheet dialog enabling the user to add name, description, and icon
 * to a waypoint.
 *
 * Use [newInstance] to create a new instance or edit a waypoint.
 *
 * Saving and deleting are delegated to the [WaypointEditListener].
 * The Fragment will be dismissed after any of the button actions.
 */
class WaypointEditFragment : SheetDialogFragment() {

    private lateinit var viewModel: WaypointEditViewModel

    private lateinit var origin: Origin
    private var segmentId: String? = null

    private var titleLayout: FloatingLabelLayout? = null
    private var descriptionLayout: FloatingLabelLayout? = null
    private var iconRecyclerView: RecyclerView? = null

    private var iconAdapter: IconAdapter? = null
    private var loadingStateView: LoadingStateView? = null

    private var deleteButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    private var saveButton: StandardButton? = null

    @BaseFragment.Listener
    private var listener: WaypointEditListener? = null

    private var editMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(WaypointEditViewModel::class.java)

        // Throws IllegalArgumentException when the origin is missing or of another type;
        // onCreateView reads origin unconditionally, so it must be set here.
        origin = requireNotNull(arguments?.getSerializable(ORIGIN) as? Origin) {
            "Must not be started without ORIGIN argument"
        }
        // Null means the waypoint has no segment yet; it is passed through to onWaypointSaved as
        // is.
        segmentId = arguments?.getString(WAYPOINT_SEGMENT_ID_KEY)
        // getBoolean falls back to the current value, so a missing key keeps edit mode on; the let
        // is skipped only when there are no arguments at all.
        arguments?.getBoolean(IS_EDIT_MODE_KEY, editMode)?.let {
            editMode = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binder = ViewBinder.inflate(
            R.layout.fragment_edit_waypoint_bottom_sheet,
            inflater, container
        )

        // Info text depends on where the sheet was opened from
        binder.findView<TextView>(R.id.waypoint_info_text)?.setText(
            when (origin) {
                Origin.TOURPLANNER -> com.zendelix.showcase.R.string.waypoints_create_info_text_planner
                Origin.TRACKRECORDER -> com.zendelix.showcase.R.string.waypoints_create_info_text_tracker
            }
        )

        // Clickable info icon to launch knowledge page
        binder.findView<View>(R.id.waypoint_help_info_label)?.setOnClickListener {
            navigationDelegate.navigateTo(
                OoiDetailFragment.newInstance(
                    "45691528",
                    OoiType.KNOWLEDGE_PAGE
                ), null
            )
        }

        titleLayout = binder.findView(R.id.waypoint_edit_title)
        // Enable the save button iff the waypoint has a non-empty text and an icon selected
        titleLayout?.let { layout ->
            layout.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    onInputChanged()
                }
            })
        }
        descriptionLayout = binder.findView(R.id.waypoint_edit_description)
        // no other actions, but make the keyboard of the OS close when the user finally pushes "OK" on the soft keyboard
        descriptionLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE

        // Setup RecyclerView displaying waypointMarker icons
        iconRecyclerView = binder.findView(R.id.waypoint_edit_icon_recycler_view)
        // Glide requests bound to this fragment follow its lifecycle, so pending icon loads stop
        // with it.
        val iconAdapter = IconAdapter(OAGlide.with(this@WaypointEditFragment))
        this.iconAdapter = iconAdapter
        iconAdapter.setOnIconSelectedListener {
            onIconChosen()
            onInputChanged()
        }
        iconRecyclerView?.adapter = iconAdapter
        iconRecyclerView?.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.HORIZONTAL,
            false
        )

        loadingStateView = binder.findView(R.id.loading_state)

        deleteButton = binder.findView(R.id.waypoint_edit_delete_button)
        // Delete only makes sense for an existing waypoint, so it is hidden when not in edit mode.
        if (!editMode) deleteButton?.visibility = View.GONE
        deleteButton?.setOnClickListener { onDeleteClicked() }

        cancelButton = binder.findView(R.id.waypoint_cancel_button)
        cancelButton?.setOnClickListener { onCancelClicked() }
        saveButton = binder.findView(R.id.waypoint_save_button)
        // Starts disabled because no icon is selected until the icons have loaded, even when the
        // default title is already filled in.
        saveButton?.isEnabled = false
        saveButton?.setOnClickListener { onSaveClicked() }

        // initialize fields with given values. Might be null for a new or empty waypoint,
        // so there is a default text
        titleLayout?.setTextValue(
            arguments?.getString(WAYPOINT_TITLE_KEY) ?: getString(com.zendelix.showcase.R.string.manually_waypoint)
        )
        // Only set when given, so a new waypoint keeps the empty description field.
        arguments?.getString(WAYPOINT_DESCRIPTION_KEY)?.let {
            descriptionLayout?.setTextValue(it)
        }
        return binder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The icon list stays hidden until the observer delivers icons or an error replaces the
        // busy state.
        showState(LoadingStateView.State.BUSY)

        viewModel.waypointIcons().observe(lifecycleOwner) { onIconsLoaded(it) }
    }

    private fun updateSaveButton() {
        saveButton?.let {
            // Enabled iff icon is selected and title is not empty:
            val isCompleted = iconAdapter?.getSelectedIcon() != null &&
                titleLayout?.getTextValue()?.isNotEmpty() ?: false
            // Because ?: binds tighter than &&, a missing title layout counts as an empty title
            // and keeps the button disabled.
            it.isEnabled = isCompleted
        }
    }

    private fun showState(state: LoadingStateView.State) {
        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE
                loadingStateView?.setOnReloadClickListener { onReloadClicked() }
            }
            else -> {
            }
        }
    }


    /**
     * Adapter displaying the available waypoint icons and keeping the one selected by the user.
     */
    private class IconAdapter(private val glideRequests: GlideRequests) :
        RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

        private val icons: MutableList<WaypointIcon> = ArrayList()
        private var selectedIcon: WaypointIcon? = null
        private var selectedCallback: ((WaypointIcon) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            return createIconView(parent, viewType)
        }

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
            bindIcon(holder, position)
        }

        /** Returns icon selected by the user. May be null. */
        fun getSelectedIcon() = selectedIcon

        /** Sets a callback for the case an icon is selected by the user. */
        fun setOnIconSelectedListener(callback: (WaypointIcon) -> Unit) {
            selectedCallback = callback
        }

        /** Sets the preselected icon and the list of icons @param icons. */
        fun setIcons(icons: List<WaypointIcon>, preselectedIcon: WaypointIcon) {
            this.icons.clear()
            this.icons.addAll(icons)
            selectedIcon = preselectedIcon
            notifyDataSetChanged()
            // Firing the callback here runs the same path as a user tap, so the save button is
            // re-evaluated as soon as icons arrive and the keyboard is hidden even though nobody
            // touched an icon.
            selectedCallback?.invoke(preselectedIcon)
        }

        /**
         * The adapter uses a single view type, so viewType is ignored.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun createIconView(parent: ViewGroup, viewType: Int): IconViewHolder {
            val iconView = ImageView(parent.context)
            // Each item is a 48dp square with 4dp margins on every side, so it takes 56dp of the
            // horizontal list.
            val lenPx = DisplayUtils.dpToPx(parent.context, 48f)
            val paddingPx = DisplayUtils.dpToPx(parent.context, 4f)
            iconView.layoutParams = ViewGroup.MarginLayoutParams(lenPx, lenPx).apply {
                setMargins(paddingPx, paddingPx, paddingPx, paddingPx)
            }
            ViewUtils.makeClickable(iconView)
            return IconViewHolder(iconView)
        }

        override fun getItemCount() = icons.size

        private fun bindIcon(holder: IconViewHolder, position: Int) {
            val icon = icons[position]
            // Selection is matched by name rather than by instance, so a preselected icon counts
            // as selected even if it is a different object from the one in the list.
            if (selectedIcon?.name == icon.name) {
                holder.imageView.setBackgroundResource(R.drawable.background_oa_gray_border)
            } else {
                holder.imageView.setBackgroundColor(
                    ContextCompat.getColor(holder.imageView.context, R.color.oa_gray_background)
                )
            }
            glideRequests
                .load(WaypointIconLoaderFactory.OAWaypointIcon.builder().from(icon).build())
                .into(holder.imageView)
            holder.imageView.setOnClickListener { onIconClicked(icon) }
        }

        private fun onIconClicked(icon: WaypointIcon) {
            selectedIcon = icon
            selectedCallback?.invoke(icon)
            // The whole list is rebound so the previously selected item loses its border; only one
            // item ever shows the selected background.
            notifyDataSetChanged()
        }

        class IconViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
    }

    /**
     * Receives the results of this sheet.
     */
    interface WaypointEditListener {
        /**
         * The fragment requests that the waypoint described by the given parameters is deleted.
         *
         * @param fragment The [WaypointEditFragment] that is about to be dismissed.
         * @param segmentId The unique id of the segment which the waypoint is located.
         */
        fun onDeleteRequested(fragment: WaypointEditFragment, segmentId: String)

        /**
         * Called when the user saves the waypoint.
         *
         * @param fragment The [WaypointEditFragment] that is about to be dismissed.
         * @param segmentId The unique id of the segment which the waypoint is located. May be null.
         * @param title The title entered by the user.
         * @param icon The [WaypointIcon] chosen by the user
         * @param description Additional description of the waypoint defined by the user.
         */
        fun onWaypointSaved(
            fragment: WaypointEditFragment,
            segmentId: String?,
            title: String,
            icon: WaypointIcon,
            description: String?
        )
    }

    /**
     * Where the edit fragment is called from
     * TOURPLANNER indicates that edit fragment was used by waypoint planner
     * TRACKRECORDER indicates that edit fragment was used by waypoint tracker
     */
    enum class Origin {
        TOURPLANNER,
        TRACKRECORDER
    }

    companion object {

        /**
         * Creates a new instance with the given values as arguments.
         */
        @JvmStatic
        fun newInstance(
            origin: Origin,
            segmentId: String?,
            title: String?,
            description: String?,
            waypointIcon: WaypointIcon.Name = WaypointIcon.Name.FLAG,
            editMode: Boolean = true
        ) = WaypointEditFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ORIGIN, origin)
                putString(WAYPOINT_SEGMENT_ID_KEY, segmentId)
                putString(WAYPOINT_TITLE_KEY, title)
                putString(WAYPOINT_DESCRIPTION_KEY, description)
                // Stored as a serializable enum and read back in onIconsLoaded, where a missing or
                // mistyped value falls back to FLAG.
                putSerializable(WAYPOINT_ICON_NAME_KEY, waypointIcon)
                putBoolean(IS_EDIT_MODE_KEY, editMode)
            }
        }

        private const val ORIGIN = "origin"
        private const val WAYPOINT_SEGMENT_ID_KEY = "waypoint_segment_id"
        private const val WAYPOINT_TITLE_KEY = "waypoint_title"
        private const val WAYPOINT_DESCRIPTION_KEY = "waypoint_description"
        private const val WAYPOINT_ICON_NAME_KEY = "waypoint_icon_name"
        private const val IS_EDIT_MODE_KEY = "is_edit_mode"


        /**
         * These extensions are declared inside the class body, so they can reach the fragment's
         * private fields and methods.
         */
        private fun WaypointEditFragment.onDeleteClicked() {
            val segmentId = segmentId

            // Outside edit mode, or without a segment id, there is nothing to delete, so the sheet
            // is only dismissed and the listener is not called.
            if (editMode && segmentId != null) {
                listener?.onDeleteRequested(this, segmentId)
            }
            dismiss()
        }

        private fun WaypointEditFragment.onCancelClicked() {
            dismiss()
        }

        private fun WaypointEditFragment.onSaveClicked() {
            // If the title or icon is missing, the sheet stays open and the listener is not
            // called; the save button normally prevents reaching this.
            val title = titleLayout?.getTextValue() ?: return
            val icon = iconAdapter?.getSelectedIcon() ?: return
            val description = descriptionLayout?.getTextValue()

            listener?.onWaypointSaved(this, segmentId, title, icon, description)
            dismiss()
        }


        private fun WaypointEditFragment.onInputChanged() {
            updateSaveButton()
        }

        private fun WaypointEditFragment.onIconChosen() {
            hideKeyboard()
        }

        private fun WaypointEditFragment.onReloadClicked() {
            viewModel.reload()
        }

        /**
         * Callback when the list of icons is loaded. Chooses the icon named in the arguments,
         * or the first available icon if it is not in the list.
         *
         * @param icons [List] of [WaypointIcon] that are available for the user.
         */
        private fun WaypointEditFragment.onIconsLoaded(icons: List<WaypointIcon>?) {
            // A null or empty result is treated as a load failure, which also shows the reload
            // action that asks the view model to load again.
            if (icons.isNullOrEmpty()) {
                showState(LoadingStateView.State.ERRONEOUS)
                return
            }

            // Determine the icon name that could be provided in the fragment arguments:
            val iconName =
                arguments?.getSerializable(WAYPOINT_ICON_NAME_KEY) as? WaypointIcon.Name
                    ?: WaypointIcon.Name.FLAG // Fallback icon name

            // In case it is not found in the list of available icons, then use a fallback icon
            // otherwise use the preselected icon:
            val matchingIcon = icons.firstOrNull { it.name == iconName } ?: icons.first()

            iconAdapter?.setIcons(icons, matchingIcon)
            showState(LoadingStateView.State.IDLE)
        }
    }
}
