/*
 * Lets the user edit a facility's signpost. Four parts (pole type, mounting, footing,
 * reachability) are picked from lists loaded through SignpostViewModel, and two pole measures
 * (diameter, length) are typed into a text dialog. newInstance packs the facility's current values
 * into the arguments bundle under the enum names, and onCreateView shows them as button sub-texts.
 * Each dialog is tagged with the enum name it edits, and onButtonClick routes a click by that tag
 * to applyPlatformSelection or applyMeasureSelection, which update the button, notify the
 * SelectionListener and record the choice in selectionCache. The cache survives recreation through
 * onSaveInstanceState and takes priority over the arguments when a list picker is reopened.
 */
package com.zendelix.showcase.content.edit

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.text.TextBuilder
import com.zendelix.conversion.MapSizeUtils
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.units.UnitSystem
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.LiveDataUtils
import com.zendelix.showcase.viewmodel.SignpostViewModel
import com.zendelix.showcase.R
import kotlin.math.roundToInt

/**
 * Receives dialog button clicks through onButtonClick as an
 * AlertDialogFragment.ButtonClickListener.
 */
class SignpostEditFragment : ModuleFragment(), AlertDialogFragment.ButtonClickListener {

    // region Inner classes

    interface SelectionListener {
        /**
         * Called after a part choice is confirmed; data is null for the leading "not specified"
         * entry or for an entry that fails isValid.
         */
        fun onPlatformSelected(part: SignpostPart, data: PlatformDataObject?)
        /**
         * Called after a measure dialog is confirmed; value is null when the input is empty or not
         * a number, otherwise a whole number rounded from the input, converted first in imperial
         * mode.
         */
        fun onMeasureSelected(measure: PoleMeasure, value: Int?)

    }

    /**
     * The constant names double as bundle keys, dialog tags and keys of the buttons map, so
     * renaming a constant changes all three at once.
     */
    enum class SignpostPart {
        POLE,
        MOUNTING,
        FOOTING,
        REACHABILITY;

        /** Writes this part of the facility's signpost; null clears it. */
        fun applyTo(builder: Facility.Builder, data: PlatformDataObject?) {
            // Starts from the builder's current signpost info, or a fresh one, so fields this part
            // does not touch are carried over.
            val info = builder.signpostInfo()?.newBuilder() ?: SignpostInfo.builder()
            // The pole is taken over the same way, so setting one pole attribute keeps the other
            // pole attributes and the measures.
            val pole = builder.signpostInfo()?.pole?.newBuilder() ?: SignpostInfo.Pole.builder()
            when (this) {
                POLE -> info.pole(pole.poleType(data).build())
                MOUNTING -> info.pole(pole.mountingType(data).build())
                FOOTING -> info.pole(pole.footingType(data).build())
                // Reachability sits on the signpost itself, so the pole is left as it was.
                REACHABILITY -> info.reachabilityType(data)
            }
            // Without this write-back nothing set above reaches the facility builder.
            builder.signpostInfo(info.build())
        }

        companion object {
            /**
             * Scans by name instead of using valueOf, so a null or unknown name, such as a dialog
             * tagged with a PoleMeasure name, yields null rather than an exception; onButtonClick
             * relies on this to route clicks.
             */
            fun find(name: String?): SignpostPart? {
                for (value in values()) {
                    if (value.name == name) {
                        return value
                    }
                }
                return null
            }
        }
    }

    enum class PoleMeasure {
        DIAMETER,
        LENGTH;

        /** Writes this measure of the facility's signpost pole; null clears it. */
        fun applyTo(builder: Facility.Builder, value: Int?) {
            val pole = builder.signpostInfo()?.pole?.newBuilder() ?: SignpostInfo.Pole.builder()
            when (this) {
                DIAMETER -> pole.diameter(value)
                LENGTH -> pole.length(value)
            }
            // Re-reads the signpost info so that values set through SignpostPart.applyTo are kept
            // and only the pole is replaced.
            builder.signpostInfo((builder.signpostInfo()?.newBuilder() ?: SignpostInfo.builder()).pole(pole.build()).build())
        }

