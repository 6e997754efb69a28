/*
 * A list row that pairs a radio button with a title; the caller sets the checked state and the
 * text separately through the two setters.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R

class LicenseListItemView @JvmOverloads constructor(context: Context) : LinearLayout(context) {
  private lateinit var radioButton: RadioButton
  private lateinit var itemTitleView: TextView

  init {
    initViews(context)
  }

  fun setRadioButton(isSelected: Boolean) {
    radioButton.isChecked = isSelected
  }

  fun setText(text: CharSequence?) {
    itemTitleView.text = text
  }

  /**
   * Inflates view_license_list into this row and caches its checkbox and textview children; init
   * calls it, so both lateinit fields are set before either setter can run.
   */
  private fun initViews(context: Context) {
    val viewBinder = ViewBinder.inflate(R.layout.view_license_list, context, this)

    radioButton = viewBinder.findView(R.id.checkbox)
    itemTitleView = viewBinder.findView(R.id.textview)
  }
}
