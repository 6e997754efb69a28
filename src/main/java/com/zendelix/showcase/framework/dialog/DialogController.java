package com.zendelix.showcase.framework.dialog;

/** What a dialog does when its own flows start: a purchase leaves the dialog for the store's flow. */
public final class DialogController {

    private final BaseDialogFragment dialog;

    DialogController(BaseDialogFragment dialog) {
        this.dialog = dialog;
    }

    public void onPurchaseStarted() {
        if (dialog.isAdded()) {
            // Allowing state loss lets the dismiss go through after the host saved its state,
            // where a plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }
}
