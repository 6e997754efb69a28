package com.zendelix.showcase.framework.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.zendelix.showcase.framework.BaseFragment;

/**
 * Base class of the app's dialogs. When it goes, the host implementing
 * {@link DialogDismissListener} hears of it (routed by the dialog's tag).
 */
public class BaseDialogFragment extends BaseFragment {

    /**
     * A host that reacts when one of its dialogs is dismissed.
     */
    public interface DialogDismissListener {
        void onDialogDismissed(BaseDialogFragment dialog);
    }

    /**
     * Filled by BaseFragment's injection. It can stay null, hence the check in onDismiss.
     */
    @BaseFragment.Inject
    private DialogDismissListener dismissListener;

    public DialogVisibility getDialogVisibility() {
        return new DialogVisibility(getClass());
    }

    public DialogController getDialogController() {
        return new DialogController(this);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // super comes first, so the dialog is gone before the listener hears of it.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDialogDismissed(this);
        }
    }
}
