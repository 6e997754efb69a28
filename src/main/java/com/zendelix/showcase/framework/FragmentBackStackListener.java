package com.zendelix.showcase.framework;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Reports each change of a fragment's child back stack with its top entry, the entry count and
 * whether an entry was pushed or popped. Registered through
 * {@code getChildFragmentManager().addOnBackStackChangedListener(listener.register(name))}.
 */
public abstract class FragmentBackStackListener implements FragmentManager.OnBackStackChangedListener {

    public static final int ACTION_PUSH = 1;
    public static final int ACTION_POP = 2;

    private final Fragment fragment;
    private String entryName;
    private int lastCount;

    public FragmentBackStackListener(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts counting from the current back stack.
     *
     * @param entryName the name of the entry this listener is about, reported when the stack has
     *                  no named top entry (e.g. once that entry is popped)
     */
    public FragmentBackStackListener register(@Nullable String entryName) {
        this.entryName = entryName;
        // Baseline for telling a push from a pop; without register the first change is compared
        // with 0.
        lastCount = fragment.getChildFragmentManager().getBackStackEntryCount();
        return this;
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        String name = entryName;
        String id = null;
        // With an empty stack the registered name is reported and the id stays null.
        if (count > 0) {
            FragmentManager.BackStackEntry top = fragmentManager.getBackStackEntryAt(count - 1);
            // An unnamed top entry keeps the registered name.
            if (top.getName() != null) {
                name = top.getName();
            }
            id = String.valueOf(top.getId());
        }
        // An unchanged count counts as a push: going from 3 to 2 is a pop, from 2 to 2 or 2 to 3 a
        // push.
        int action = count >= lastCount ? ACTION_PUSH : ACTION_POP;
        lastCount = count;
        onBackStackChanged(name, id, count, action);
    }

    /**
     * @param name   the name of the top entry (else the registered name)
     * @param id     the id of the top entry, null for an empty stack
     * @param count  the number of entries
     * @param action {@link #ACTION_PUSH} or {@link #ACTION_POP}
     */
    protected abstract void onBackStackChanged(@Nullable String name, @Nullable String id, int count, int action);
}
