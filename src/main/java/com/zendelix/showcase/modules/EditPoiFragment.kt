package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.viewmodel.PoiEditViewModel
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

/**
 * Edits a POI's name, category, location and publish state. A new POI without a location opens the
 * geometry picker once on its own.
 */
class EditPoiFragment :
    BaseGastronomyFragment<Poi, Poi.Builder>(),
    CategoryTreeFragment.SelectionListener,
    GeometryPickerFragment.PickerListener {

    // /// Properties /////////////////////////////////////////////////////////////////////////////

    private var poiNameEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null

    /**
     * Stays true until the picker has been opened automatically once, and is kept across
     * recreation.
     */
    private var forwardToGeometryPicker = true

    // /// Lifecycle //////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state, the picker may still open automatically.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun createViewModel(): OoiEditViewModel<Poi, Poi.Builder> {
        return ViewModelProvider(this)[PoiEditViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        // We don't want the right button in this module
        rightButton?.visibility = View.GONE

        // Bind the POI's name field
        poiNameEdit = binder.findView<EditText>(R.id.edit_text_poi).also {
            registerTextWatcher(it, object : TextChangeListener() {
                override fun onTextChanged(editable: Editable) {
                    // Every keystroke sets the long text and keeps the POI's other texts.
                    viewModel.updateOoi { builder, ooi ->
                        builder.texts((ooi.texts?.newBuilder() ?: Texts.builder()).longText(editable.toString()).build())
                    }
                }
            })
        }

        // Bind the category button
        categoryButton = binder.findView<SelectionButton>(R.id.button_poi_category)?.apply {
            // The button is optional in the layout, so later uses go through safe calls.
            setOnClickListener { onCategoryClick(it) }
        }

        // Bind the publish switch
        publishSwitch =
            binder.findView<Switch>(R.id.switch_publish).also {
                registerCheckedListener(
                    it,
                    createPublishSwitchListener()
                )
            }

        // Publishing needs both the community and DMS features. Otherwise the switch and its
        // header are hidden.
        if (!resources.getBoolean(com.zendelix.showcase.R.bool.community__enabled)
            || !resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled)
        ) {
            publishSwitch?.visibility = View.GONE
            binder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return binder.root
    }

    // /// Event handlers /////////////////////////////////////////////////////////////////////////

    /**
     * Called when the user clicks the category selection button. Opens
     * a submodule where the user can choose a POI category.
     */
    private fun onCategoryClick(view: View) {
        // Single select with auto close means onCategoriesSelected receives zero or one item.
        val module = CategoryTreeFragment.builder()
            .setTreeSource(CategoryPickerType.CategoryTreeKind.POI_TREE)
            .setModuleTitle(resources.getString(com.zendelix.showcase.R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)
            .apply {
                // Preselect previous category, if not null
                val ooi = viewModel.detailed.value
                val category = ooi?.category
                if (category != null) {
                    // Preselects by id, so the picker shows the current category.
                    setPreselectedItems(CollectionUtils.wrapInSet(category.id))
                }
            }
            .build()
        openSubmodule(module)
    }

    // /// Class methods  /////////////////////////////////////////////////////////////////////////

    /**
     * Keeps whether the geometry picker still has to be opened automatically.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the flag is part of the saved state.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    // /// Helper and utility methods //////////////////////////////////////////////////////////////

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstance(poiId: String? = null, location: ApiLocation? = null): EditPoiFragment {
            // The title is "create" only when no id is given. A location goes under "location" in
            // the nested "initial_args" bundle.
            val args = Bundle().apply {
                putInt(
                    "module_title_id",
                    if (poiId != null) com.zendelix.showcase.R.string.poi
                    else com.zendelix.showcase.R.string.poi_create
                )
                if (poiId != null) putString("ooi_id", poiId)
                if (location != null) putBundle(
                    "initial_args",
                    BundleUtils.put(Bundle(), "location", location)
                )
            }
            return EditPoiFragment().apply {
                arguments = args
            }
        }
    }

    // /// Base Fragment ///////////////////////////////////////////////////////////////

    override fun getLayoutResId(): Int = R.layout.layout_edit_poi

    override fun getResetMessageRes(): Int = com.zendelix.showcase.R.string.alert_reset_generic

    override fun getDeleteMessageRes(): Int = com.zendelix.showcase.R.string.alert_delete_text

    // /// Base Edit OOI Fragment ///////////////////////////////////////////

    override fun openGeometryEditor() {
        // No picker opens until the POI has loaded.
        val ooi = viewModel.detailed.value ?: return
        val geometryFragment =
            GeometryPickerFragment.newInstance(GeometryPickerFragment.PickerType.POINT, ooi.point)
        // Registers this fragment as the picker's target, with request code 0.
        geometryFragment.setTargetFragment(this, 0)
        navigationHost.openModule(geometryFragment, null)
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // Only enable the switch if the user has publish permissions
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun bindOoi(poi: Poi?) {
        if (poi == null) return

        // Open geometry editor when we get a new POI without location
        val poiHasNoLocation = poi.getPoint() == null
        // Opens only for a loaded POI without a point, and only while the flag is still set. This
        // prevents a reopen after recreation.
        val shouldOpenGeometryEditor = poiHasNoLocation
                && !viewModel.isLoading() && forwardToGeometryPicker
        if (shouldOpenGeometryEditor) {
            // Marks the module busy before the picker is opened at the end of this method.
            setLoadingState(LoadingStateView.State.BUSY)
        }

        // Set the POI's name
        TextViewUtils.setText(poiNameEdit, poi.texts?.getLong())

        // Set the POI's category
        categoryButton?.setSubText(poi.category?.title)

        // Download the category icon and set it
        val icon = poi.category?.icon
        val color = ColorUtils.parseColor(icon?.color)
        if (icon == null || icon.id == null) {
            // do nothing
        } else {
            // The icon loads asynchronously and is applied only when ready. Without an icon id,
            // the button keeps its previous icon.
            OAGlide.with(this).load(OAImage.builder(icon.id).build()).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    categoryButton?.setIcon(resource, color)
                }
            })
        }

        // Reflect the publish state in the switch
        publishSwitch?.isChecked = poi.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // For content the user does not own, only enable the switch
        // if the user has publish permissions
        if (resources.getBoolean(com.zendelix.showcase.R.bool.dms__enabled)
            && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(poi)
        ) {
            // For content the user does not own, the POI's own permissions override the state set
            // in updatePermissions. A missing meta disables the switch.
            publishSwitch?.isEnabled = poi.meta?.permissions?.contains(Permission.PUBLISH) == true
        }

        // Runs after all fields are bound. The flag is cleared first, so a later bind with the POI
        // still lacking a point cannot reopen the picker.
        if (shouldOpenGeometryEditor) {
            // The next time this method is called, the POI has a location,
            // so make sure we don't open the geometry editor again.
            forwardToGeometryPicker = false
            openGeometryEditor()
        }
    }

    // /// Event handlers /////////////////////////////////////////////////////////////////////////

    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Anything other than a Point clears the point.
        viewModel.updateOoi { builder, _ -> builder.point((geoJson as? Point)?.coordinates) }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // We're using single-select so we know we'll receive zero or one item
        // as a parameter to this method. When zero items are selected, ignore.
        if (selectedCategories.size == 1) {
            // An empty selection leaves the current category unchanged.
            viewModel.updateOoi { builder, _ -> builder.category(selectedCategories[0]) }
        }
    }
}
