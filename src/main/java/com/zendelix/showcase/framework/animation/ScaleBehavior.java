package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Coordinator behaviour of a floating button (layout_behavior): it shrinks away while the content
 * scrolls down and grows back when it scrolls up; {@link #resetScale} shows it at full size again.
 */
public class ScaleBehavior extends CoordinatorLayout.Behavior<View> {

    private static final long DURATION = 150L;

    public ScaleBehavior() {
    }

    public ScaleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical scrolls are followed. False means onNestedScroll is not called for that
        // scroll.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type,
                               @NonNull int[] consumed) {
        // Only the consumed distance counts, so scrolling past the end of the content changes
        // nothing.
        if (dyConsumed > 0) {
            scaleTo(child, 0f);
        } else if (dyConsumed < 0) {
            scaleTo(child, 1f);
        }
    }

    /** Shows the view at full size. */
    public void resetScale(@Nullable View view) {
        if (view != null) {
            scaleTo(view, 1f);
        }
    }

    private static void scaleTo(View view, float scale) {
        // Nothing happens once the view has the target scale. Otherwise a running animation is
        // replaced, starting from the current scale.
        if (view.getScaleX() != scale) {
            view.animate().cancel();
            view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
        }
    }
}
