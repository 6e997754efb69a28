package com.zendelix.showcase.framework

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * Tells the user that the edited content was saved (e.g. a planned or converted tour); OK closes it.
 */
class SavedDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null listener on OK is enough: pressing it dismisses the dialog, which also reaches
        // BaseDialogFragment.onDismiss.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.saved_dialog_title)
            .setMessage(R.string.saved_dialog_text)
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SavedDialogFragment = SavedDialogFragment()
    }
}
