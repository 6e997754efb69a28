/*
 * Fragment that edits a tour's details and reports every change to an injected EditDetailsListener
 * instead of returning a result. The details are four ratings, best seasons, cross-country skiing
 * technique, last grooming time and category attributes. newInstance packs the tour's current
 * values into the arguments under the companion keys; onCreate reads them back, or the same keys
 * from saved state, and onSaveInstanceState writes them again, so both paths share one format.
 * onCreateView binds the rating and season views, the view model's resolvable views decide whether
 * the winter controls appear, and its tag groups produce one attribute button per group. Technique
 * and attribute buttons open a SelectionFragment whose fragment tag routes the answer in
 * onSelectionChanged, while the grooming button chains a date dialog into a time dialog.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.DateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.EditDetailsViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SelectionFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.dialog.DatePickerDialog
import com.zendelix.showcase.framework.dialog.TimePickerDialog
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.BuilderUtils
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.SeasonsView
import java.util.Calendar

public class EditDetailsFragment : ModuleFragment(),
        DatePickerDialog.DatePickerListener,
        TimePickerDialog.TimePickerListener,
        SelectionFragment.SelectionListener {

    /**
     * Views bound in onCreateView; they stay null until then, so every access uses safe calls.
     */
    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    private var seasonsView: SeasonsView? = null
    private var skiingTechniqueButton: SelectionButton? = null
    private var lastGroomingButton: SelectionButton? = null

    /**
     * Working copies of the edited values, seeded in onCreate, rebuilt on each change and
     * persisted by onSaveInstanceState.
     */
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    private var attributeContainer: LinearLayout? = null
    /**
     * Names of the selected attribute tags; addAttributeButtons checks items against it and
     * onSelectionChanged adds or removes ids.
     */
    private var selectedAttributes: MutableList<String>? = null
    /**
     * Last grooming in epoch milliseconds; 0 and null both mean no date, so the button shows no
     * subtext and WinterInfo gets no timestamp.
     */
    private var lastGrooming: Long? = null
    private var skiingTechniques: MutableList<SkiingTechnique>? = null
    /**
     * Category of the edited object; without it neither the winter views nor the attribute buttons
     * are loaded.
     */
    private var categoryId: String? = null
    /**
     * Day chosen in the date dialog, kept until onTimeSelected adds hour and minute to it; it is
     * saved so a recreation between the two dialogs keeps it.
     */
    private var temporaryLastGrooming: Long? = null
    private lateinit var dateFormatter: DateFormatter
    /**
     * Style value handed to the date from dateFormatter, used in both places that show the
     * grooming date.
     */
    private val dateFormatStyle = 21

    private lateinit var viewModel: EditDetailsViewModel

    /**
     * Set through the BaseFragment.Inject annotation and possibly absent, so every notification
     * uses a safe call.
     */
    @BaseFragment.Inject
    private var listener: EditDetailsListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
        dateFormatter = OoiFormatter.create(requireContext()).dateFormatter

        // Saved state wins over arguments, so edits made before a recreation are not reset to the
        // tour's original values.
        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, ARG_RATING_INFO)
            season = (savedInstanceState.getParcelable<Parcelable>(ARG_SEASON) as? SeasonParcelable)?.value()
            selectedAttributes =
                    savedInstanceState.getStringArrayList(ARG_SELECTED_ATTRIBUTES)
            // getLong yields 0 when the key is missing, which the rest of the class reads as no
            // grooming date.
            lastGrooming = savedInstanceState.getLong(ARG_LAST_GROOMING)
            // Stored as enum names; valueOf throws IllegalArgumentException for any string that is
            // not a SkiingTechnique constant.
            skiingTechniques = savedInstanceState.getStringArrayList(ARG_SKIING_TECHNIQUE)
                    ?.map { SkiingTechnique.valueOf(it) }
                    ?.toMutableList()
            categoryId = savedInstanceState.getString(ARG_CATEGORY_ID)
            temporaryLastGrooming = savedInstanceState.getLong(ARG_TEMPORARY_LAST_GROOMING)
        } else {
            ratingInfo = arguments?.run { BundleUtils.getRatingInfo(this, ARG_RATING_INFO) }
            season = arguments?.getParcelable<SeasonParcelable>(ARG_SEASON)?.value()
            // Without arguments or this key the list starts empty, so later add and remove calls
            // have a target.
            selectedAttributes =
                    arguments?.getStringArrayList(ARG_SELECTED_ATTRIBUTES)?.toMutableList()
                            ?: mutableListOf()
            // With arguments present a missing key still gives 0L; only missing arguments leave
            // null.
            lastGrooming = arguments?.getLong(ARG_LAST_GROOMING)
            skiingTechniques = arguments?.getStringArrayList(ARG_SKIING_TECHNIQUE)
                    ?.map { SkiingTechnique.valueOf(it) }
                    ?.toMutableList()
                    ?: mutableListOf()
            categoryId = arguments?.getString(ARG_CATEGORY_ID)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        val binder = ViewBinder.inflate(R.layout.fragment_edit_details_module, inflater, container)
        val view: View = binder.getRoot()

        setupToolbar(binder.findView<Toolbar>(R.id.toolbar))

        experienceView = binder.findView(R.id.edit_tour_experience)
        landscapeView = binder.findView(R.id.edit_tour_landscape)
        staminaView = binder.findView(R.id.edit_tour_stamina)
        techniqueView = binder.findView(R.id.edit_tour_technique)
        skiingTechniqueButton = binder.findView(R.id.btn_skiing_technique)
        lastGroomingButton = binder.findView(R.id.btn_last_grooming)
        seasonsView = binder.findView(R.id.edit_tour_best_season)
        attributeContainer = binder.findView(R.id.edit_details_attribute_container)

        // A non-null rating is needed because each listener below rebuilds it through
        // ratingInfo?.newBuilder(); a null value would stay null and drop every change.
        if (ratingInfo == null) {
            ratingInfo = BuilderUtils.newBuilder(ratingInfo).build()
        }

        // Missing ratings show as 0.
        experienceView?.setClassification(ratingInfo?.experience ?: 0)
        landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
        staminaView?.setClassification(ratingInfo?.stamina ?: 0)
        techniqueView?.setClassification(ratingInfo?.technique ?: 0)

        // Each rating listener reports the new value first and then rebuilds ratingInfo with only
        // that category changed, so the other three ratings are kept.
        experienceView?.setListener { newExperience: Int ->
            listener?.onRatingChanged(RatingCategory.EXPERIENCE, newExperience)
            ratingInfo = ratingInfo?.newBuilder()?.experience(newExperience)?.build()
        }

        landscapeView?.setListener { newLandscape: Int ->
            listener?.onRatingChanged(RatingCategory.LANDSCAPE, newLandscape)
            ratingInfo = ratingInfo?.newBuilder()?.landscape(newLandscape)?.build()
        }

        staminaView?.setListener { newStamina: Int ->
            listener?.onRatingChanged(RatingCategory.STAMINA, newStamina)
            ratingInfo = ratingInfo?.newBuilder()?.stamina(newStamina)?.build()
        }

        techniqueView?.setListener { newTechnique: Int ->
            listener?.onRatingChanged(RatingCategory.TECHNIQUE, newTechnique)
            ratingInfo = ratingInfo?.newBuilder()?.technique(newTechnique)?.build()
        }

        // Winter controls start hidden and become visible only if the resolvable views list them.
        val winterInfoLayout: ViewGroup? =
                binder.findView<ViewGroup>(R.id.layout_winter_info)
        winterInfoLayout?.visibility = View.GONE

        // Resolvable views are requested only when a category exists and the dms__enabled boolean
        // resource is true; otherwise the winter section stays hidden.
        categoryId?.takeIf {
            resources.getBoolean(R.bool.dms__enabled)
        }?.let { category ->
            viewModel.resolvableViews(category).observe(
                this.viewLifecycleOwner
            ) { resolvableViews ->
                applyWinterVisibility(winterInfoLayout, resolvableViews)
            }
        }

        // As with ratings, a default season is built when none was passed.
        if (season == null) {
            season = BuilderUtils.newBuilder(season).build()
        }
        // configure returns the season the view will show, and that value replaces the local copy
        // so both agree.
        season = seasonsView?.configure(
            SeasonsView.Mode.TWO_STATE_TOGGLE, season
        )
        seasonsView?.setListener { newSeason: Season -> onSeasonChanged(newSeason) }
        onViewAttached(view)

        return view
    }

    /**
     * Maps the chosen techniques to display strings in list order, e.g. [SKATING, CLASSIC] gives
     * the skating label then the classic label; any other technique is dropped by mapNotNull.
     */
    private fun skiingTechniqueNames(): List<String>? {
        return skiingTechniques?.mapNotNull { skiingTechnique ->
            when (skiingTechnique) {
                SkiingTechnique.SKATING -> resources.getString(R.string.skating)
                SkiingTechnique.CLASSIC -> resources.getString(R.string.classic)
                else -> null
            }
        }
    }

    /**
     * The two checks are independent: either view type alone makes the winter layout visible along
     * with its own button, and a type missing from the list leaves its button untouched.
     */
    private fun applyWinterVisibility(
            winterInfoLayout: ViewGroup?,
            resolvableViews: List<ResolvableView>,
    ) {
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
            winterInfoLayout?.visibility = View.VISIBLE
            skiingTechniqueButton?.visibility = View.VISIBLE
            skiingTechniqueButton?.setSubText(skiingTechniqueNames()?.joinToString(", "))
            skiingTechniqueButton?.setOnClickListener { v ->
                showSkiingTechniquePicker(v)
            }
        }
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
            winterInfoLayout?.visibility = View.VISIBLE
            lastGroomingButton?.visibility = View.VISIBLE
            // A 0 or null grooming time gives a null subtext instead of a formatted epoch date.
            val groomingDate: String? =
                    lastGrooming?.takeIf { it != 0L }?.let {
                        dateFormatter.format(it)
                                .format(dateFormatStyle)
                    }
            lastGroomingButton?.setSubText(groomingDate)
            lastGroomingButton?.setOnClickListener { v ->
                showLastGroomingPicker(v)
            }
        }
    }

    /**
     * Offers CLASSIC and SKATING as two items whose ids are the enum names, checked from the
     * current list, so onSelectionChanged can turn the ids back with valueOf.
     */
    private fun showSkiingTechniquePicker(v: View) {
        val classic = TreePickerFragment.TreeItem(
            resources.getString(R.string.classic), SkiingTechnique.CLASSIC.name, null, -1, null
        )
        classic.setChecked(skiingTechniques?.contains(SkiingTechnique.CLASSIC) ?: false)
        val skating = TreePickerFragment.TreeItem(
            resources.getString(R.string.skating), SkiingTechnique.SKATING.name, null, -1, null
        )
        skating.setChecked(skiingTechniques?.contains(SkiingTechnique.SKATING) ?: false)
        val items = listOf(classic, skating)

        val pickerFragment = SelectionFragment.newInstance(items, false, false)

        // The transaction is skipped when FragmentUtils reports the fragment as not attached. The
        // fixed tag lets onSelectionChanged tell this picker from attribute pickers, and the back
        // stack entry lets back close it.
        if (FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_sub_module, pickerFragment, "skiing_technique_picker"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showLastGroomingPicker(v: View) {
        // The current time, 0L and the current time again are passed to the date dialog; the
        // chosen day comes back through onDateSelected, which then opens the time dialog.
        val datePicker = DatePickerDialog.newInstance(
            Calendar.getInstance().timeInMillis,
            0L,
            Calendar.getInstance().timeInMillis
        )
        showDialog(datePicker, DatePickerDialog::class.java.name)
    }

    /**
     * Notifies first, then keeps the new season so it is saved and restored.
     */
    private fun onSeasonChanged(season: Season) {
        listener?.onSeasonChanged(season)
        this.season = season
    }

    /**
     * Builds the whole WinterInfo from current state on each call; toSortedSet orders techniques
     * by enum declaration order, and a grooming time of 0 or null becomes no timestamp. Nothing is
     * built when no listener is set.
     */
    private fun updateWinterInfo() {
        val listener = listener ?: return
        val winterInfo: WinterInfo = WinterInfo.builder()
            .crossCountrySkiingTechniques(skiingTechniques?.toSortedSet() ?: emptySet())
            .lastGrooming(lastGrooming?.takeIf { it != 0L }?.let { time -> TimestampUtils.iso8601Timestamp(time) })
            .build()
        listener.onWinterInfoChanged(winterInfo)
    }

    /**
     * Only stores the chosen day; lastGrooming itself is replaced in onTimeSelected.
     */
    override fun onDateSelected(fragment: DatePickerDialog, time: Long) {
        temporaryLastGrooming = time
        updateWinterInfo()
        // Show time picker
        val calendar = Calendar.getInstance()
        // The time dialog opens at the current hour and minute and follows the device's 12 or 24
        // hour setting.
        val dialog =
                TimePickerDialog.newInstance(
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    DateFormat.is24HourFormat(requireContext())
                )
        showDialog(dialog, TimePickerDialog::class.java.name)
    }

    /**
     * Combines the chosen day with hour and minute in the default time zone, keeping the day
     * value's seconds and milliseconds; a day value at 00:00 and a pick of 14 and 30 give 14:30
     * that day. Without a day value the epoch start is used.
     */
    override fun onTimeSelected(fragment: TimePickerDialog, hour: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = temporaryLastGrooming ?: 0L
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        lastGrooming = calendar.timeInMillis
        // Refreshes the button text, then sends the new value.
        lastGroomingButton?.setSubText(dateFormatter.format(lastGrooming ?: 0L).format(dateFormatStyle))
        updateWinterInfo()
    }

    /**
     * Tag groups of the category are observed here and turned into attribute buttons; without a
     * category no buttons are added.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        categoryId?.let { category ->
            viewModel.tagGroups(category).observe(this.viewLifecycleOwner) { tagGroups ->
                addAttributeButtons(tagGroups)
            }
        }
    }

    /**
     * One SelectionButton per group, tagged with the group title plus its index, e.g. title
     * Surface at index 1 gives Surface1, so groups sharing a title still get distinct tags. The
     * same string names the picker fragment and lets onSelectionChanged find this button again.
     */
    private fun addAttributeButtons(tagGroups: List<TagGroup>) {
        tagGroups.forEachIndexed { index, tagGroup ->
            val button = SelectionButton(requireContext())
            button.setText(tagGroup.title)
            val fragmentTag = tagGroup.title + index
            button.tag = fragmentTag
            val selectedNames = mutableListOf<String>()
            // Items use the tag name as id and are checked when selectedAttributes holds that
            // name; the titles of checked items become the subtext.
            val treeItems: List<TreePickerFragment.TreeItem> = tagGroup.tags.map { tag ->
                val item = TreePickerFragment.TreeItem(tag.title, tag.name, null, -1, null)
                if (selectedAttributes?.contains(tag.name) == true) {
                    item.setChecked(true)
                    selectedNames.add(tag.title)
                }
                item
            }
            button.setOnClickListener { v -> showAttributePicker(treeItems, fragmentTag, v) }
            button.setSubText(selectedNames.joinToString(", "))
            attributeContainer?.addView(button)
        }
    }

    /**
     * Uses the same child container and back stack handling as the technique picker, but the
     * fragment tag is the button's tag.
     */
    private fun showAttributePicker(treeItems: List<TreePickerFragment.TreeItem>, tag: String, v: View) {
        val pickerFragment = SelectionFragment.newInstance(treeItems, false, false)

        if (FragmentUtils.isAttached(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, pickerFragment, tag)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onSelectionChanged(
            fragment: SelectionFragment?,
            item: TreePickerFragment.TreeItem?,
            isFinalSelection: Boolean,
            selectedItems: List<TreePickerFragment.TreeItem>?,
    ) {
        // Routing depends on the fragment tag: the fixed technique tag, or else an attribute
        // button tag.
        if (fragment?.tag == "skiing_technique_picker") {
            // The whole technique list is replaced by the selected items; a null list clears it.
            skiingTechniques = selectedItems?.map { treeItem ->
                SkiingTechnique.valueOf(treeItem.id)
            }
                    ?.toMutableList() ?: mutableListOf()
            skiingTechniqueButton?.setSubText(skiingTechniqueNames()?.joinToString(", "))
            updateWinterInfo()
        } else {
            // Finds the button whose view tag equals the picker's fragment tag and shows the
            // selected item names, a null name giving an empty string.
            attributeContainer?.findViewWithTag<SelectionButton>(fragment?.tag)
                ?.setSubText(selectedItems?.joinToString(", ") { it.getName() ?: "" })

            // The item id is added when isFinalSelection is true and removed otherwise; a null
            // item leaves the list alone, and the listener receives the same item and flag either
            // way.
            val selectedId = item?.id
            if (isFinalSelection && selectedId != null) {
                selectedAttributes?.add(selectedId)
            } else {
                selectedId?.let { selectedAttributes?.remove(it) }
            }

            listener?.onAttributeChanged(item, isFinalSelection)
        }
    }

    /**
     * Writes every working value under the argument keys so onCreate restores them; null grooming
     * values are stored as 0, which is read back as no date.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        BundleUtils.put(outState, ARG_RATING_INFO, ratingInfo)
        outState.putParcelable(ARG_SEASON, SeasonParcelable(season))
        outState.putStringArrayList(
            ARG_SELECTED_ATTRIBUTES, ArrayList(selectedAttributes ?: emptyList())
        )
        outState.putLong(ARG_LAST_GROOMING, lastGrooming ?: 0L)
        outState.putString(ARG_CATEGORY_ID, categoryId)
        outState.putStringArrayList(
            ARG_SKIING_TECHNIQUE, ArrayList(skiingTechniques?.map { it.name } ?: emptyList())
        )
        outState.putLong(ARG_TEMPORARY_LAST_GROOMING, temporaryLastGrooming ?: 0L)
    }

    /**
     * Names the four ratings; the fragment passes one to onRatingChanged, and applyTo lets the
     * receiver write that value into a Tour.Builder.
     */
    public enum class RatingCategory {
        EXPERIENCE, LANDSCAPE, STAMINA, TECHNIQUE,
        ;

        /** Writes [value] as this rating of the tour that [builder] builds, keeping its other ratings. */
        fun applyTo(builder: Tour.Builder, value: Int) {
            // Starts from the tour's existing ratings when present, otherwise from a fresh
            // builder, so only the chosen category changes.
            val rating = builder.getRatingInfo()?.newBuilder() ?: RatingInfo.builder()
            when (this) {
                EXPERIENCE -> rating.experience(value)
                LANDSCAPE -> rating.landscape(value)
                STAMINA -> rating.stamina(value)
                TECHNIQUE -> rating.technique(value)
            }
            builder.ratingInfo(rating.build())
        }
    }

    /**
     * Receives each edit as it happens; the fragment keeps its own copy only for display and saved
     * state.
     */
    public interface EditDetailsListener {
        public fun onSeasonChanged(season: Season)
        public fun onWinterInfoChanged(winterInfo: WinterInfo)
        public fun onRatingChanged(ratingCategory: RatingCategory, newValue: Int)
        /**
         * selected carries the picker's isFinalSelection flag, and item may be null.
         */
        public fun onAttributeChanged(item: TreePickerFragment.TreeItem?, selected: Boolean)
    }

    public companion object {
        /**
         * The same keys serve both the arguments from newInstance and the saved state bundle, so
         * onCreate reads either with identical code.
         */
        private const val ARG_RATING_INFO = "rating_info"
        private const val ARG_SEASON = "season"
        private const val ARG_SELECTED_ATTRIBUTES = "selected_attributes"
        private const val ARG_LAST_GROOMING = "last_grooming"
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_SKIING_TECHNIQUE = "skiing_technique"
        private const val ARG_TEMPORARY_LAST_GROOMING = "temporary_last_grooming"

        /**
         * Create an [EditDetailsFragment] instance with the content of the given object preset.
         */
        @Suppress("ktlint:standard:function-naming", "LocalVariableName")
        @JvmStatic
        public fun newInstance(ooi: OoiDetailed): EditDetailsFragment {
            val args = Bundle()

            args.putInt("module_title_id", R.string.details)
            args.putString(ARG_CATEGORY_ID, ooi.category.id)

            // Only tours carry ratings, season, attributes and winter values; any other type gets
            // only the title and category.
            when (ooi.type) {
                OoiType.TOUR -> {
                    // A TOUR-typed object that is not a Tour instance leaves tour null, so null
                    // values are written.
                    val tour =
                            ooi as? Tour

                    BundleUtils.put(args, ARG_RATING_INFO, tour?.ratingInfo)
                    // Attribute names of the tour properties become the initial
                    // selectedAttributes.
                    tour?.properties?.let { properties ->
                        args.putStringArrayList(
                            ARG_SELECTED_ATTRIBUTES, ArrayList(properties.map { it.name })
                        )
                    }
                    args.putParcelable(ARG_SEASON, SeasonParcelable(tour?.season))
                    tour?.winterInfo?.let { winterInfo ->
                        winterInfo.crossCountrySkiingTechniques?.let { techniques ->
                            args.putStringArrayList(
                                ARG_SKIING_TECHNIQUE, ArrayList(techniques.map { it.name })
                            )
                        }
                        // The ISO 8601 grooming timestamp is stored as milliseconds;
                        // updateWinterInfo turns it back into ISO 8601 when reporting.
                        winterInfo.lastGrooming?.let { lastGrooming ->
                            args.putLong(
                                ARG_LAST_GROOMING,
                                TimestampUtils.millisFromIso8601Timestamp(lastGrooming)
                            )
                        }
                    }
                }
                else -> {}
            }

            val fragment = EditDetailsFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
