package com.zendelix.showcase.framework.animation;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Moves a view's padding to new values in a short animation.
 */
public final class PaddingAnimator {

    private static final long DURATION_MS = 200;

    private PaddingAnimator() {
    }

    /**
     * Animates the relative padding (start, top, end, bottom) from the current values to the given
     * ones; a running padding animation of the view is replaced.
     */
    public static void animatePadding(View view, int start, int top, int end, int bottom) {
        // The running animator is kept as a view tag, so a new call cancels it instead of two
        // animations fighting over the padding.
        Object running = view.getTag(com.zendelix.showcase.R.id.padding_animator);
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
        }
        // Read after the cancel, so the new animation goes on from where the old one stopped.
        final int fromStart = view.getPaddingStart();
        final int fromTop = view.getPaddingTop();
        final int fromEnd = view.getPaddingEnd();
        final int fromBottom = view.getPaddingBottom();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // Linear between old and new: from 0 to 48 px, fraction 0.5 gives 24.
            view.setPaddingRelative(
                    Math.round(fromStart + (start - fromStart) * fraction),
                    Math.round(fromTop + (top - fromTop) * fraction),
                    Math.round(fromEnd + (end - fromEnd) * fraction),
                    Math.round(fromBottom + (bottom - fromBottom) * fraction));
        });
        view.setTag(com.zendelix.showcase.R.id.padding_animator, animator);
        animator.start();
    }
}
