/*
 * Lets the user pick any of eight expositions with check boxes, keeps the picked ones in a set,
 * mirrors them in an embedded ExpositionView and reports changes to registered listeners. Check
 * box events end in notifyExpositionChanged, which updates the set and the indicator and then
 * calls each listener with the current set. setExpositions updates the set and indicator itself
 * and then sets the check boxes, so a box whose state really changes also fires its listener.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.R

/**
 * View with one check box per exposition to select expositions.
 */
class EditExpositionView(context: Context, attrs: AttributeSet?) : androidx.coordinatorlayout.widget.CoordinatorLayout(context, attrs) {

    private var northCheckBox: CheckBox? = null
    private var northEastCheckBox: CheckBox? = null
    private var eastCheckBox: CheckBox? = null
    private var southEastCheckBox: CheckBox? = null
    private var southCheckBox: CheckBox? = null
    private var southWestCheckBox: CheckBox? = null
    private var westCheckBox: CheckBox? = null
    private var northWestCheckBox: CheckBox? = null
    private var expositionView: ExpositionView? = null
    /**
     * Holds the currently checked expositions; this same instance is handed to listeners, so they
     * see later changes unless they copy it.
     */
    private val selectedExpositions = HashSet<Exposition>()
    /**
     * Called in the order they were added.
     */
    private val listeners = ArrayList<EditExpositionView.ExpositionListener>()

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates the layout into this view itself; if an id is missing, its field stays null and
        // the safe calls below skip it.
        inflate(context, R.layout.view_edit_exposition, this)
        northCheckBox = findViewById(R.id.check_box_0)
        northEastCheckBox = findViewById(R.id.check_box_45)
        eastCheckBox = findViewById(R.id.check_box_90)
        southEastCheckBox = findViewById(R.id.check_box_135)
        southCheckBox = findViewById(R.id.check_box_180)
        southWestCheckBox = findViewById(R.id.check_box_225)
        westCheckBox = findViewById(R.id.check_box_270)
        northWestCheckBox = findViewById(R.id.check_box_315)

        // Each box maps to one Exposition; a user tap and a programmatic isChecked change both end
        // in notifyExpositionChanged.
        northCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.NORTH, isChecked)
        }
        northEastCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.NORTH_EAST, isChecked)
        }
        eastCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.EAST, isChecked)
        }
        southEastCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.SOUTH_EAST, isChecked)
        }
        southCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.SOUTH, isChecked)
        }
        southWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.SOUTH_WEST, isChecked)
        }
        westCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.WEST, isChecked)
        }
        northWestCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            notifyExpositionChanged(Exposition.NORTH_WEST, isChecked)
        }
        expositionView = findViewById(R.id.exposition_view)
    }

    /**
     * Keeps indicator, set and listeners in step for one exposition. The HashSet makes repeated
     * adds or removes harmless: checking NORTH twice still leaves the single entry NORTH.
     */
    private fun notifyExpositionChanged(exposition: Exposition, isChecked: Boolean) {
        expositionView?.setExpositionVisible(exposition, isChecked)
        if (isChecked) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }
        // Every listener gets the whole current set, not just the exposition that changed.
        for (listener in listeners) {
            listener.onExpositionsChanged(selectedExpositions)
        }
    }

    /**
     * Checks or unchecks the given expositions.
     * @param expositions Expositions to update.
     * @param addToExistingSet True if the expositions should be selected, false if they should be deselected
     */
    fun setExpositions(expositions: Set<Exposition>, addToExistingSet: Boolean) {
        // Only the given expositions are touched and the others keep their state. With NORTH
        // selected, passing EAST with true gives NORTH and EAST, then passing NORTH with false
        // leaves EAST. An empty set does nothing.
        for (exposition in expositions) {
            syncCheckBox(exposition, addToExistingSet)
        }
    }

    /**
     * Updates set and indicator directly, then the box; if the box's state changes, its listener
     * runs notifyExpositionChanged, which repeats the update and notifies listeners, while an
     * unchanged box notifies no one.
     */
    private fun syncCheckBox(exposition: Exposition, addToExistingSet: Boolean) {
        expositionView?.setExpositionVisible(exposition, addToExistingSet)
        if (addToExistingSet) {
            selectedExpositions.add(exposition)
        } else {
            selectedExpositions.remove(exposition)
        }
        when (exposition) {
            Exposition.NORTH -> northCheckBox?.isChecked = addToExistingSet
            Exposition.NORTH_EAST -> northEastCheckBox?.isChecked = addToExistingSet
            Exposition.EAST -> eastCheckBox?.isChecked = addToExistingSet
            Exposition.SOUTH_EAST -> southEastCheckBox?.isChecked = addToExistingSet
            Exposition.SOUTH -> southCheckBox?.isChecked = addToExistingSet
            Exposition.SOUTH_WEST -> southWestCheckBox?.isChecked = addToExistingSet
            Exposition.WEST -> westCheckBox?.isChecked = addToExistingSet
            Exposition.NORTH_WEST -> northWestCheckBox?.isChecked = addToExistingSet
            else -> {
            }
        }
    }

    /**
     * Listeners for changes of selected expositions.
     */
    interface ExpositionListener {
        fun onExpositionsChanged(exposition: Set<Exposition>)
    }

    /**
     * Add a new listener for changes
     * @param newListener New listener
     */
    fun addListener(newListener: ExpositionListener) {
        // Adding the same listener twice makes it run twice per change.
        listeners.add(newListener)
    }
}
