/*
 * Shows a configurable Material dialog from a fragment. It can hold buttons, a plain,
 * single-choice or multi-choice list, a text field, a progress view or a checkbox prompt, and it
 * can appear as a centred dialog or a bottom sheet. The nested Builder collects options and writes
 * them into the fragment's argument Bundle under the companion's keys. onCreate copies them back
 * into fields, and onCreateDialog turns the fields into a MaterialDialog. User actions flow first
 * into the protected no-op hooks for subclasses, then into the injected listeners. Text typed into
 * the field and the checkbox state are kept in fields that callers read after the dialog closes.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NotificationHelper
import com.zendelix.showcase.R

/**
 * Open so subclasses can override the four hooks near the end. Instances are meant to come from
 * Builder.build(), because onCreate throws when no arguments are attached.
 */
open class AlertDialogFragment : BaseDialogFragment() {
    /**
     * These fields start with placeholder values. onCreate overwrites every one of them from the
     * arguments, so the Builder's defaults are the ones that take effect.
     */
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    private var items: Array<String>? = null
    private var checkedItems: BooleanArray? = null
    /**
     * Int.MIN_VALUE here means "no single-choice list". The Builder writes that value unless
     * setItemsWithChecked was used.
     */
    private var checkedItem: Int = 0
    private var tags: Array<String>? = null
    private var cancelable: Boolean = false
    private var cancelableOnTouchOutside: Boolean = false
    private var autoDismissOnSingleChoice: Boolean = false
    private var textInput: Boolean = false
    private var textInputHint: String? = null
    private var textInputType: Int = 0
    private var progress: Boolean = false
    private var checkbox: Boolean = false
    private var checkBoxText: String? = null
    private var checkBoxChecked: Boolean = false
    private var bottomSheet: Boolean = false

    /**
     * This class never assigns the listeners. Every call on them is null-safe, so while they are
     * unset a click reaches only the protected hooks.
     */
    @BaseFragment.Inject
    private var buttonListener: ButtonClickListener? = null

    @BaseFragment.Inject
    private var choiceListener: MultiChoiceListener? = null

    /**
     * Updated on each edit of the text field, because the input is created with
     * waitForPositiveButton = false. It holds the latest text, not only the text present when a
     * button was pressed.
     */
    var inputText: String? = null
        private set

    /**
     * Reflects the checkbox live, since the toggle callback writes checkBoxChecked. Before any
     * toggle it holds the value given to setCheckBoxChecked.
     */
    val isCheckBoxChecked: Boolean
        get() = checkBoxChecked

    /**
     * Receives the indices that are checked in the multi-choice list, after the onItemsSelected
     * hook has run.
     */
    interface MultiChoiceListener {
        fun onItemsSelected(dialog: AlertDialogFragment, which: IntArray)
    }

    /**
     * `which` is either a DialogInterface button constant (negative values) or a list index of 0
     * or more from the single-choice or plain list. One listener can therefore tell button clicks
     * from item picks by the sign of the value.
     */
    interface ButtonClickListener {
        fun onButtonClick(dialog: AlertDialogFragment, which: Int)
    }

    /**
     * Selects the multi-choice branch in onCreateDialog whenever a boolean array was stored under
     * KEY_CHECKED_ITEMS, even an all-false one.
     */
    private val hasCheckedItems: Boolean
        get() = checkedItems != null

    /**
     * Elvis binds tighter than `<`, so this reads checkedItem < (items?.size ?: 0). With 3 items,
     * a value of -1 passes and gives a single-choice list with nothing preselected, 2 passes, and
     * Int.MIN_VALUE fails and drops to the plain list.
     */
    private val isCheckedItemValid: Boolean
        get() = checkedItem != Int.MIN_VALUE && checkedItem < items?.size ?: 0


    /**
     * Falls back to the arguments, so tags and items can be read even before onCreate has filled
     * the fields.
     */
    fun getTags(): Array<String>? = tags ?: arguments?.getStringArray(KEY_TAGS)

    fun getItems(): Array<String>? = items ?: arguments?.getStringArray(KEY_ITEMS)

