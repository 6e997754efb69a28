package com.zendelix.showcase.framework;

import android.view.View;

/**
 * Layout listener that is told only when the view's bounds actually changed.
 */
public abstract class LayoutChangeListener implements View.OnLayoutChangeListener {

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The framework calls onLayoutChange on every layout pass, even with the same bounds. This
        // check lets through only real changes.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            onLayoutChanged();
        }
    }

    /** The view's bounds changed. */
    public abstract void onLayoutChanged();
}
