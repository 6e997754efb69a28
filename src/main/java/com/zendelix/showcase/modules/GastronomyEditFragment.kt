/*
 * Edits a gastronomy entry whose current state lives in a GastronomyViewModel. Text edits,
 * category picks and geometry picks all go through viewModel.updateOoi, and bindOoi fills the
 * views from a given gastronomy. The forwardToGeometryPicker flag is restored in onCreate and
 * written in onSaveInstanceState, so a new entry without a point is sent to the geometry picker at
 * most once, even across recreation. Publishing is controlled by a switch whose enabled state
 * depends on the permissions given to updatePermissions and, with DMS on, on the entry's own
 * permissions.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.ViewBinder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.GastronomyViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel

class GastronomyEditFragment : BaseGastronomyFragment<Gastronomy, Gastronomy.Builder>(), CategoryTreeFragment.SelectionListener, GeometryPickerFragment.PickerListener {

    private var editText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null
    /**
     * Starts true and is cleared just before the automatic forward to the geometry picker, so
     * later binds don't open the picker again.
     */
    private var forwardToGeometryPicker = true

    override fun getLayoutResId(): Int =
        com.zendelix.showcase.R.layout.layout_edit_gastronomy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On first creation the bundle is null, so the flag defaults to true.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER) ?: true
    }

    override fun createViewModel(): OoiEditViewModel<Gastronomy, Gastronomy.Builder> {
        return ViewModelProvider(this)[GastronomyViewModel::class.java]
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val baseView = super.onCreateView(inflater, container, savedInstanceState)

        val bindView = ViewBinder(baseView)

        val actionCreateButton = rightButton
        // The right action button is never shown in this editor.
        actionCreateButton?.visibility = View.GONE

        editText = bindView.findView(com.zendelix.showcase.R.id.edit_text_gastronomy)
        registerTextWatcher(editText, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                // Each change sets the long text and keeps the gastronomy's other texts.
                viewModel.updateOoi { builder, ooi ->
                    builder.texts((ooi.texts?.newBuilder() ?: Texts.builder()).longText(editable.toString()).build())
                }
            }
        })

        categoryButton = bindView.findView<SelectionButton>(com.zendelix.showcase.R.id.button_gastronomy_category)?.apply {
            setOnClickListener { view -> onCategoryButtonClick(view) }
        }

        publishSwitch = bindView.findView<Switch>(com.zendelix.showcase.R.id.switch_publish).apply {
            registerCheckedListener(this, createPublishSwitchListener())
        }

        // The switch stays only when both community and DMS are enabled; if either flag is false,
        // the switch and its header are hidden.
        if (!(resources.getBoolean(R.bool.community__enabled) && resources.getBoolean(R.bool.dms__enabled))) {
            // Without community and DMS features, hide the publish switch and its header
            publishSwitch?.visibility = View.GONE
            bindView.findView<View>(com.zendelix.showcase.R.id.header_community)?.visibility = View.GONE
        }

        return bindView.root
    }

    /**
     * Opens a single-select category tree; this fragment is a
     * CategoryTreeFragment.SelectionListener, and onCategoriesSelected applies the chosen
     * category.
     */
    private fun onCategoryButtonClick(view: View) {
        val fragmentBuilder = CategoryTreeFragment.builder()
                .setTreeSource(CategoryPickerType.CategoryTreeKind.GASTRONOMY_TREE)
                .setModuleTitle(resources.getString(R.string.choose_category))
                .setShowAssumeButton(true)
                .setSingleSelectWithAutoClose(true, true)
                .apply {
                    // Preselects the current category by id; with no category set, nothing is
                    // preselected.
                    val currentCategory = viewModel.detailed.value?.category
                    if (currentCategory != null) {
                        setPreselectedItems(CollectionUtils.wrapInSet(currentCategory.id))
                    }
                }

        val csf = fragmentBuilder.build()
        openSubmodule(csf)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the flag so a recreated fragment doesn't forward to the picker a second time.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // With no loaded gastronomy there is no point to start from, so nothing opens.
        val value = viewModel.detailed.value ?: return

        GeometryPickerFragment.newInstance(GeometryPickerFragment.PickerType.POINT, value.point).also { gpf ->
            gpf.setTargetFragment(this@GastronomyEditFragment, 0)
            mapHost.pushFragment(gpf, null)
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // The switch is enabled only when the granted set contains PUBLISH.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun bindOoi(gastronomy: Gastronomy?) {
        if (gastronomy != null) {
            // Without a point geometry, show a busy state and forward once to the geometry picker.
            var proceedWithoutPoint = gastronomy.point == null && viewModel.isNewOoi && forwardToGeometryPicker

            if (proceedWithoutPoint) {
                setLoadingState(LoadingStateView.State.BUSY)
            }

            // Fill the UI for editing

            TextViewUtils.setText(editText, gastronomy.texts?.long)
            categoryButton?.subText = gastronomy.category?.title
            // The switch is checked only when the workflow state is PUBLISHED; a missing meta
            // leaves it unchecked.
            publishSwitch?.isChecked = gastronomy.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // With DMS on, content that isOwnedContent reports as not owned takes its switch state
            // from its own permissions. A missing meta or permission set disables the switch, and
            // this overrides what updatePermissions set.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                val repositoryManager = RepositoryManager.instance(requireContext())

                if (!repositoryManager.utils().isOwnedContent(gastronomy)) {
                    publishSwitch?.isEnabled = gastronomy.meta?.permissions?.contains(Permission.PUBLISH) ?: false
                }
            }

            if (proceedWithoutPoint) {
                // Cleared before opening so that a bind triggered while the picker is open doesn't
                // forward again.
                forwardToGeometryPicker = false
                openGeometryEditor()
            }
        }
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // When the picked GeoJson is not a point, asPoint gives null and null is passed as the
        // point.
        viewModel.updateOoi { builder, _ ->
            builder.point(geoJson.asPoint()?.coordinates)
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Zero or several selections are ignored; only a single pick replaces the category.
        if (selectedCategories.size == 1) {
            viewModel.updateOoi { builder, _ ->
                builder.category(selectedCategories[0])
            }
        }
    }

    companion object {
        private const val KEY_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        @JvmStatic
        fun newInstance(ooiId: String?): GastronomyEditFragment {
            // Same as create with no location.
            return create(ooiId, null)
        }

        @JvmStatic
        fun create(ooiId: String? = null, location: ApiLocation? = null): GastronomyEditFragment {
            val args = Bundle().apply {
                // The title is R.string.poi when editing an existing id and R.string.poi_create
                // when there is none.
                putInt("module_title_id",
                        if (ooiId != null) R.string.poi else R.string.poi_create)

                if (ooiId != null) {
                    putString("ooi_id", ooiId)
                }

                if (location != null) {
                    // The location is nested in its own bundle under "initial_args" rather than
                    // stored at the top level.
                    putBundle("initial_args",
                            BundleUtils.put(Bundle(), "location", location))
                }
            }
            val fragment = GastronomyEditFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