    /**
     * Restores every option on each creation, including re-creation after a configuration change,
     * because the arguments Bundle survives while the fields do not.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arguments ->
            title = arguments.getString(KEY_TITLE)
            message = arguments.getString(KEY_MESSAGE)
            positiveButton = arguments.getString(KEY_BUTTON_POSITIVE)
            neutralButton = arguments.getString(KEY_BUTTON_NEUTRAL)
            negativeButton = arguments.getString(KEY_BUTTON_NEGATIVE)
            items = arguments.getStringArray(KEY_ITEMS)
            checkedItems = arguments.getBooleanArray(KEY_CHECKED_ITEMS)
            // getInt defaults to 0 when the key is absent. Bundles from toBundle always contain
            // the key, carrying Int.MIN_VALUE when no single choice was requested.
            checkedItem = arguments.getInt(KEY_CHECKED_ITEM)
            tags = arguments.getStringArray(KEY_TAGS)
            // The defaults of true match the Builder's, so bundles without these keys behave like
            // a default Builder.
            cancelable = arguments.getBoolean(KEY_CANCELABLE, true)
            cancelableOnTouchOutside = arguments.getBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, true)
            autoDismissOnSingleChoice = arguments.getBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, true)
            textInput = arguments.getBoolean(KEY_TEXT_INPUT, false)
            // Bundle.getString with a default also returns "" when null was stored. A Builder that
            // never called setTextInputHint therefore yields an empty hint here, not null.
            textInputHint = arguments.getString(KEY_TEXT_INPUT_HINT, "")
            textInputType = arguments.getInt(KEY_TEXT_INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
            progress = arguments.getBoolean(KEY_PROGRESS, false)
            checkbox = arguments.getBoolean(KEY_CHECKBOX, false)
            checkBoxText = arguments.getString(KEY_CHECKBOX_TEXT, "")
            checkBoxChecked = arguments.getBoolean(KEY_CHECKBOX_CHECKED, false)
            bottomSheet = arguments.getBoolean(KEY_BOTTOM_SHEET, false)
        } ?: throw IllegalArgumentException("AlertDialogFragment has to be created via its Builder")
    }

    /**
     * Builds the dialog in a fixed order: container, title and message, buttons, checkbox, then
     * content. It shows the dialog before returning it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // A BottomSheet with WRAP_CONTENT sizes the sheet to its content. Otherwise the library's
        // default centred behaviour is used.
        val dialog = MaterialDialog(context,
                if (bottomSheet) {
                    BottomSheet(LayoutMode.WRAP_CONTENT)
                } else {
                    MaterialDialog.DEFAULT_BEHAVIOR
                }
        ).apply {
            // The Material dialog and the DialogFragment each get the cancelable flag, so back
            // presses and outside touches follow the same rule for both.
            cancelable(this@AlertDialogFragment.cancelable)
            cancelOnTouchOutside(cancelableOnTouchOutside)
            setOnShowListener { onDialogShown() }
        }

        setCancelable(cancelable)

        title?.let { dialog.title(text = it) }
        // In progress mode the message is shown inside the custom progress layout below instead,
        // so it is not set twice.
        message?.takeIf { !progress }?.let { dialog.message(text = it) }
        // Each button first calls onButtonClicked with the library's WhichButton value, then the
        // listener with the matching DialogInterface constant.
        positiveButton?.let {
            dialog.positiveButton(text = it, click = {
                onButtonClicked(WhichButton.POSITIVE)
                buttonListener?.onButtonClick(this@AlertDialogFragment, DialogInterface.BUTTON_POSITIVE)
            })
        }
        neutralButton?.let {
            dialog.neutralButton(text = it, click = {
                onButtonClicked(WhichButton.NEUTRAL)
                buttonListener?.onButtonClick(this@AlertDialogFragment, DialogInterface.BUTTON_NEUTRAL)
            })
        }
        negativeButton?.let {
            dialog.negativeButton(text = it, click = {
                onButtonClicked(WhichButton.NEGATIVE)
                buttonListener?.onButtonClick(this@AlertDialogFragment, DialogInterface.BUTTON_NEGATIVE)
            })
        }

        // Runs on every creation of a dialog that has a neutral or a negative button, using the
        // dialog's context.
        if (neutralButton != null || negativeButton != null) {
            NotificationHelper.showNotificationPermission(dialog.context)
        }

        // Both a true flag and non-empty text are required. The Builder's default checkbox text is
        // "", so setCheckBoxText must be called for the prompt to appear.
        if (checkbox && !checkBoxText.isNullOrEmpty()) {
            dialog.checkBoxPrompt(isCheckedDefault = checkBoxChecked, text = checkBoxText!!, onToggle = {
                checkBoxChecked = it
            })
        }

        when {
            // Branch order decides the content. Without items, a text field wins over progress.
            // With items, a checked-items array wins over a valid checkedItem, and anything else
            // becomes a plain tappable list.
            items == null -> {
                if (textInput) {
                    dialog.input(hint = textInputHint, prefill = null, allowEmpty = false, inputType = textInputType, waitForPositiveButton = false, callback = { _, text ->
                        inputText = text.toString()
                    })
                } else if (progress) {
                    // Inflated with a null parent because customView attaches the view itself. The
                    // layout must contain a TextView with id progress_message.
                    val customMessageView = LayoutInflater.from(dialog.context).inflate(R.layout.alert_dialog_layout_progress, null)
                    val progressMessage = customMessageView.findViewById<TextView>(R.id.progress_message)
                    // The message line is hidden rather than left empty when no message was set.
                    message?.let {
                        progressMessage.text = it
                        progressMessage.visibility = View.VISIBLE
                    } ?: run {
                        progressMessage.visibility = View.GONE
                    }

                    dialog.customView(view = customMessageView)
                }
            }
            // The initial selection turns the boolean array into the indices of its true entries.
            // For example, [true, false, true] becomes [0, 2].
            hasCheckedItems -> {
                items?.let { items ->
                    dialog.listItemsMultiChoice(
                            items = items.asList(),
                            initialSelection = checkedItems?.asList()?.mapIndexedNotNull { index, checked -> if (checked) index else null }?.toIntArray() ?: intArrayOf(),
                            selection = { _, which, texts ->
                                onItemsSelected(which, texts.map { it.toString() })
                                choiceListener?.onItemsSelected(this@AlertDialogFragment, which)
                            }
                    )
                }

            }
            isCheckedItemValid -> {
                // When auto-dismiss is off, the selection callback waits for the positive button.
                // When it is on, the callback fires on tap and the dialog is closed explicitly
                // below.
                items?.let { items ->
                    dialog.listItemsSingleChoice(
                            items = items.asList(),
                            initialSelection = checkedItem,
                            waitForPositiveButton = !autoDismissOnSingleChoice,
                            selection = { _, which, text ->
                                onInputChanged(which, text.toString())
                                buttonListener?.onButtonClick(this@AlertDialogFragment, which)

                                if (autoDismissOnSingleChoice) {
                                    // Dismisses after both the hook and the listener have run, so
                                    // they see the dialog still open.
                                    dialog.dismiss()
                                }
                            }
                    )
                }
            }
            else -> {
                // Plain lists report a tap through onInputChanged and the button listener with the
                // item index, the same path as single choice.
                items?.let { items ->
                    dialog.listItems(items = items.asList(), selection = { _, which, text ->
                        onInputChanged(which, text.toString())
                        buttonListener?.onButtonClick(this@AlertDialogFragment, which)
                    })
                }
            }
        }

        // The dialog is already showing when the DialogFragment receives it.
        dialog.show()
        return dialog
    }

    /**
     * Called with the item index and its text from the single-choice and plain lists.
     */
    protected open fun onInputChanged(which: Int, text: String) {
        // Default implementation: no-op
    }

