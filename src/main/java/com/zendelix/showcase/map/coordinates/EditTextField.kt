package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.zendelix.showcase.R

/**
 * configurable textfield to capture letters, numbers or both
 */
class EditTextField(context: Context): AppCompatEditText(context), TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * configuration parameter for the textfield
     * [maxLength] allowed maximum character count for the field
     * [placeholder] default text displayed in the field
     * [isNextAction] configures the field keyboard to show a next or done action button
     * [inputType] type of characters allowed for the field
     * [filter] additional input filter applied to the field
     * [listener] reports changes of the field state (empty, has focus)
     */
    class FieldConfig(
        val pattern: Regex,
        val maxLength: Int,
        val placeholder: String,
        val isNextAction: Boolean = true,
        val inputType: Int = InputType.TYPE_CLASS_NUMBER,
        val filter: InputFilter? = null,
        val listener: InputStateListener? = null)

    interface InputStateListener {

        /**
         * reports if the contents of the textfield is valid or not
         */
        fun onTextValidityChanged(isValid: Boolean)

        /**
         * reports if the textfield got/lost its focus state
         */
        fun onFocusChanged(hasFocus: Boolean)
    }

    /**
     * Stays null until setConfiguration runs, so focus and text callbacks report nothing before
     * then.
     */
    private var config: FieldConfig? = null

    init {
        background = ContextCompat.getDrawable(context, R.drawable.background_white)
    }

    /**
     * configure the field e.g. textsize, keyboard type, hint etc.
     */
    fun setConfiguration(config: FieldConfig) {

        this.config = config

        setTypeface(null, Typeface.BOLD)
        hint = config.placeholder
        // Replaces any earlier filters. The length limit always applies first; a null config
        // filter is dropped instead of being added.
        filters = arrayOf(InputFilter.LengthFilter(config.maxLength), config.filter).filterNotNull().toTypedArray()
        inputType = config.inputType
        isSingleLine = true
        maxLines = 1
        isAllCaps = true
        textSize = 16f
        // With DONE, onEditorAction hides the keyboard. With NEXT, it is left to the default
        // handling.
        imeOptions = if (config.isNextAction) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        onFocusChangeListener = this
        setOnEditorActionListener(this)

        addTextChangedListener(this)
    }

    /**
     * clears all entered characters
     */
    fun clearText() {
        text?.clear()
    }

    /**
     * sets the focus on the field with keyboard to enter characters
     */
    fun focus() {
        requestFocus()
        toggleKeyboard()
    }

    //region Listener & Watchers

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only DONE is consumed. Returning false for NEXT and other actions lets the framework
        // handle them, e.g. moving focus to the next field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            hideKeyboard()
            return true
        }

        return false
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Reports both gaining and losing focus.
        config?.listener?.onFocusChanged(hasFocus)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    override fun afterTextChanged(editable: Editable?) {

        // Text made only of whitespace counts as empty, so " " is reported as invalid, as is text
        // that does not match the configured pattern.
        val isEmpty = editable == null || editable.isEmpty() || editable.isBlank()

        // Fires after every edit, even when validity has not changed, so the listener may get the
        // same value several times.
        config?.let { it.listener?.onTextValidityChanged(!isEmpty && it.pattern.matches(editable!!)) }
    }

    //endregion

    //region keyboard

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun toggleKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
    //endregion

}