        companion object {
            /**
             * Same null-on-miss lookup as SignpostPart.find, used by applyMeasureSelection to
             * claim only measure dialogs.
             */
            fun find(name: String?): PoleMeasure? {
                for (value in values()) {
                    if (value.name == name) {
                        return value
                    }
                }
                return null
            }
        }
    }

    companion object PlatformDataFragmentFactory {

        /**
         * Builds the fragment with the facility's current signpost values stored in its arguments,
         * which onCreateView and onPlatformDataLoaded later read.
         */
        @JvmStatic
        fun newInstance(facility: Facility): SignpostEditFragment {

            val arguments = Bundle().apply {

                putInt("module_title_id", R.string.signpost)

                val signpostInfo = facility.signpostInfo

                // pole type
                val poleDimension = PoleMeasure.DIAMETER.name
                val polePole = signpostInfo?.pole?.poleType
                val signpostPole = SignpostPart.POLE.name
                // Each part is stored under its enum name, the same key that onCreateView and
                // onPlatformDataLoaded read back.
                BundleUtils.put(this, signpostPole, polePole)

                // footing
                val poleFooterType = signpostInfo?.pole?.footingType
                val footerPole = SignpostPart.FOOTING.name
                BundleUtils.put(this, footerPole, poleFooterType)

                // mounting
                val mountingType = signpostInfo?.pole?.mountingType
                val signpostMounting = SignpostPart.MOUNTING.name
                BundleUtils.put(this, signpostMounting, mountingType)

                // reachabilityType
                val reachabilityType = signpostInfo?.reachabilityType
                val signpostReachabilityType = SignpostPart.REACHABILITY.name
                BundleUtils.put(this, signpostReachabilityType, reachabilityType)

                // pole diameter
                val signpostDiameter = poleDimension
                // The key is the DIAMETER name held in poleDimension. A missing measure is stored
                // as 0, which onCreateView treats as no value because it only shows values above
                // 0.
                val diameter = signpostInfo?.pole?.diameter ?: 0
                putInt(signpostDiameter, diameter)

                // pole length
                val poleLength = PoleMeasure.LENGTH.name
                val length = signpostInfo?.pole?.length ?: 0
                putInt(poleLength, length)
            }

            return SignpostEditFragment().apply {
                this.arguments = arguments
            }
        }

    }

    // endregion

    private lateinit var viewModel: SignpostViewModel
    /**
     * Nullable: both callbacks are made with ?., so nothing is reported while no listener is set.
     */
    @BaseFragment.InjectListener
    private var listener: SelectionListener? = null

    /**
     * Progress dialog shown while a part list loads; showPicker replaces or dismisses it.
     */
    private var pickerDialog: AlertDialogFragment? = null
    private lateinit var lengthFormatter: DistanceFormatter
    /**
     * Unit label appended to the measure button texts; it and lengthFormatter are set in onCreate,
     * which runs before onCreateView uses them.
     */
    private lateinit var poleUnit: String
    /**
     * Selects the decimal input type and the feet-to-meters conversion for the measure dialogs.
     */
    private var imperial: Boolean = false

    // keys are the names of SignpostPart and PoleMeasure, filled in onCreateView
    private val buttons = mutableMapOf<String, SelectionButton?>()