    /**
     * Runs before the button listener for the same click.
     */
    protected open fun onButtonClicked(which: WhichButton) {
        // Default implementation: no-op
    }

    /**
     * Receives both the indices and their texts. The multi-choice listener gets only the indices.
     */
    protected open fun onItemsSelected(selectedIndices: IntArray, selectedItems: List<String>) {
        // Default implementation: no-op
    }

    /**
     * Hooked to the Material dialog's show listener, so it runs each time that dialog becomes
     * visible.
     */
    protected open fun onDialogShown() {
        // Default implementation: no-op
    }

    /**
     * Holds the options until toBundle or build. Every setter returns the same instance, and the
     * short-named methods are aliases of the set-prefixed ones.
     */
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var tags: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        /**
         * Int.MIN_VALUE keeps isCheckedItemValid false, so lists set via setItems render as plain
         * lists.
         */
        private var checkedItem: Int = Int.MIN_VALUE
        private var cancelable: Boolean = true
        private var cancelableOnTouchOutside: Boolean = true
        private var autoDismissOnSingleChoice: Boolean = true
        private var textInput: Boolean = false
        private var textInputHint: String? = null
        private var textInputType: Int = InputType.TYPE_CLASS_TEXT
        private var progress: Boolean = false
        private var checkbox: Boolean = false
        private var checkBoxChecked: Boolean = false
        /**
         * Starts empty rather than null. The fragment still skips the checkbox prompt while this
         * stays empty.
         */
        private var checkBoxText: String? = ""
        private var bottomSheet: Boolean = false

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            this.message = message
            return this
        }

        fun setPositiveButton(positiveButton: String?): Builder {
            this.positiveButton = positiveButton
            return this
        }

        fun setNeutralButton(neutralButton: String?): Builder {
            this.neutralButton = neutralButton
            return this
        }

        fun setNegativeButton(negativeButton: String?): Builder {
            this.negativeButton = negativeButton
            return this
        }

        /**
         * Set a list of items to be displayed in the dialog as the content.
         * The items will be passed to the dialog.listItems(...) without any initially selected item.
         */
        fun setItems(items: List<String>): Builder {
            return setItems(items.toTypedArray())
        }

        fun setItemsWithChecked(items: List<String>, checkedItem: Int): Builder {
            return setItemsWithChecked(items.toTypedArray(), checkedItem)
        }

        /**
         * Set a list of items to be displayed in the dialog as the content.
         * The items will be passed to the dialog.listItems(...) without any initially selected item.
         */
        fun setItems(items: Array<String>): Builder {
            this.items = items
            // Resets any index from an earlier setItemsWithChecked on this Builder, so the
            // plain-list branch is taken.
            this.checkedItem = Int.MIN_VALUE
            return this
        }

        /**
         * Set a list of items to be displayed in the dialog as the content.
         * The items will be passed to the dialog.listItemsSingleChoice(...) and the given item
         * will be initially selected.
         */
        fun setItemsWithChecked(items: Array<String>, checkedItem: Int): Builder {
            this.items = items
            this.checkedItem = checkedItem

            // The fields are assigned before this check, so a thrown exception leaves the Builder
            // holding the rejected values. With 4 items, indices -1 to 3 pass, while -2 and 4
            // throw.
            if (checkedItem < -1 || checkedItem >= items.size) {
                throw IllegalArgumentException("checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'")
            }

            return this
        }

        @Suppress("unused")
        fun setTags(tags: List<String>): Builder {
            return setTags(tags.toTypedArray())
        }

        /**
         * Set a list of tags which can be read back from the dialog via [getTags].
         */
        fun setTags(tags: Array<String>): Builder {
            this.tags = tags
            return this
        }

        /**
         * Named with a suffix; cancelable() below forwards here.
         */
        fun setCancelable2(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun title(title: String?): Builder = setTitle(title)

        fun message(message: String?): Builder = setMessage(message)

        fun positiveButton(positiveButton: String?): Builder = setPositiveButton(positiveButton)

        fun neutralButton(neutralButton: String?): Builder = setNeutralButton(neutralButton)

        fun negativeButton(negativeButton: String?): Builder = setNegativeButton(negativeButton)

        fun cancelable(cancelable: Boolean): Builder = setCancelable2(cancelable)

        fun checkBox(checkbox: Boolean): Builder = setCheckbox(checkbox)

        fun cancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder = setCancelableOnTouchOutside(cancelableOnTouchOutside)

        fun items(items: List<String>): Builder = setItems(items)

        fun items(items: List<String>, checkedItem: Int): Builder = setItemsWithChecked(items, checkedItem)

        fun tags(tags: List<String>): Builder = setTags(tags)

        fun autoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder = setAutoDismissOnSingleChoice(autoDismissOnSingleChoice)

        fun setCancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }

        fun setAutoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
            return this
        }

        fun setTextInput(textInput: Boolean): Builder {
            this.textInput = textInput
            return this
        }

        fun setTextInputHint(textInputHint: String): Builder {
            this.textInputHint = textInputHint
            return this
        }

        fun setTextInputType(textInputType: Int): Builder {
            this.textInputType = textInputType
            return this
        }

        fun setProgress(progress: Boolean): Builder {
            this.progress = progress
            return this
        }

        fun setCheckbox(checkbox: Boolean): Builder {
            this.checkbox = checkbox
            return this
        }

        fun setCheckBoxChecked(checkBoxChecked: Boolean): Builder {
            this.checkBoxChecked = checkBoxChecked
            return this
        }

        fun setCheckBoxText(checkBoxText: String): Builder {
            this.checkBoxText = checkBoxText
            return this
        }

        fun setBottomSheet(bottomSheet: Boolean): Builder {
            this.bottomSheet = bottomSheet
            return this
        }

        /**
         * Null options are stored as null entries, and the fragment's reads bring them back as
         * null, except keys read with a default such as the hint and checkbox text.
         */
        fun toBundle(): Bundle {
            return Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_MESSAGE, message)
                putString(KEY_BUTTON_POSITIVE, positiveButton)
                putString(KEY_BUTTON_NEUTRAL, neutralButton)
                putString(KEY_BUTTON_NEGATIVE, negativeButton)
                // The checked-items array is written even though no setter in the Builder fills
                // it, so it is stored as null.
                putStringArray(KEY_ITEMS, items)
                putBooleanArray(KEY_CHECKED_ITEMS, checkedItems)
                putInt(KEY_CHECKED_ITEM, checkedItem)
                putStringArray(KEY_TAGS, tags)
                putBoolean(KEY_CANCELABLE, cancelable)
                putBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside)
                putBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, autoDismissOnSingleChoice)
                putBoolean(KEY_TEXT_INPUT, textInput)
                putString(KEY_TEXT_INPUT_HINT, textInputHint)
                putInt(KEY_TEXT_INPUT_TYPE, textInputType)
                putBoolean(KEY_PROGRESS, progress)
                putBoolean(KEY_CHECKBOX, checkbox)
                putString(KEY_CHECKBOX_TEXT, checkBoxText)
                putBoolean(KEY_CHECKBOX_CHECKED, checkBoxChecked)
                putBoolean(KEY_BOTTOM_SHEET, bottomSheet)
            }
        }

        /**
         * A new fragment per call, each with its own freshly built Bundle. Later Builder changes
         * do not affect fragments already built.
         */
        fun build(): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            fragment.arguments = toBundle()
            return fragment
        }
    }

    companion object {
        /**
         * Private, so only the Builder and onCreate agree on these names. Renaming one changes
         * both sides together.
         */
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_BUTTON_POSITIVE = "positive_button"
        private const val KEY_BUTTON_NEUTRAL = "neutral_button"
        private const val KEY_BUTTON_NEGATIVE = "negative_button"
        private const val KEY_ITEMS = "items"
        private const val KEY_CHECKED_ITEMS = "checked_items"
        private const val KEY_CHECKED_ITEM = "checked_item"
        private const val KEY_TAGS = "tags"
        private const val KEY_CANCELABLE = "_cancelable"
        private const val KEY_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside"
        private const val KEY_AUTO_DISMISS_ON_SINGLE_CHOICE = "auto_dismiss_on_single_choice"
        private const val KEY_TEXT_INPUT = "text_input"
        private const val KEY_TEXT_INPUT_HINT = "text_input_hint"
        private const val KEY_TEXT_INPUT_TYPE = "text_input_type"
        private const val KEY_PROGRESS = "progress"
        private const val KEY_CHECKBOX = "checkbox"
        private const val KEY_CHECKBOX_TEXT = "checkbox_text"
        private const val KEY_CHECKBOX_CHECKED = "checkbox_checked"
        private const val KEY_BOTTOM_SHEET = "bottom_sheet"

        /**
         * builder, newBuilder and create are interchangeable, and each returns a fresh Builder
         * with default options.
         */
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun newBuilder(): Builder = Builder()

        @JvmStatic
        fun create(): Builder = Builder()
    }

}
