/*
 * Edits a facility's long description and its list of activity categories, and reports every
 * change to an injected listener. The companion factories store the starting text under each
 * DescriptionField's name and the activities under ARG_ACTIVITIES in the arguments, and
 * onCreateView reads both back into the edit text and the selection button. Clicking the button
 * opens a multi-select category tree in a child container. That tree's selection callback
 * remembers the choice, updates the button's subtext and forwards the list to the listener.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SimpleTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.R

class FacilityDetailsFragment : ModuleFragment(), CategoryTreeFragment.SelectionListener {

    @BaseFragment.Inject
    private var listener: FacilityDetailsListener? = null

    private var activitiesButton: SelectionButton? = null

    /**
     * Stays null until the category tree reports a selection, and from then on it takes priority
     * over the activities from the arguments when the tree is reopened.
     */
    private var selectedActivities: List<Category>? = null

    interface FacilityDetailsListener {
        fun onTextChanged(field: DescriptionField, value: String)
        fun onActivitiesChanged(activities: List<Category>)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = ViewBinder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container)

        with(layout) {
            setupToolbar(findView<Toolbar>(R.id.toolbar))

            findView<android.widget.EditText>(R.id.edit_text_long).apply {
                // The key is the enum name, the same key createWithArguments writes with
                // field.name.
                TextViewUtils.setText(this, arguments?.getString(DescriptionField.LONG.name))
                addTextChangedListener(createTextWatcher(DescriptionField.LONG))
            }

            activitiesButton = findView<SelectionButton>(R.id.button_activities).apply {
                // This is null when there are no arguments; for a null or empty list the subtext
                // is not set, otherwise titles are joined, e.g. "Hiking" and "Cycling" give
                // "Hiking, Cycling".
                val activities = arguments?.let { BundleUtils.getCategories(it, ARG_ACTIVITIES) }
                if (!activities.isNullOrEmpty()) {
                    setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
                }
                setOnClickListener {
                    // The preselection comes from the latest selection, or else from the activities
                    // read from the arguments when this view was created.
                    onActivitiesClicked(selectedActivities ?: activities)
                }
            }
        }

        return layout.root.also { onViewAttached(it) }
    }

    private fun onActivitiesClicked(activities: List<Category>?) {
        hideKeyboard()
        val fragment = CategoryTreeFragment.builder()
            .setTreeSource(CategoryPickerType.CategoryTreeKind.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(com.zendelix.showcase.R.string.activities))
            .setShowAllInElements(true)
            .setShowAssumeButton(true)
            .setSingleSelect(false)
        if (activities != null) {
            // Only the ids are passed, as a set, so duplicate categories collapse to one
            // preselected item.
            fragment.setPreselectedItems(activities.map { it.id }.toSet())
        }
        // childFragmentManager is only used while attached; otherwise the click ends here and the
        // built request is dropped.
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        // Replacing into the sub-module container and adding to the back stack lets back
        // navigation return to this form.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment.build())
            .addToBackStack(null)
            .commit()
    }

    override fun onCategoriesSelected(activities: List<CategoryTree>) {
        // The CategoryTree list is kept as a List<Category>, which feeds the next preselection.
        selectedActivities = activities
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        listener?.onActivitiesChanged(activities)
    }

    // listeners

    private fun createTextWatcher(field: DescriptionField) = object : SimpleTextWatcher() {
        override fun onAfterTextChanged(editable: Editable) {
            // Fires after each edit and sends the whole current text, not just the changed part.
            listener?.onTextChanged(field, editable.toString())
        }
    }

    companion object {
        private const val ARG_ACTIVITIES = "arg_activities"

        @JvmStatic
        fun createFromFacility(facility: Facility): FacilityDetailsFragment {
            // Only fields whose text is non-null end up in the map, so a facility without a long
            // text adds no key and the edit text starts from a null value.
            val texts = facility.texts.extractTexts()
            val activities = facility.activities

            return createWithArguments(texts, activities)
        }

        @JvmStatic
        fun createWithArguments(textValues: Map<DescriptionField, String>, categories: List<Category>): FacilityDetailsFragment {
            val args = Bundle()

            with(args) {
                putInt("module_title_id", com.zendelix.showcase.R.string.details)
                // Each text is stored under its field's enum name, which onCreateView later reads.
                textValues.forEach { (field, value) -> putString(field.name, value) }
                BundleUtils.putCategories(this, ARG_ACTIVITIES, categories)
            }

            // Arguments are set before the fragment is attached, so onCreateView can read them.
            return FacilityDetailsFragment().apply { arguments = args }
        }

        // Keeps only the text fields that are present
        private fun Texts?.extractTexts(): Map<DescriptionField, String> = mapOf(
            DescriptionField.LONG to this?.long
        ).filterValues { it != null }.mapValues { it.value!! }
    }
}
