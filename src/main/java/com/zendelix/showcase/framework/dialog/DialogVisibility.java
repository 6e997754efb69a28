package com.zendelix.showcase.framework.dialog;

import java.util.HashSet;
import java.util.Set;

/** Whether a kind of dialog is on screen; kept per dialog class, so a new instance knows it too. */
public final class DialogVisibility {

    /**
     * Static and keyed by class name, so all instances of one dialog class share one entry, and
     * setShown(false) on any of them clears it for all.
     */
    private static final Set<String> SHOWN = new HashSet<>();

    private final String key;

    DialogVisibility(Class<?> dialogClass) {
        this.key = dialogClass.getName();
    }

    public synchronized void setShown(boolean shown) {
        if (shown) {
            SHOWN.add(key);
        } else {
            SHOWN.remove(key);
        }
    }

    public synchronized boolean isShown() {
        return SHOWN.contains(key);
    }
}
