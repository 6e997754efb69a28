/*
 * Shows a header and one tappable row per coordinate variant. Both constructors inflate the layout
 * and look up the wrapper and header views, so the setters and addCoordinateButtons only work
 * after construction. addCoordinateButtons first links the header's info button to the coordinates
 * help page. It then appends one SelectionButton per item to the wrapper. Tapping a row opens the
 * coordinate value through openLink, and its action icon copies that same value to the clipboard.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.StringUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.geo.openLink
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.map.coordinates.CoordinateLabelFormatter
import com.zendelix.showcase.R

/**
 * A widget to show different coordinate variants.
 */
class CoordinatesView : LinearLayout {

    /**
     * Assigned in inflateViews. Both constructors call it, so the field is set before any public
     * method can run.
     */
    private lateinit var wrapper: LinearLayout
    private lateinit var headerDescriptionView: HeaderDescriptionView

    constructor(context: Context?) : super(context) {
        inflateViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflateViews(context, attrs)
    }

    /**
     * attrs is accepted but not read. The layout is inflated into this view itself, and the
     * wrapper and header are then found inside it.
     */
    fun inflateViews(context: Context?, attrs: AttributeSet? = null) {
        View.inflate(context, R.layout.coordinates_view, this)

        wrapper = findViewById(R.id.coordinates_wrapper)
        headerDescriptionView = findViewById(R.id.header_description_view)
    }

    /**
     * The bottom divider is off unless it is asked for.
     */
    fun setHeaderOptions(showHeaderTopDivider: Boolean, showHeaderBottomDivider: Boolean = false) {
        headerDescriptionView.configureSeparator(showHeaderTopDivider, showHeaderBottomDivider)
    }

    fun setHeader(iconResource: Int, headerDescription: String, showHeaderDivider: Boolean) {
        setHeaderDescription(headerDescription)
        setHeaderResource(iconResource, showHeaderDivider)
    }

    fun setHeaderResource(iconResource: Int, showHeaderDivider: Boolean) {
        headerDescriptionView.setHeaderRes(iconResource, showHeaderDivider)
    }

    fun setHeaderDescription(description: String) {
        headerDescriptionView.setDescription(description)
    }

    /**
     * Buttons are appended and never removed, so each call adds another full set. A null list adds
     * no rows, but the info button is still bound to baseFragment.
     */
    fun addCoordinateButtons(coordinateItems: List<CoordinatesItem>?, baseFragment: BaseFragment?) {
        headerDescriptionView.bindInfoButton(baseFragment, NavigationActions.HelpPage.COORDINATES)

        coordinateItems?.forEach { coordinatesItem ->
            val coordinate = coordinatesItem.value
            // The sub-label comes from the item's raw type value and title, so two items of the
            // same type are told apart by their title.
            val subText = CoordinateLabelFormatter.formatLabel(context, coordinatesItem.type.mRawValue, coordinatesItem.title)
            // Inside the forEach lambda, this is the CoordinatesView, and it is the clicked
            // button.
            val coordinateButton = createCoordinateButton(coordinate, subText) { onCoordinateClicked(coordinatesItem, this, it) }
            wrapper.addView(coordinateButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun onCoordinateClicked(coordinatesItem: CoordinatesItem, coordinatesView: CoordinatesView, button: View) {
        coordinatesItem.value.openLink(coordinatesView.context)
    }

    private fun createCoordinateButton(text: String, subText: String?, onClickListener: OnClickListener): SelectionButton {
        val button = SelectionButton(context)
        button.setText(text)
        button.setTextTypeface(Typeface.BOLD)
        button.setSubText(subText)
        button.setOnClickListener(onClickListener)

        // A transparent divider drawable keeps the rows visually unseparated.
        button.setDividerColor(ColorDrawable(ContextCompat.getColor(button.context, com.zendelix.showcase.R.color.oa_transparent)))

        // The action icon copies the same coordinate text to the clipboard.
        button.setActionIcon(R.drawable.ic_clone_24dp) { view: View -> onCopyClicked(text, button, view) }
        return button
    }

    /**
     * Copies the exact string that was shown as the button's main text, captured when the button
     * was created.
     */
    private fun onCopyClicked(text: String, button: SelectionButton, view: View) {
        StringUtils.copyToClipboardAndShowToast(button.context, text)
    }
}
