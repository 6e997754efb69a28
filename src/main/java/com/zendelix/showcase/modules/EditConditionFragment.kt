/*
 * Lets the user edit a condition through three text fields and three picker buttons. Each field
 * and picker result is written back through viewModel.updateOoi rather than into the form. bindOoi
 * runs the other way: it fills the form from the condition the view model supplies, looks up
 * activity and type names in category trees, and loads the category icon. For a new condition that
 * has no point yet, the fragment shows a busy state and forwards to the geometry picker. It does
 * this at once, or, when parentIds were passed, only after the parent has loaded and the map is
 * framed on it. The forwardToGeometryPicker and pickingActivity flags are kept in the saved state
 * bundle, and pickingActivity decides which field a category selection is written to.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.dialogs.download.CategoryPickerType
import com.zendelix.showcase.architecture.viewmodel.ConditionViewModel
import com.zendelix.showcase.viewmodel.OoiEditViewModel
import com.zendelix.showcase.content.categoryselection.CategoryTreeFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextChangeListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerDialog
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.R
import java.util.concurrent.TimeUnit
import com.zendelix.showcase.R as NavigationR

/**
 * Implements the three picker listener interfaces, so the category tree, date dialog and geometry
 * picker all report their results back to this fragment.
 */
class EditConditionFragment : BaseGastronomyFragment<Condition, Condition.Builder>(),
    CategoryTreeFragment.SelectionListener,
    DatePickerDialog.DatePickerListener,
    GeometryPickerFragment.PickerListener {

    // UI

    private var conditionTextField: EditText? = null

    private var riskDescriptionField: EditText? = null

    private var weatherDescriptionField: EditText? = null

    private var dayOfInspectionButton: SelectionButton? = null

    private var activityButton: SelectionButton? = null

    private var typeButton: SelectionButton? = null

    private var typeHelpText: TextView? = null

    // State

    private var forwardToGeometryPicker: Boolean = true

    /**
     * Set just before the category tree opens, so onCategoriesSelected can tell whether the single
     * result is an activity or a category. It is saved with the instance state, so it survives
     * recreation while the tree is open.
     */
    private var pickingActivity: Boolean = false

    private lateinit var dateFormatter: DateFormatter

    /**
     * Parent object delivered by detailedByParentId. openGeometryEditor passes its id to the
     * geometry picker, and it stays null when no parentIds argument exists.
     */
    private var detailed: OoiDetailed? = null

    // Fragment

    override fun getLayoutResId(): Int {
        return R.layout.layout_edit_condition
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to true on first creation, so forwarding to the picker can happen once. After
        // recreation the saved value is restored, so a flag that was already cleared does not
        // forward again.
        forwardToGeometryPicker = if (savedInstanceState != null) savedInstanceState.getBoolean("forward_to_geometry_picker") else true
        pickingActivity = savedInstanceState?.getBoolean("picking_activity") ?: false

        val context = requireContext()
        // Assigned here because bindOoi and onDateSelected both call the lateinit dateFormatter,
        // and they only run after onCreate.
        dateFormatter = OoiFormatter.create(context).dateFormatter
    }

    override fun createViewModel(): OoiEditViewModel<Condition, Condition.Builder> {
        return ViewModelProvider(this).get(ConditionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The superclass inflates the layout returned by getLayoutResId, and the binder looks up
        // child views inside it.
        val binder = ViewBinder(super.onCreateView(inflater, container, savedInstanceState))

        // Hide the right button
        rightButton?.visibility = View.GONE

        conditionTextField = binder.findView(R.id.edit_text_condition_text)
        registerTextWatcher(conditionTextField, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                // Rebuilds the whole Texts value from the condition's current texts and changes
                // only longText, so the risk and weather descriptions are kept. When texts is
                // null, a fresh builder is used.
                viewModel.updateOoi { builder, condition ->
                    builder.texts((condition.texts?.newBuilder() ?: Texts.builder()).longText(editable.toString()).build())
                }
            }
        })

        riskDescriptionField = binder.findView(R.id.edit_text_condition_risk_description)
        registerTextWatcher(riskDescriptionField, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                viewModel.updateOoi { builder, condition ->
                    builder.texts((condition.texts?.newBuilder() ?: Texts.builder()).riskDescription(editable.toString()).build())
                }
            }
        })

        weatherDescriptionField = binder.findView(R.id.edit_text_condition_weather_description)
        registerTextWatcher(weatherDescriptionField, object : TextChangeListener() {
            override fun onTextChanged(editable: Editable) {
                viewModel.updateOoi { builder, condition ->
                    builder.texts((condition.texts?.newBuilder() ?: Texts.builder()).weatherDescription(editable.toString()).build())
                }
            }
        })

        dayOfInspectionButton = binder.findView(R.id.btn_day_of_inspection)
        dayOfInspectionButton?.setOnClickListener { onDayOfInspectionClick(it) }
        activityButton = binder.findView(R.id.button_condition_activity)
        activityButton?.setOnClickListener { onActivityClick(it) }

        typeButton = binder.findView(R.id.button_condition_type)
        typeHelpText = binder.findView(R.id.condition_type_help_text)
        // The type picker is revealed and wired only when this boolean resource is true. Otherwise
        // the button and help text keep their layout visibility and get no click listener.
        if (resources.getBoolean(NavigationR.bool.dms__enabled)) {
            typeHelpText?.visibility = View.VISIBLE
            typeButton?.visibility = View.VISIBLE
            typeButton?.setOnClickListener { onTypeClick(it) }
        }

        return binder.root
    }

    private fun onDayOfInspectionClick(button: View?) {
        val maxDate = System.currentTimeMillis()
        // The earliest date lies 365 × 86,400,000 = 31,536,000,000 ms before the current time,
        // which is also passed as the dialog's other two values.
        val minDate = maxDate - TimeUnit.DAYS.toMillis(365 /* days */)
        val dialog = DatePickerDialog.newInstance(maxDate, minDate, maxDate)
        showDialog(dialog, DatePickerDialog::class.java.name)
    }

    private fun onActivityClick(button: View?) {
        // Must be set before the tree opens, because the shared onCategoriesSelected reads it when
        // the selection arrives.
        pickingActivity = true
        val builder = CategoryTreeFragment.builder()
            .setTreeSource(CategoryPickerType.CategoryTreeKind.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(NavigationR.string.activities))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)
        val currentValue = viewModel.detailed.value
        if (currentValue?.category != null) {
            // Preselects the condition's current category id in the single-select tree. Without a
            // category, nothing is preselected.
            builder.setPreselectedItems(CollectionUtils.wrapInSet(currentValue.category!!.id))
        }
        openSubmodule(builder.build())
    }

    private fun onTypeClick(button: View?) {
        // Cleared so that a selection from this tree is written with builder.category.
        pickingActivity = false
        val builder = CategoryTreeFragment.builder()
            .setTreeSource(CategoryPickerType.CategoryTreeKind.CONDITION_TREE)
            .setModuleTitle(resources.getString(NavigationR.string.category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)
        val currentValue = viewModel.detailed.value
        if (currentValue?.category != null) {
            builder.setPreselectedItems(CollectionUtils.wrapInSet(currentValue.category!!.id))
        }
        openSubmodule(builder.build())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        outState.putBoolean("picking_activity", pickingActivity)
        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // Does nothing until the view model holds a condition, because the picker is seeded with
        // that condition's point.
        val currentValue = viewModel.detailed.value ?: return

        val geometryPicker = GeometryPickerFragment.newInstance(
            GeometryPickerFragment.PickerType.POINT,
            currentValue.point,
            detailed?.id
        )
        // The target fragment lets the picker deliver its result to onGeoJsonPicked on this
        // fragment.
        geometryPicker.setTargetFragment(this@EditConditionFragment, 0)
        navigationHost.pushFragment(geometryPicker, null)
    }

    override fun bindOoi(condition: Condition?) {
        condition?.let { condition ->
            val forwardToGeometryPicker = (condition.point == null && viewModel.isNewOoi && forwardToGeometryPicker)

            // The local value is true only for a new condition without a point while the field
            // flag is still set. Example: an existing condition, or one that already has a point,
            // never shows the busy state here.
            if (forwardToGeometryPicker) {
                setLoadingState(LoadingStateView.State.BUSY)
            }

            // Description
            val texts: Texts? = condition.texts

            TextViewUtils.setText(conditionTextField, texts?.long)
            TextViewUtils.setText(
                riskDescriptionField,
                texts?.riskDescription
            )
            TextViewUtils.setText(
                weatherDescriptionField,
                texts?.weatherDescription
            )

            // Day of Inspection

            if (condition.dayOfInspection != null) {
                // Shows the inspection day as a numeric date that includes the year. With no day
                // set, the sub text is cleared.
                dayOfInspectionButton?.setSubText(
                    dateFormatter.format(condition.dayOfInspection!!).format(
                        (DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
                    )
                )
            } else {
                dayOfInspectionButton?.setSubText(null)
            }

            // Activity

            val activityViewModel = viewModel as? ConditionViewModel

            val activityId = condition.activity?.id
            if (activityId != null) {
                // The name is resolved once the activity tree arrives through LiveDataUtils. If
                // findCategory finds no match, the title is null and the sub text is cleared.
                activityViewModel?.activityTreeData?.let { activityTreeData ->
                    LiveDataUtils.observe(activityTreeData) { categoryTree ->
                        val name = categoryTree?.findCategory(activityId)
                        activityButton?.setSubText(name?.title)
                    }
                }
            } else {
                activityButton?.setSubText(null)
            }

            // Type

            val typeId = condition.category?.id
            if (typeId != null) {
                // Uses the same lookup as the activity, but against the condition category tree
                // and keyed by the category id.
                activityViewModel?.categoryTreeData?.let { categoryTreeData ->
                    LiveDataUtils.observe(categoryTreeData) { categoryTree ->
                        val name = categoryTree?.findCategory(typeId)
                        typeButton?.setSubText(name?.title)
                    }
                }
            } else {
                typeButton?.setSubText(null)
            }

            // Icon

            val icon = condition.category?.icon
            val iconId = icon?.id
            // The colour is parsed before the null check, even when icon is null. It is only used
            // once an icon id exists and Glide delivers the drawable.
            val iconColor = ColorUtils.parseColor(icon?.color)
            if (icon != null && iconId != null) {
                val url = OAImage.builder(iconId).build()
                OAGlide.with(this).load(url).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The category icon is applied to the activity button, not to the type
                        // button.
                        activityButton?.setIcon(resource, iconColor)
                    }
                })
            }

            // Geometry

            val parentIds = arguments?.getString("parentIds")
            // With parentIds, any forwarding is deferred until the parent object has loaded and
            // the map is ready. Without them, forwarding happens immediately.
            if (parentIds != null) {
                (viewModel as? ConditionViewModel)?.detailedByParentId(parentIds)?.observe(
                    viewLifecycleOwner
                ) { detailed ->
                    onDetailedLoaded(condition, forwardToGeometryPicker, detailed)
                }
            } else if (forwardToGeometryPicker) {
                // Clearing the field before opening the editor stops a later bindOoi call from
                // forwarding a second time.
                this.forwardToGeometryPicker = false
                setLoadingState(LoadingStateView.State.IDLE)
                openGeometryEditor()
            }
        }
    }

    private fun onDetailedLoaded(condition: Condition, forwardToGeometryPicker: Boolean, detailed: OoiDetailed?) {
        // Stored so that openGeometryEditor can pass the parent id to the picker.
        this.detailed = detailed

        if (detailed != null) {
            // When detailed is null, no map work happens. The busy state set in bindOoi is only
            // reset to idle on the forwarding path.
            mapFragment?.whenMapReady { onMapReady(it, detailed, condition, forwardToGeometryPicker) }
        }
    }

    private fun onMapReady(
        defaultMap: MapBoxFragment.MapInteraction, detailed: OoiDetailed,
        condition: Condition, forwardToGeometryPicker: Boolean
    ) {
        // The map content is configured from the parent object, because a new condition has
        // nothing of its own to show yet.
        val config = defaultMap.contentConfig
        // no ooi yet, only the parent (we're creating a new condition)
        defaultMap.applyContentConfigFromUi(config.withDetailed(detailed))

        // zoom to the condition's geometry, falling back to the parent's geometry
        var box = BoundingBoxUtils.boundingBoxOf(condition)
        // A new condition usually has no geometry, so the box falls back to the parent's bounds.
        // If both are null, the camera is left unchanged.
        if (box == null) {
            box = BoundingBoxUtils.boundingBoxOf(detailed)
        }

        if (box != null) {
            defaultMap.showBoundingBox(box, false, 13.0)
        }

        // Forward directly only if we're setting a new point
        if (forwardToGeometryPicker) {
            // withMapInteraction supplies the map interaction to the second onMapReady overload,
            // which repeats the framing and then opens the picker.
            withMapInteraction {
                onMapReady(it, box)
            }
        }
    }

    private fun onMapReady(defaultMap: MapBoxFragment.MapInteraction, box: BoundingBox?) {
        box?.let { defaultMap.showBoundingBox(it, false, 13.0) }

        // Qualified with the fragment so that the field is cleared, not a parameter. This ensures
        // the picker is opened only once per forward.
        this@EditConditionFragment.forwardToGeometryPicker = false
        setLoadingState(LoadingStateView.State.IDLE)
        openGeometryEditor()
    }

    // GeometryPickerFragment.PickerListener

    override fun onGeoJsonPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Replaces the condition's geometry with the picked GeoJSON and leaves all other fields
        // unchanged.
        viewModel.updateOoi { builder, _ ->
            builder.geometry(geoJson)
        }
    }

    // CategoryTreeFragment.SelectionListener

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only a selection of exactly one category is applied. An empty or multi-item selection is
        // ignored.
        if (selectedCategories.size == 1) {
            viewModel.updateOoi { builder, _ ->
                if (pickingActivity) {
                    builder.activity(selectedCategories[0])
                } else {
                    builder.category(selectedCategories[0])
                }
            }
        }
    }

    // DatePickerDialog.DatePickerListener

    override fun onDateSelected(fragment: DatePickerDialog, millis: Long) {
        // The picked millis are routed through the date formatter, which converts them to a Date
        // before they are stored as the inspection day.
        viewModel.updateOoi { builder, _ ->
            builder.dayOfInspection(dateFormatter.format(millis).toDate())
        }
    }

    // BaseGastronomyFragment

    override fun getResetMessageRes(): Int {
        // Message shown when the user discards unsaved condition edits.
        return NavigationR.string.alert_discard_condition
    }

    override fun getDeleteMessageRes(): Int {
        // Message shown to confirm deleting a condition.
        return NavigationR.string.alert_delete_condition_text
    }

    companion object {

        @JvmStatic
        fun create(id: String? = null, parentIds: String? = null): EditConditionFragment {
            // Editing an existing condition and creating one under a parent are mutually
            // exclusive. Passing both throws IllegalArgumentException.
            require(!(id != null && parentIds != null)) { "ooiId and parentId are exclusive" }

            val fragment = EditConditionFragment()
            // Editing an existing condition uses the plain condition title, and the ooi_id
            // argument carries the id.
            if (id != null) {
                val args = Bundle()
                args.putInt("module_title_id", NavigationR.string.condition)
                args.putString("ooi_id", id)
                fragment.arguments = args
            }
            if (parentIds != null) {
                val args = Bundle()
                args.putInt("module_title_id", NavigationR.string.new_condition)

                // parentIds is stored at the top level, where bindOoi reads it, and also inside
                // initial_args.
                args.putString("parentIds", parentIds)
                val initialArgs = Bundle()
                initialArgs.putString("parentIds", parentIds)
                args.putBundle("initial_args", initialArgs)

                fragment.arguments = args
            }
            // When neither id nor parentIds is given, the fragment is returned with no arguments
            // set.
            return fragment
        }
    }
}
