package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.R

/**
 * Base view for entering a coordinate in one format. It shows a title, up to three
 * containers for the coordinate input views and an error message.
 *
 * Subclasses:
 * 1. Call [setTitle] to set the name of the coordinate format in the label.
 * 2. Call [setCoordinatesViews] to add the views for user input.
 * 3. Implement [createCoordinatesItem] to convert the entered coordinate string.
 * 4. Optionally implement [validateCoordinate] and [onCoordinateStateChanged].
 */
open class CoordinatesEntryView(
    context: Context,
) : ConstraintLayout(context), EditTextField.InputStateListener {

    interface ConversionListener {
        fun onTypeChanged(type: String)

        /**
         * Called with the [type] and whether its input is ready.
         */
        fun onTypeStateChanged(type: String, ready: Boolean)

        /**
         * Called when a field of the [type] loses focus while there is input.
         */
        fun onTypeCleared(type: String)

        /**
         * Called with the [item] that has been created from the user input.
         */
        fun onCoordinatesChanged(item: org.locationtech.proj4j.ProjCoordinate)

        /**
         * Called when a field of the [type] gets focused.
         */
        fun onTypeSelected(type: String)
    }

    /**
     * The coordinate type shown by this view, set by [setTitle].
     */
    var type: String? = null
        private set

    protected var listener: ConversionListener? = null
        private set
    private var isExpanded = true
    private var parentContainer: ViewGroup? = null
    private var typeTitle: TextView? = null
    private var expandCollapseButton: ImageButton? = null

    protected var coordinateViewFirst: ViewGroup? = null
        private set
    protected var coordinateViewSecond: ViewGroup? = null
        private set
    protected var coordinateViewThird: ViewGroup? = null
        private set

    private var errorMessageView: TextView? = null

    // Reused to build the coordinate string from the input views
    private val coordinate = StringBuilder()

    companion object

    protected val letterInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            var i = start
            while (i < end) {
                if (!Character.isLetter(source[i])) {
                    // Returning "" drops the whole inserted chunk if any one character is not a
                    // letter, so pasting "AB1" inserts nothing. Returning null keeps the input as
                    // typed.
                    return@InputFilter ""
                }
                i++
            }
            null
        }

    protected val letterOrDigitInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            var i = start
            while (i < end) {
                if (!Character.isLetterOrDigit(source[i])) {
                    // Same rule as letterInputFilter, but digits are also allowed.
                    return@InputFilter ""
                }
                i++
            }
            null
        }

    init {
        inflate(
            context,
            R.layout.view_coordinates_entry_row,
            this
        ).run {
            parentContainer = findViewById(R.id.parentContainer)
            typeTitle = findViewById(R.id.title)
            expandCollapseButton = findViewById(R.id.expand_collapse_button)
            coordinateViewFirst = findViewById(R.id.coordinate_view_first)
            coordinateViewSecond = findViewById(R.id.coordinate_view_second)
            coordinateViewThird = findViewById(R.id.coordinate_view_third)
        }

        // The button and the title both toggle the same flag.
        expandCollapseButton?.setOnClickListener { setExpanded(!isExpanded) }
        typeTitle?.setOnClickListener { setExpanded(!isExpanded) }
        // Looked up after inflation on this view, so the layout must contain R.id.error_message.
        errorMessageView = findViewById(R.id.error_message)
    }

    /**
     * Sets the title from the raw value of the given [CoordinatesItem.Type].
     */
    fun setTitle(type: CoordinatesItem.Type) = setTitle(type.mRawValue)

    /**
     * Sets the type of the view and shows its formatted label as title.
     */
    fun setTitle(type: String) {
        // Stored before the label is set, so type is set even when no title view exists.
        this.type = type

        typeTitle?.setText(
            CoordinateLabelFormatter.format(
                context,
                type
            )
        )
    }

    /**
     * Adds the given views to the first, second and third coordinate container.
     * Does nothing if [coordinateViewsFirst] is null or empty.
     * @param coordinateViewsFirst: The first part of the coordinate.
     * @param coordinateViewsSecond: The second part of the coordinate (optional).
     * @param coordinateViewsThird: The third part of the coordinate (optional).
     */
    fun setCoordinatesViews(
        coordinateViewsFirst: List<View>?,
        coordinateViewsSecond: List<View>? = null,
        coordinateViewsThird: List<View>? = null,
    ) {
        // nothing to do
        if (coordinateViewsFirst.isNullOrEmpty()) return

        // Views are appended, so repeated calls add to what the containers already hold. The
        // second and third lists are skipped as well when the first is empty.
        for (view in coordinateViewsFirst) {
            coordinateViewFirst?.addView(view)
        }
        coordinateViewsSecond?.forEach {
            coordinateViewSecond?.addView(it)
        }
        coordinateViewsThird?.forEach {
            coordinateViewThird?.addView(it)
        }
    }

    /**
     * Registers the listener that gets notified about focus, input state and converted coordinates.
     */
    fun setConversionListener(listener: ConversionListener) {
        this.listener = listener
    }

    /**
     * Creates a bold [TextView] with text size 16 containing a single space, used as separator
     */
    fun getSpacerView(): TextView = getTextView(" ")

    fun getTextView(label: String, hidden: Boolean = false): TextView {
        return TextView(context).apply {
            text = label
            textSize = 16f
            setTypeface(null, Typeface.BOLD)

            // INVISIBLE keeps the view's space in the row, so hidden labels still hold alignment.
            visibility = if (hidden) INVISIBLE else VISIBLE
        }
    }

    /**
     * Creates a horizontal [RadioGroup]
     * @param directions: The labels of the RadioButtons in the group.
     * @param checked: The index of the initially checked button, the first one by default.
     */
    fun getRadioGroup(
        directions: List<String>,
        checked: Int = 0,
    ): RadioGroup {

        return RadioGroup(context).apply {
            orientation = RadioGroup.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            // A checked index outside 0 until directions.size leaves every button unchecked.
            for ((index, label) in directions.withIndex()) {
                addView(createRadioButton(label, checked == index, index))
            }
        }
    }

    /**
     * Creates a RadioButton holding a given [String] label
     * @param label: The text of the created RadioButton.
     * @param checked: Whether the created RadioButton is checked.
     * @param id: The ViewId of the created RadioButton.
     */
    private fun createRadioButton(label: String, checked: Boolean, id: Int) = RadioButton(context).apply {
        text = label
        isChecked = checked
        // The id equals the button's index in its group, which getCoordinate relies on to read the
        // checked label.
        this.id = id
        textSize = 16f
        setTypeface(null, Typeface.BOLD)
    }

    /**
     * Called when the expand / collapse button or the title gets clicked. Shows
     * or hides all coordinate views and updates the button icon accordingly.
     */
    fun setExpanded(expand: Boolean) {
        if (!expand) {
            coordinateViewFirst?.visibility = View.GONE
            coordinateViewSecond?.visibility = View.GONE
            coordinateViewThird?.visibility = View.GONE

            expandCollapseButton?.let {
                // The up arrow marks the collapsed state.
                it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_up_16dp))
            }

            // Kept in step with the visibility so the next title or button click toggles the right
            // way.
            isExpanded = false
        } else {
            coordinateViewFirst?.visibility = View.VISIBLE
            coordinateViewSecond?.visibility = View.VISIBLE
            coordinateViewThird?.visibility = View.VISIBLE

            expandCollapseButton?.let {
                // The down arrow marks the expanded state.
                it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_down_16dp))
            }

            isExpanded = true
        }
    }

    /**
     * Shows the given error message
     */
    fun showError(message: String) {
        errorMessageView?.text = message
        errorMessageView?.visibility = View.VISIBLE
    }

    /**
     * Clear the error message on the text view
     */
    fun clearError() {
        errorMessageView?.text = ""
        errorMessageView?.visibility = View.GONE
    }

    /**
     * Resets all input fields in the coordinate views.
     */
    fun resetCoordinateViews() {
        coordinateViewFirst?.let {
            for (index in 0 until it.childCount) {
                if (it.getChildAt(index) is EditTextField) {
                    (it.getChildAt(index) as EditTextField).clearText()
                }
            }
        }

        coordinateViewSecond?.let {
            for (index in 0 until it.childCount) {
                if (it.getChildAt(index) is EditTextField) {
                    (it.getChildAt(index) as EditTextField).clearText()
                }
            }
        }

        coordinateViewThird?.let {
            for (index in 0 until it.childCount) {
                if (it.getChildAt(index) is EditTextField) {
                    (it.getChildAt(index) as EditTextField).clearText()
                }
            }
        }
    }

    private fun hasFilledInput(parent: ViewGroup?): Boolean {
        return parent?.children?.filter { it is EditTextField }?.any {
            val text = (it as EditTextField).text
            // Whitespace-only text counts as empty. A null container counts as having no input.
            text != null && text.isNotEmpty() && !text.isBlank()
        } ?: false
    }

    /**
     * Checks if the user has entered something into some of the views on [coordinateViewFirst],
     * [coordinateViewSecond] and [coordinateViewThird]
     */
    private fun hasInput(): Boolean {
        return hasFilledInput(coordinateViewFirst) ||
            hasFilledInput(coordinateViewSecond) ||
            hasFilledInput(coordinateViewThird)
    }

    /**
     * Builds the coordinate [String] from the texts and checked radio buttons of all coordinate views
     */
    private fun getCoordinate(): String {
        // Cleared first so text from the previous call is not carried over. Children are appended
        // in order with no separator, so the spacer views supply the spaces.
        coordinate.clear()

        coordinateViewFirst?.let {
            for (index in 0 until it.childCount) {
                val view = it.getChildAt(index)
                when (view) {
                    is RadioGroup -> {
                        // Buttons from getRadioGroup have ids 0, 1, 2 in every group, so the
                        // lookup must stay scoped to this group. With nothing checked the id is
                        // View.NO_ID, no button is found and nothing is appended.
                        val checkedButton = view.findViewById<RadioButton>(view.checkedRadioButtonId)
                        checkedButton?.let {
                            coordinate.append(checkedButton.text)
                        }
                    }

                    else -> {
                        // Any child that is not a RadioGroup must be a TextView, or this cast
                        // fails.
                        coordinate.append((view as TextView).text.toString())
                    }
                }
            }
        }

        coordinateViewSecond?.let {
            for (index in 0 until it.childCount) {
                val view = it.getChildAt(index)
                when (view) {
                    is RadioGroup -> {
                        val checkedButton = view.findViewById<RadioButton>(view.checkedRadioButtonId)
                        checkedButton?.let {
                            coordinate.append(checkedButton.text)
                        }
                    }

                    else -> {
                        coordinate.append((view as TextView).text.toString())
                    }
                }
            }
        }

        coordinateViewThird?.let {
            for (index in 0 until it.childCount) {
                val view = it.getChildAt(index)
                // Each child is cast straight to TextView, and this container has no RadioGroup
                // branch, so only TextView-based views may be placed in the third container.
                coordinate.append((view as TextView).text.toString())
            }
        }

        return coordinate.toString()
    }

    /**
     * Reads the coordinate from all coordinate views, converts it and passes the
     * result to the listener
     */
    fun submit() {
        type?.let {
            val coordinate = getCoordinate()

            // Only an explicit true stops here. The default null and false both go on to
            // conversion.
            if (validateCoordinate(coordinate) == true) {
                return
            }

            // A null result from the conversion leaves the listener uncalled.
            createCoordinatesItem(it, coordinate)?.let {
                listener?.onCoordinatesChanged(it)
            }
        }
    }

    override fun onFocusChanged(focused: Boolean) {
        // Computed before the focus check, though only the focus-lost branch uses it.
        val hasInput = hasInput()

        when {
            focused -> {
                type?.let {
                    listener?.onTypeSelected(it)
                }
            }

            // Focus lost: notify if there is input, otherwise remove the highlight
            hasInput -> {
                type?.let {
                    listener?.onTypeCleared(it)
                }
            }

            else -> setHighlighted(false)
        }
    }

    override fun onTextValidityChanged(valid: Boolean) {
        type?.let {
            if (!valid) {
                // Ready is reported false only when the text is invalid and every field is empty.
                // Only that case clears the error. Invalid text with some input still reports
                // true.
                if (!valid && !hasInput()) {
                    // With no input left, an earlier error message is hidden.
                    clearError()
                    listener?.onTypeStateChanged(it, false)
                    return
                }
            }

            listener?.onTypeStateChanged(it, true)
        }
    }

    /**
     * Called when a type gets selected. If it is the type of this view, the first input
     * field of [coordinateViewFirst] gets notified and the view gets highlighted.
     */
    open fun selectType(selectedType: String?) {
        if (selectedType == null) {
            return
        }

        if (type != selectedType) {
            return
        }

        // Only the first EditTextField of the first container is called, and only when
        // selectedType equals type.
        coordinateViewFirst?.let {
            val firstField = it.children
                .firstOrNull { field ->
                    field is EditTextField
                }
            (firstField as? EditTextField)?.focus()
        }

        setHighlighted(true)
    }

    /**
     * Converts the coordinate string of the given type, implemented by subclasses.
     * Returns null by default.
     */
    open fun createCoordinatesItem(
        type: String,
        coordinate: String,
    ): org.locationtech.proj4j.ProjCoordinate? {
        return null
    }

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun onCoordinateStateChanged(
        coordinate: String?,
        isPartOfValidCoordinate: Boolean,
    ) = Unit

    fun reset(resetType: String?) {
        // Any non-null value resets this view. It is not compared with type.
        resetType ?: return

        resetCoordinateViews()
        clearError()
        setHighlighted(false)
    }

    fun setHighlighted(highlight: Boolean) {
        val newColor = if (!highlight) {
            // oa_gray_f3 is the normal background and oa_gray_d7 the highlighted one.
            R.color.oa_gray_f3
        } else {
            R.color.oa_gray_d7
        }
        parentContainer?.setBackgroundColor(ContextCompat.getColor(context, newColor))
    }

    // Subclasses may return true to keep the coordinate from being submitted
    open fun validateCoordinate(coordinate: String): Boolean? = null
}
