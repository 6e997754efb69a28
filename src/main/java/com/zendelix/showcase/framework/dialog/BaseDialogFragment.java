package com.zendelix.showcase.framework.dialog;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

/**
 * Base class of the app's dialogs.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Shows another dialog on top of this one, as a child of this dialog, so it goes when this one
     * goes.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        dialog.show(getChildFragmentManager(), tag);
    }
}
