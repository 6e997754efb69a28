/*
 * Provides the edit form for a Facility. The form is inflated once. Each user edit goes into the
 * view model through updateOoi, which changes the Facility.Builder. bindOoi then redraws the
 * widgets from the current Facility. Child submodules (category tree, details, signpost,
 * responsibles picker, geometry picker, documents) report back through the listener interfaces
 * this class implements, and each listener maps a selection onto one builder field. The
 * forwardToGeometryPicker flag is kept in saved state, so an existing facility without a point
 * opens the geometry editor automatically only once. Picked documents wait for the current user
 * before they are stamped with a title and meta and added.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.DocumentDialogFragment
import com.zendelix.showcase.dialogs.download.CategoryPickerType.CategoryTreeKind
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.viewmodel.FacilityViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.content.edit.DescriptionField
import com.zendelix.showcase.content.edit.DocumentsFragment
import com.zendelix.showcase.content.edit.FacilityDetailsFragment
import com.zendelix.showcase.content.edit.SignpostEditFragment
import com.zendelix.showcase.content.treepicker.TreePickerFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

/**
 * Implements the listener interfaces of its child pickers, so each submodule can hand its result
 * straight back to this fragment.
 */
class FacilityEditFragment :
    BaseGastronomyFragment<Facility, Facility.Builder>(),
    CategoryTreeFragment.SelectionListener,
    DocumentsFragment.OnDocumentActionListener,
    FacilityDetailsFragment.FacilityDetailsListener,
    SignpostEditFragment.SelectionListener,
    TreePickerFragment.SelectionListener,
    GeometryPickerFragment.PickerListener {

    private var locationNumberEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null
    private var documentsFragment: DocumentsFragment? = null
    /**
     * Starts true and is set to false after the automatic geometry editor has been opened once; it
     * is saved and restored so a recreated fragment does not open the editor again.
     */
    private var forwardToGeometryPicker = true

    override fun getLayoutResId(): Int =
        R.layout.layout_edit_facility

    override fun getSaveMessageRes(): Int =
        NavigationR.string.alert_facility_success_text

    override fun getDeleteMessageRes(): Int =
        NavigationR.string.alert_delete_facility_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved bundle (first creation) the flag defaults to true; after recreation the
        // saved value wins, so a false value keeps the picker closed.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun createViewModel(): OoiEditViewModel<Facility, Facility.Builder> {
        // The provider is scoped to this fragment, so the same FacilityViewModel instance is
        // returned across configuration changes as long as the fragment is retained.
        return ViewModelProvider(this).get(FacilityViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // findView can yield null for views missing from the layout, which is why every lookup
        // below uses safe calls.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        // Hides the right button
        rightButton?.visibility = View.GONE

        locationNumberEdit = binder.findView<EditText>(R.id.edit_text_facility_location_number)?.apply {
            // This 200-character input limit must match counterMaxLength below, or the counter and
            // the real limit will disagree.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
        }
        binder.findView<FloatingLabelLayout>(R.id.edit_text_facility_location_number_layout)?.apply {
            isCounterEnabled = true
            counterMaxLength = 200
        }
        // Every text change writes the whole current text into locationNumber, so the builder
        // always holds the latest value.
        registerTextWatcher(locationNumberEdit, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                viewModel.updateOoi { builder, _ -> builder.locationNumber(editable.toString()) }
            }
        })


        categoryButton = binder.findView<SelectionButton>(R.id.button_facility_category)?.apply {
            setOnClickListener { onCategoryClick() }
        }

        binder.findView<SelectionButton>(R.id.button_facility_details)?.apply {
            // joinToString uses its default ", " separator, so the hint reads as the two strings
            // joined with a comma and a space.
            emptyHint = arrayOf<String>(getString(NavigationR.string.description), getString(NavigationR.string.activities)).joinToString()
        }?.apply {
            setOnClickListener { onActivitiesClick() }
        }

        signpostButton = binder.findView<SelectionButton>(R.id.button_facility_signpost)?.apply {
            setOnClickListener { onSignpostClick() }
        }

        responsiblesButton = binder.findView<SelectionButton>(R.id.btn_responsibles)?.apply {
            setStartImage(R.drawable.ic_user_24dp)
        }?.apply {
            setOnClickListener { onResponsiblesClick() }
        }

        // Documents
        documentsFragment = childFragmentManager.findFragmentByTag("edit_documents_fragment") as? DocumentsFragment
        // Reusing the child found by tag avoids adding a second DocumentsFragment after
        // recreation. A new one is created only when the fragment is attached and the layout has a
        // container for it.
        if (FragmentUtils.isAttached(this) && documentsFragment == null
            && binder.findView<View>(R.id.edit_documents_fragment_container) != null
        ) {
            documentsFragment = DocumentsFragment.newInstance(getString(NavigationR.string.document))
            documentsFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.edit_documents_fragment_container, it, "edit_documents_fragment")
                    .commit()
            }
        }

        return binder.root
    }

    private fun onCategoryClick() {
        // Single-select with auto-close, so picking one category returns right away through
        // onCategoriesSelected. The current category id, if any, is preselected.
        val fragmentBuilder = CategoryTreeFragment.builder()
            .setTreeSourceWithPruning(CategoryTreeKind.FACILITY_TREE, false)
            .setModuleTitle(resources.getString(NavigationR.string.choose_category))
            .setSingleSelect(true)
            .setSingleSelectWithAutoClose(true, true)
        viewModel.detailed.value?.category?.let {
            fragmentBuilder.setPreselectedItems(CollectionUtils.wrapInSet(it.id))
        }
        openSubmodule(fragmentBuilder.build())
    }

    private fun onActivitiesClick() {
        // Does nothing until the detailed facility has loaded.
        val facility = viewModel.detailed.value ?: return
        openSubmodule(FacilityDetailsFragment.createFromFacility(facility))
    }

    private fun onSignpostClick() {
        val facility = viewModel.detailed.value ?: return
        openSubmodule(SignpostEditFragment.newInstance(facility))
    }

    private fun onResponsiblesClick() {
        // resources and childFragmentManager need an attached fragment, so the click is ignored
        // otherwise.
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        hideKeyboard()

        val title = resources.getString(NavigationR.string.assigned_persons)
        // Preselects the ids of the current responsible persons and drops entries without an id.
        // When there is no list, null is passed.
        val pickerBuilder = TreePickerFragment.builder()
            .setTitle(title)
            .setSingleSelect(false)
            .setPreselectedItems(viewModel.detailed.value?.responsiblePersons?.mapNotNull { it.id }?.toSet())
        // Unlike the other submodules, which go through openSubmodule, this picker replaces the
        // sub-module container directly. It is put on the back stack so Back removes it.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, pickerBuilder.build())
            .addToBackStack(null)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written before super so it is saved together with the base state.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        val facility = viewModel.detailed.value
        if (facility == null) {
            return
        }

        // Opens a point picker preloaded with the current point. The target fragment lets the
        // picker return its result through onGeoJsonPicked.
        val module = GeometryPickerFragment.newInstance(GeometryPickerFragment.PickerType.POINT, facility.point)
        module.setTargetFragment(this, 0)
        navigationHost.push(module, null)
    }

    override fun bindOoi(facility: Facility?) {
        if (facility == null) {
            return
        }

        // This local shadows the field. It is true only for a loaded, non-new facility with a null
        // point while the field is still true. For example, an existing facility without a point
        // on its first bind gives true; a new facility gives false.
        var forwardToGeometryPicker = facility.point == null && !viewModel.isNewOoi && this.forwardToGeometryPicker
        TextViewUtils.setText(locationNumberEdit, facility.locationNumber)

        categoryButton?.subText = facility.category?.title
        val categoryIcon = facility.category?.icon
        // The colour is parsed before the asynchronous load so the callback can tint the drawable
        // once Glide delivers it. No icon is loaded when the category or icon id is missing.
        val iconColor = ColorUtils.parseColor(categoryIcon?.color)
        if (categoryIcon != null && categoryIcon.id != null) {
            OAGlide.with(this)
                .load(OAImage.builder(categoryIcon.id).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        categoryButton?.setIcon(resource, iconColor)
                    }
                })
        }

        // Shown only when the category id equals this exact literal; any other or missing category
        // hides it. This is re-evaluated on every bind, so changing the category toggles the
        // button.
        signpostButton?.visibility =
            if (facility.category?.id == "4501") View.VISIBLE else View.GONE
        if (forwardToGeometryPicker) {
            // The field is cleared before the editor opens, so later binds for this facility do
            // not push the editor again.
            this.forwardToGeometryPicker = false
            openGeometryEditor()
        }

        // Titles are joined with ", ". When the list is null the sub-text becomes null.
        responsiblesButton?.subText = facility.responsiblePersons?.joinToString { it.title }
        documentsFragment?.setDocuments(facility.documents)
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // A picked geometry that is not a Point becomes null and clears the point.
        viewModel.updateOoi { builder, _ -> builder.point(geoJson as? Point) }
    }

    // CategoryTreeFragment.SelectionListener
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Empty or multiple selections are ignored; only exactly one category is applied.
        if (selectedCategories.size == 1) {
            viewModel.updateOoi { builder, _ -> builder.category(selectedCategories[0]) }
        }
    }

    // TreePickerFragment.SelectionListener
    override fun onSelectionChanged(responsibles: List<UserSnippet>) {
        viewModel.updateOoi { builder, _ -> builder.responsiblePersons(responsibles) }
    }

    // FacilityDetailsFragment.FacilityDetailsListener
    override fun onTextChanged(key: DescriptionField, text: String) {
        when (key) {
            // Only the long text is replaced. The other Texts fields are kept by building from the
            // existing texts, or from a fresh builder when there are none. Other description keys
            // are ignored.
            DescriptionField.LONG -> viewModel.updateOoi { builder, ooi -> builder.texts((ooi.texts?.newBuilder() ?: Texts.builder()).longText(text).build()) }
            else -> {
            }
        }
    }

    override fun onActivitiesChanged(activities: List<Category>) {
        viewModel.updateOoi { builder, _ -> builder.activities(activities) }
    }

    // SignpostEditFragment.SelectionListener
    override fun onPlatformSelected(key: SignpostEditFragment.SignpostPart, platformData: PlatformDataObject?) {
        // The signpost part decides which builder field receives the platform data; the same
        // pattern applies to pole measures below.
        viewModel.updateOoi { builder, _ -> key.applyTo(builder, platformData) }
    }

    override fun onMeasureSelected(key: SignpostEditFragment.PoleMeasure, value: Int?) {
        viewModel.updateOoi { builder, _ -> key.applyTo(builder, value) }
    }

    override fun onDocumentPicked(fragment: DocumentsFragment, uri: Uri) {
        // Document handling needs a FacilityViewModel; any other view model type silently ignores
        // the pick.
        val currentViewModel = viewModel as? FacilityViewModel ?: return
        // The document is loaded only once the current user has been delivered, because the user
        // supplies the document's meta.
        LiveDataUtils.observeUser(CurrentUserProvider.forFragment(this), lifecycleOwner) { creator ->
            loadDocumentFromUri(currentViewModel, uri, creator)
        }
    }

    override fun onDocumentAction(fragment: DocumentsFragment, documentId: String, action: DocumentsFragment.DocumentAction) {
        val facility = viewModel.detailed.value ?: return
        val currentViewModel = viewModel as? FacilityViewModel ?: return
        // The id is looked up in the current facility's documents; an unknown id does nothing.
        val document = facility.documents?.find { it.id == documentId } ?: return

        // VIEW opens a dialog under a fixed tag and REMOVE asks the view model to drop the
        // document; any other action is a no-op.
        when (action) {
            DocumentsFragment.DocumentAction.VIEW -> {
                showDialog(DocumentDialogFragment.create(document), "pdf_dialog_fragment")
            }
            DocumentsFragment.DocumentAction.REMOVE -> {
                currentViewModel.removeDocument(document)
            }
            else -> {
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String? = null): FacilityEditFragment {
            val fragment = FacilityEditFragment()
            val bundle = Bundle()
            bundle.putInt("module_title_id", NavigationR.string.facilityLocation)
            if (ooiId != null) {
                bundle.putString("ooi_id", ooiId)
            }
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Lives in the companion object, so the view model and user are passed in explicitly
         * rather than read from the fragment.
         */
        private fun loadDocumentFromUri(
            viewModel: FacilityViewModel,
            uri: Uri,
            currentUser: User?
        ) {
            // The callback receives the loaded document, or null, in which case nothing is added.
            viewModel.loadDocument(uri.toString()) {
                if (it == null) {
                    // No document
                    return@loadDocument
                }

                // Builds a copy whose title is the URI's last path segment, so a URI ending in
                // /files/report.pdf gives "report.pdf". Author and source come from the user's
                // meta and are null when there is no user.
                val document = it.newBuilder()
                    .title(uri.lastPathSegment)
                    .meta(
                        Meta.builder()
                            .author(currentUser?.meta?.author)
                            .source(currentUser?.meta?.source)
                            .build()
                    )
                    .build()
                viewModel.addDocument(document)
            }
        }
    }

}
