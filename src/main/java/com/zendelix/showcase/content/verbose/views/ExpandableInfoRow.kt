/*
 * Shows a selection button that can reveal a hidden list of key/value text rows, opened and closed
 * by tapping it. initialize looks up the collapsible container, then puts one fold listener on
 * both the whole row and its action icon. Each row added through addRowForResource or
 * addLabeledRow starts hidden. toggleExpanded shows or hides the container and every row together,
 * flips expanded and swaps the icon. Calling expand only opens a row that is still closed.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.R

class ExpandableInfoRow(context: Context) :
    SelectionButton(context, null) {
    private lateinit var collapsibleContainer: LinearLayout
    private var foldClickListener: View.OnClickListener? = null

    /**
     * Current fold state: toggleExpanded flips it and expand and updateIcon read it. Assigning it
     * directly changes neither visibility nor the icon.
     */
    var expanded = false

    init {
        initialize(context)
    }

    private fun addToCollapsibleContainer(view: View) {
        // Rows added while the row is open stay hidden until the next toggle that shows children
        // again.
        view.visibility = View.GONE // invisible by default!
        collapsibleContainer.addView(view)
    }

    fun addRowForResource(
        @StringRes aKeyResource: Int?,
        value: String) {
        // A null resource gives an empty key, which addLabeledRow turns into a value-only row.
        if (aKeyResource != null) {
            val key = resources.getString(aKeyResource)
            addLabeledRow(key, value)
        } else {
            addLabeledRow("", value)
        }
    }

    fun addLabeledRow(
        key: String,
        value: String) {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        val hPadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val vPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin_small)
        row.setPaddingRelative(hPadding, vPadding, hPadding, vPadding)
        // An empty key adds no fixed-width key column, so the value starts at the row's start
        // padding.
        if (key.isNotEmpty()) {
            val keyView = TextView(context)
            ViewUtils.applyTextStyle(keyView)
            keyView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            keyView.gravity = Gravity.START
            keyView.text = key
            val keyWidth = resources.getDimensionPixelSize(R.dimen.ooi_contact_table_width)
            row.addView(keyView, keyWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val valueView = TextView(context)
        valueView.text = value
        row.addView(valueView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Linkify.ALL makes web addresses, email addresses and phone numbers in the value
        // clickable.
        Linkify.addLinks(valueView, Linkify.ALL)
        addToCollapsibleContainer(row)
    }

    override fun initialize(context: Context) {
        super.initialize(context)
        // Runs after super.initialize, because the container is searched for in the views present
        // by then. Reading the lateinit field before this line throws.
        collapsibleContainer = findViewById(com.zendelix.showcase.R.id.collapsible_container)
        foldClickListener = createFoldClickListener()
        // The same listener goes to updateIcon's setActionIcon calls, so tapping the row or its
        // icon both toggle.
        setOnFoldClickListener(foldClickListener)
        updateIcon()
    }

    fun expand() {
        if (!expanded)
            toggleExpanded() // don't meddle with already expanded rows.
    }

    private fun toggleExpanded() {
        // The state before the flip decides the new visibility: open rows become GONE and closed
        // rows VISIBLE.
        val expanded = expanded
        val visibility = if (expanded) View.GONE else View.VISIBLE
        collapsibleContainer.visibility = visibility
        val children = ViewUtils.children(collapsibleContainer)
        // Each child is set one by one because addToCollapsibleContainer hid every row on its own,
        // apart from the container.
        for (view in children) {
            view.visibility = visibility
        }
        this.expanded = !this.expanded
        updateIcon()
    }

    private fun createFoldClickListener(): View.OnClickListener {
        return View.OnClickListener { toggleExpanded() }
    }

    private fun setOnFoldClickListener(clickListener: View.OnClickListener?) {
        setOnClickListener(clickListener)
    }

    /**
     * The icon drawable follows expanded, and the tint colour stays the same in both states.
     */
    private fun updateIcon() {
        if (expanded) {
            setActionIcon(R.drawable.ic_group_expand_15, foldClickListener, R.color.oa_gray_27)
        } else {
            setActionIcon(R.drawable.ic_group_expand_00, foldClickListener, R.color.oa_gray_27)
        }
    }

}
