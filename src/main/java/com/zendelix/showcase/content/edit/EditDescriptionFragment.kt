/*
 * Builds an editor for the ten description texts of a detailed object and reports each edit to an
 * injected listener. The companion turns the object's texts into a map with the null entries
 * dropped. It stores each entry in the fragment arguments under the field's enum name, alongside a
 * title resource id under "module_title_id". onCreateView reads those same keys back into one edit
 * text per field and only then attaches a watcher to each. From then on, every change sends the
 * field and its full current text to the listener.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SimpleTextWatcher
import com.zendelix.showcase.framework.TextViewUtils

import com.zendelix.showcase.R

public class EditDescriptionFragment : ModuleFragment() {

    /**
     * Filled through the base fragment's injection annotation; while it is null, edits still
     * happen in the views but are not reported anywhere.
     */
    @BaseFragment.Inject
    private var listener: TextChangeListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)
        setupToolbar(binder.findView<Toolbar>(R.id.toolbar))

        val shortDescriptionEditText = binder.findView<android.widget.EditText>(R.id.edit_text_short)
        val longDescriptionEditText = binder.findView<android.widget.EditText>(R.id.edit_text_long)
        val directionsEditText = binder.findView<android.widget.EditText>(R.id.edit_text_directions)
        val startingPointEditText = binder.findView<android.widget.EditText>(R.id.edit_text_starting_point)
        val destinationEditText = binder.findView<android.widget.EditText>(R.id.edit_text_destination)
        val termsEditText = binder.findView<android.widget.EditText>(R.id.edit_text_terms)
        val tipEditText = binder.findView<android.widget.EditText>(R.id.edit_text_tip)
        val safetyGuidelinesEditText = binder.findView<android.widget.EditText>(R.id.edit_text_safety_guidelines)
        val equipmentEditText = binder.findView<android.widget.EditText>(R.id.edit_text_equipment)
        val additionalInfoEditText = binder.findView<android.widget.EditText>(R.id.edit_text_additional_info)

        // Arguments are looked up by the same enum names that newInstanceFromValues writes, so a
        // field with no stored text reads back as null here.
        TextViewUtils.setText(shortDescriptionEditText, arguments?.getString(DescriptionField.SHORT.name))
        TextViewUtils.setText(longDescriptionEditText, arguments?.getString(DescriptionField.LONG.name))
        TextViewUtils.setText(directionsEditText, arguments?.getString(DescriptionField.DIRECTIONS.name))
        TextViewUtils.setText(startingPointEditText, arguments?.getString(DescriptionField.STARTING_POINT.name))
        TextViewUtils.setText(destinationEditText, arguments?.getString(DescriptionField.DESTINATION.name))
        TextViewUtils.setText(termsEditText, arguments?.getString(DescriptionField.TERMS.name))
        TextViewUtils.setText(tipEditText, arguments?.getString(DescriptionField.TIP.name))
        TextViewUtils.setText(safetyGuidelinesEditText, arguments?.getString(DescriptionField.SAFETY_GUIDELINES.name))
        TextViewUtils.setText(equipmentEditText, arguments?.getString(DescriptionField.EQUIPMENT.name))
        TextViewUtils.setText(additionalInfoEditText, arguments?.getString(DescriptionField.ADDITIONAL_INFO.name))

        // Watchers are attached only after the texts are seeded, so filling the fields above does
        // not raise listener callbacks; moving this block before the setText calls would report
        // the initial values as edits.
        shortDescriptionEditText.addTextChangedListener(createTextWatcher(DescriptionField.SHORT))
        longDescriptionEditText.addTextChangedListener(createTextWatcher(DescriptionField.LONG))
        directionsEditText.addTextChangedListener(createTextWatcher(DescriptionField.DIRECTIONS))
        startingPointEditText.addTextChangedListener(createTextWatcher(DescriptionField.STARTING_POINT))
        destinationEditText.addTextChangedListener(createTextWatcher(DescriptionField.DESTINATION))
        termsEditText.addTextChangedListener(createTextWatcher(DescriptionField.TERMS))
        tipEditText.addTextChangedListener(createTextWatcher(DescriptionField.TIP))
        safetyGuidelinesEditText.addTextChangedListener(createTextWatcher(DescriptionField.SAFETY_GUIDELINES))
        equipmentEditText.addTextChangedListener(createTextWatcher(DescriptionField.EQUIPMENT))
        additionalInfoEditText.addTextChangedListener(createTextWatcher(DescriptionField.ADDITIONAL_INFO))

        val view = binder.root
        onViewAttached(view)
        return view
    }

    /**
     * Each watcher captures its own field and sends the whole text after every change, not the
     * changed part; typing "ab" sends "a" and then "ab".
     */
    private fun createTextWatcher(descriptionField: DescriptionField): TextWatcher {
        return object : SimpleTextWatcher() {
            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(descriptionField, editable.toString())
            }
        }
    }

    /**
     * Implemented by whatever the base fragment injects into listener; it receives one call per
     * text change per field.
     */
    public interface TextChangeListener {
        public fun onTextChanged(descriptionField: DescriptionField, text: String)
    }

    public companion object {

        @JvmStatic
        public fun newInstance(ooi: OoiDetailed): EditDescriptionFragment {
            // The texts may be null, in which case the map is empty and every field starts unset.
            return newInstanceFromValues(ooi.texts.toTextMap())
        }

        @JvmStatic
        public fun newInstanceFromValues(textValues: Map<DescriptionField, String>): EditDescriptionFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", com.zendelix.showcase.R.string.description)
            // Keys are the enum constant names, which is what onCreateView looks up; entries
            // absent from the map simply leave no key in the bundle.
            for (entry in textValues.entries) {
                arguments.putString(entry.key.name, entry.value)
            }
            return EditDescriptionFragment().apply {
                setArguments(arguments)
            }
        }

        /**
         * With a null receiver every value is null, so the result is empty; if only short and tip
         * are set, the result has two entries. The non-null assertion cannot fail because the
         * filter has already removed the null values.
         */
        private fun Texts?.toTextMap(): Map<DescriptionField, String> {
            return mapOf(
                    DescriptionField.SHORT to this?.short,
                    DescriptionField.LONG to this?.long,
                    DescriptionField.DIRECTIONS to this?.directions,
                    DescriptionField.STARTING_POINT to this?.startingPoint,
                    DescriptionField.DESTINATION to this?.destination,
                    DescriptionField.TERMS to this?.terms,
                    DescriptionField.TIP to this?.tip,
                    DescriptionField.SAFETY_GUIDELINES to this?.safetyGuidelines,
                    DescriptionField.EQUIPMENT to this?.equipment,
                    DescriptionField.ADDITIONAL_INFO to this?.additionalInformation
            ).filter { it.value != null }.mapValues { it.value!! }
        }
    }
}