    /**
     * Maps a dialog tag (enum name) to the last confirmed index: for parts, the list position with
     * 0 meaning not specified; for measures, always -1. It is replaced by the saved copy when the
     * view is recreated.
     */
    private var selectionCache = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the loaded lists live as long as the fragment does.
        viewModel = ViewModelProvider(this).get(SignpostViewModel::class.java)
        val ooiFormatter = OoiFormatter.create(requireContext())
        lengthFormatter = ooiFormatter.distanceFormatter
        poleUnit = ooiFormatter.distanceFormatter.unit
        imperial = ooiFormatter.unitSystem == UnitSystem.IMPERIAL
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val viewBinder =
                ViewBinder.inflate(R.layout.fragment_edit_facility_signpost_module, inflater, container).apply {

                    // region Setup + attach

                    val toolbar = findView<Toolbar>(R.id.toolbar)
                    setupToolbar(toolbar)

                    val poleButton = findView<SelectionButton>(R.id.btn_pole)
                    poleButton?.setOnClickListener(this@SignpostEditFragment::onPoleClicked)
                    // A button may be absent from the layout, hence the nullable map values and
                    // the ?. calls.
                    buttons[SignpostPart.POLE.name] = poleButton

                    val mountingButton = findView<SelectionButton>(R.id.btn_mounting)
                    mountingButton?.setOnClickListener(this@SignpostEditFragment::onMountingClicked)
                    buttons[SignpostPart.MOUNTING.name] = mountingButton

                    val footingButton = findView<SelectionButton>(R.id.btn_footing)
                    footingButton?.setOnClickListener(this@SignpostEditFragment::onFootingClicked)
                    buttons[SignpostPart.FOOTING.name] = footingButton

                    val reachabilityButton = findView<SelectionButton>(R.id.btn_reachability)
                    reachabilityButton?.setOnClickListener(this@SignpostEditFragment::onReachabilityClicked)
                    buttons[SignpostPart.REACHABILITY.name] = reachabilityButton

                    // The built text serves both as the button label and as the input hint of the
                    // dialog.
                    val diameterButtonText = TextBuilder.from(requireContext(), R.string.diameter_unit)
                            .append(poleUnit)
                            .build()
                    val diameterButton = findView<SelectionButton>(R.id.btn_diameter)?.apply {
                        text = diameterButtonText
                        setOnClickListener { onDiameterClicked(diameterButtonText, it) }

                    }
                    buttons[PoleMeasure.DIAMETER.name] = diameterButton

                    val lengthButtonText = TextBuilder.from(requireContext(), R.string.polelength_unit)
                            .append(poleUnit)
                            .build()
                    val lengthButton = findView<SelectionButton>(R.id.btn_length)?.apply {
                        text = lengthButtonText
                        setOnClickListener { onLengthClicked(lengthButtonText, it) }
                    }
                    buttons[PoleMeasure.LENGTH.name] = lengthButton
                    // endregion

                    // region Data load + prepare

                    arguments?.let {
                        // attach buttons displaying current data
                        poleButton?.subText = BundleUtils.getPlatformDataObject(it, SignpostPart.POLE.name)?.title
                        // The sub-texts show the values passed to newInstance, not selections held
                        // in selectionCache.
                        mountingButton?.subText = BundleUtils.getPlatformDataObject(it, SignpostPart.MOUNTING.name)?.title
                        footingButton?.subText = BundleUtils.getPlatformDataObject(it, SignpostPart.FOOTING.name)?.title
                        reachabilityButton?.subText = BundleUtils.getPlatformDataObject(it, SignpostPart.REACHABILITY.name)?.title

                        (it.getInt(PoleMeasure.DIAMETER.name)
                                .takeIf { it > 0 })?.let {
                            // A 0 from a missing measure fails takeIf, so the sub-text stays
                            // unset.
                            diameterButton?.subText = lengthFormatter.format(it)
                        }
                        (it.getInt(PoleMeasure.LENGTH.name)
                                .takeIf { it > 0 })?.let {
                            lengthButton?.subText = lengthFormatter.format(it)
                        }
                    }
                    // endregion

                    selectionCache = savedInstanceState?.getBundle("local_selection_cache") ?: selectionCache
                    onViewAttached(root)
                }

