/*
 * Shows the platform time picker preset with the hour, minute and 24-hour flag that newInstance
 * stores in the arguments, and passes the chosen time to the injected listener. Create it only
 * through newInstance: onCreateDialog reads those arguments, and requireArguments throws when none
 * are set.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.TimePicker
import com.zendelix.showcase.framework.BaseFragment

/**
 * Lets the user pick a time of day; the host implementing [TimePickerListener] gets hour and minute.
 */
class TimePickerDialog : BaseDialogFragment(), android.app.TimePickerDialog.OnTimeSetListener {

    interface TimePickerListener {
        fun onTimeSelected(dialog: TimePickerDialog, hour: Int, minute: Int)
    }

    @BaseFragment.Inject
    private var listener: TimePickerListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return android.app.TimePickerDialog(
            requireContext(), this, args.getInt(KEY_HOUR), args.getInt(KEY_MINUTE), args.getBoolean(KEY_24_HOUR)
        )
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Without an injected host listener, the chosen time is dropped.
        listener?.onTimeSelected(this, hourOfDay, minute)
    }

    companion object {
        private const val KEY_HOUR = "hour"
        private const val KEY_MINUTE = "minute"
        private const val KEY_24_HOUR = "is_24_hour"

        @JvmStatic
        fun newInstance(hour: Int, minute: Int, is24Hour: Boolean): TimePickerDialog = TimePickerDialog().apply {
            arguments = Bundle().apply {
                // The platform picker takes the hour as 0–23 either way; the 24-hour flag only
                // changes how it is shown.
                putInt(KEY_HOUR, hour); putInt(KEY_MINUTE, minute); putBoolean(KEY_24_HOUR, is24Hour)
            }
        }
    }
}
