package com.zendelix.showcase.framework

import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher that hands the field's whole text on after every edit.
 */
abstract class SimpleTextWatcher : TextWatcher {

    abstract fun onAfterTextChanged(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * The Editable is non-null here, so implementations need no null check. The other two
     * callbacks are ignored.
     */
    override fun afterTextChanged(s: Editable) = onAfterTextChanged(s)
}