        return viewBinder.root
    }

    // region Button actions

    private fun onPoleClicked(v: View) {
        // Each part button loads its own list from the view model and opens a picker for it.
        pickPlatformData(SignpostPart.POLE, viewModel.poleTypes())
    }

    private fun onMountingClicked(v: View) {
        pickPlatformData(SignpostPart.MOUNTING, viewModel.mountingTypes())
    }

    private fun onFootingClicked(view: View) {
        pickPlatformData(SignpostPart.FOOTING, viewModel.footingTypes())
    }

    private fun onReachabilityClicked(v: View) {
        pickPlatformData(SignpostPart.REACHABILITY, viewModel.reachabilityTypes())
    }

    private fun onDiameterClicked(diameterText: String, v: View) {
        // The dialog tag DIAMETER routes the confirming click to applyMeasureSelection.
        showDialog(
                AlertDialogFragment.builder()
                        .setTextInput(true)
                        .setTextInputHint(diameterText)
                        .setTextInputType(
                                InputType.TYPE_CLASS_NUMBER or (if (imperial) {
                                    // Imperial input may be fractional feet, which are converted
                                    // and rounded later; otherwise the type allows a sign but no
                                    // decimal point.
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL
                                } else {
                                    InputType.TYPE_NUMBER_FLAG_SIGNED
                                })
                        )
                        .setPositiveButton(getString(R.string.assume))
                        .setNegativeButton(getString(R.string.cancel))
                        .build(),
                PoleMeasure.DIAMETER.name
        )
    }

    private fun onLengthClicked(poleLengthText: String, v: View) {
        // Built like the diameter dialog, but tagged LENGTH.
        showDialog(
                AlertDialogFragment.builder()
                        .setTextInput(true)
                        .setTextInputHint(poleLengthText)
                        .setTextInputType(
                                InputType.TYPE_CLASS_NUMBER or (if (imperial) {
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL
                                } else {
                                    InputType.TYPE_NUMBER_FLAG_SIGNED
                                })
                        )
                        .setPositiveButton(getString(R.string.assume))
                        .setNegativeButton(getString(R.string.cancel))
                        .build(),
                PoleMeasure.LENGTH.name
        )
    }

    // endregion

    override fun onDestroyView() {
        super.onDestroyView()

        // Dismisses a progress dialog that is still showing when the view goes away.
        showPicker(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Keeps confirmed indices across recreation; onCreateView reads them back under the same
        // key.
        outState.putBundle("local_selection_cache", selectionCache)
    }

    // region Pick final data

    private fun showPicker(show: Boolean) {
        // Any tracked dialog is dismissed first, so a call with false only dismisses and a call
        // with true replaces it.
        pickerDialog?.dismissAllowingStateLoss()

        if (show) {
            AlertDialogFragment
                    .builder()
                    .setProgress(true)
                    .build()
                    .also {
                        pickerDialog = it
                        if (it != null) {
                            // Shown with a null tag, which neither find matches, so clicks on it
                            // reach no handler.
                            showDialog(it, null)
                        }
                    }
        }
    }

    private fun pickPlatformData(signpostDataKey: SignpostPart, data: LiveData<List<PlatformDataObject>>) {
        // The progress dialog stays until onPlatformDataLoaded receives a list or null.
        showPicker(true)

        // The loaded list, or null, is handed to onPlatformDataLoaded together with the part it
        // was requested for.
        LiveDataUtils.observe<List<PlatformDataObject>>(data, lifecycleOwner) { list ->
            onPlatformDataLoaded(signpostDataKey, list)
        }
    }

    private fun onPlatformDataLoaded(signpostDataKey: SignpostPart, list: List<PlatformDataObject>?) {
        showPicker(false)

        // A null list is treated as a failed load.
        if (list != null) {
            // titles and ids, each with a leading "not specified" entry
            val titles = list.asSequence().map { it.title }.toMutableList().apply {
                val emptyTitle = getString(R.string.notSpecified)
                // Index 0 of both lists is the "not specified" entry, so list item i sits at
                // position i + 1.
                add(0, emptyTitle)
            }
            val ids = list.asSequence().map { it.id }.toMutableList().apply {
                val emptyId: String? = null
                add(0, emptyId)
            }

            // try get current selection from bundle and convert it to selected index
            var selectedItem: PlatformDataObject? = null
            if (arguments != null) {
                selectedItem = BundleUtils.getPlatformDataObject(arguments, signpostDataKey.name)
            }

            // An index confirmed earlier in selectionCache wins over the value from the arguments;
            // with neither, the not-specified entry is preselected. For example, ids [null, A, B,
            // C] and an argument item with id B give index 2, while an id not in the list gives
            // -1.
            val selectedIndex = if (selectionCache.containsKey(signpostDataKey.name))
                selectionCache.getInt(signpostDataKey.name, 0)
            else if (selectedItem != null)
                ids.indexOf(selectedItem?.id)
            else 0

            // fall back to the first entry if the id was not found
            val initialSelection = if (selectedIndex != -1) selectedIndex else 0

            // Tagged with the part name, so onButtonClick hands the click to
            // applyPlatformSelection. The null id tag becomes an empty string, and the dialog
            // stays open on a single choice until OK is pressed.
            showDialog(
                    AlertDialogFragment.builder()
                            .setItemsWithChecked(
                                    titles,
                                    initialSelection
                            )
                            .setPositiveButton(getString(R.string.ok))
                            .setAutoDismissOnSingleChoice(false)
                            .setTags(ids.map { it.orEmpty() })
                            .build(),
                    signpostDataKey.name
            )
        } else {
            // On a failed load the view model is reset and the user is told there is no server
            // connection; no picker opens.
            viewModel.reset()

            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * Returns false when the dialog is not a part picker or its items and tags are unusable, which
     * lets onButtonClick try the measure handler; returns true once the choice is applied.
     */
    private fun applyPlatformSelection(dialog: AlertDialogFragment, index: Int): Boolean {
        // only dialogs tagged with a signpost part are handled here
        val selectedPart = SignpostPart.find(dialog.tag) ?: return false
        val selectedIds = dialog.getTags() ?: return false
        val selectedTitles = dialog.getItems() ?: return false

        // ids and titles must match and the index must be in range
        if (selectedIds.size != selectedTitles.size
                || index < 0 || index >= selectedTitles.size) {
            // An index outside the list, negative values included, leaves everything untouched.
            return false
        }

        // build the selected object, the first entry means "not specified"
        val data = PlatformDataObject.builder()
                .id(selectedIds[index])
                .title(dialog.getItems()?.get(index))
                .build()
                .let {
                    // Position 0 and objects failing isValid yield null, which clears the sub-text
                    // and tells the listener the part is unset. For example, with tags ["", A, B],
                    // index 2 gives id B and index 0 gives null.
                    if (it.isValid && index > 0) {
                        it
                    } else null
                }


        // attach data to buttons
        buttons[dialog.tag]?.subText = data?.title

        // notify the listener, if available
        listener?.onPlatformSelected(selectedPart, data)
        // cache this selection
        dialog.tag?.let {
            // The raw index is cached even when data is null, so reopening the picker preselects
            // the same position.
            selectionCache.putInt(it, index)
        }

        // consumed
        return true
    }

    /**
     * Claims every dialog tagged with a measure name and returns true for any index; only index -1
     * updates the value.
     */
    private fun applyMeasureSelection(dialog: AlertDialogFragment, index: Int): Boolean {
        // only dialogs tagged with a pole measure are handled here
        val selectedMeasure = PoleMeasure.find(dialog.tag) ?: return false
        if (index == -1) {

            var dimensionAsString: String? = null

            // Input that is missing or not a number gives null, which clears the sub-text and
            // reports null. In metric mode "12" becomes 12 and "2.5" rounds to 3; in imperial mode
            // the number goes through feetToMeters before rounding.
            val measure = dialog.inputText
                    .let { value ->
                        value?.toDoubleOrNull()
                                .let {
                                    if (it != null && imperial) {
                                        MapSizeUtils.getInstance().feetToMeters(it).roundToInt()
                                    } else {
                                        it?.let { it.roundToInt() }
                                    }
                                }
                    }
            measure?.let {
                // Formatted with the same formatter used for the initial sub-texts.
                dimensionAsString = lengthFormatter.format(it)
            }

            // attach to button
            buttons[dialog.tag]?.subText = dimensionAsString

            // notify the listener, if available
            listener?.onMeasureSelected(selectedMeasure, measure)
            // cache this selection
            dialog.tag?.let {
                // The index stored here is always -1.
                selectionCache.putInt(it, index)
            }
            return true
        }
        // other button indices need no handling but are consumed
        return true
    }

    // endregion

    // region Buttons / Alert options attach data
    override fun onButtonClick(dialog: AlertDialogFragment, index: Int) {
        // the first handler that knows the dialog's tag consumes the click
        hideKeyboard()
        // Dismissed before routing, so the dialog closes whichever handler, if any, takes the
        // click.
        dialog.dismiss()

        // Part pickers are tried first; a dialog whose tag matches neither enum, such as the
        // progress dialog, falls through both handlers.
        if (applyPlatformSelection(dialog, index)) {
            return
        }

        if (applyMeasureSelection(dialog, index)) {
            return
        }
    }
    // endregion
}
