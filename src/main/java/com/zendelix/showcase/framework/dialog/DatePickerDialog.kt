package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

/**
 * Lets the user pick a day between an optional earliest and latest date; the host implementing
 * [DatePickerListener] gets it (as milliseconds, with the time of day of the preselected date).
 */
class DatePickerDialog : BaseDialogFragment(), android.app.DatePickerDialog.OnDateSetListener {

    interface DatePickerListener {
        fun onDateSelected(dialog: DatePickerDialog, dateInMillis: Long)
    }

    @BaseFragment.Inject
    private var listener: DatePickerListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The preselected millis set both the date shown and the time of day that onDateSet keeps.
        val calendar = Calendar.getInstance().apply { timeInMillis = args.getLong(KEY_SELECTED) }
        val dialog = android.app.DatePickerDialog(
            requireContext(), this,
            calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
        )
        // Without the key the picker keeps its own lower bound. The two-argument newInstance never
        // sets one.
        if (args.containsKey(KEY_MIN)) dialog.datePicker.minDate = args.getLong(KEY_MIN)
        if (args.containsKey(KEY_MAX)) dialog.datePicker.maxDate = args.getLong(KEY_MAX)
        return dialog
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance().apply {
            // Starting from the preselected millis keeps its time of day. set(year, month,
            // dayOfMonth) changes only the date fields, and month is 0-based in both Calendar and
            // the picker.
            timeInMillis = requireArguments().getLong(KEY_SELECTED)
            set(year, month, dayOfMonth)
        }
        // With no listener the picked date is dropped.
        listener?.onDateSelected(this, calendar.timeInMillis)
    }

    companion object {
        private const val KEY_SELECTED = "selected_date"
        private const val KEY_MIN = "min_date"
        private const val KEY_MAX = "max_date"

        /** A picker preselecting [selectedDate], up to [maxDate]. */
        @JvmStatic
        fun newInstance(selectedDate: Long, maxDate: Long): DatePickerDialog =
            create(Bundle().apply { putLong(KEY_SELECTED, selectedDate); putLong(KEY_MAX, maxDate) })

        /** A picker preselecting [selectedDate], from [minDate] up to [maxDate]. */
        @JvmStatic
        fun newInstance(selectedDate: Long, minDate: Long, maxDate: Long): DatePickerDialog =
            create(Bundle().apply {
                putLong(KEY_SELECTED, selectedDate); putLong(KEY_MIN, minDate); putLong(KEY_MAX, maxDate)
            })

        private fun create(args: Bundle) = DatePickerDialog().apply { arguments = args }
    }
}
