package com.zendelix.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * A drawer that slides up from the bottom: a handle, always visible, and the content below it.
 * Closed, the handle sits at the bottom and the content is hidden; opened, the handle's top is at
 * the expanded offset from the drawer's top and the content fills the rest. The handle and the
 * content are the children named by {@code android:handle} and {@code android:content}, else the
 * first and the second child. A tap on the handle toggles the drawer, a drag moves it and it
 * settles at the nearer end. While locked, the handle takes no touches.
 */
public class SlidingDrawer extends ViewGroup {

    /** Told when the drawer has opened. */
    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    /** Told when the drawer has closed. */
    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    /**
     * Length of every animated move: animateOpen, animateClose, and the settle after a tap or a
     * drag.
     */
    private static final long ANIMATION_MS = 250;

    private final int handleId;
    private final int contentId;
    /**
     * Pixels the finger must move from the down point before a touch counts as a drag.
     */
    private final int touchSlop;

    private View handle;
    private View content;

    private int expandedOffset;
    /** Whether the drawer wraps its handle and content (given no exact height), the handle at the top when open. */
    private boolean wrap;
    private boolean opened;
    private boolean locked;

    /** The handle's top while it is dragged or animated, NaN otherwise. */
    private float movingTop = Float.NaN;
    /**
     * The finger's y and the handle's top at the last down; the hit test and the drag offset use
     * both.
     */
    private float touchDownY;
    private float touchDownTop;
    private boolean dragging;
    @Nullable
    private ValueAnimator animator;

    @Nullable
    private OnDrawerOpenListener openListener;
    @Nullable
    private OnDrawerCloseListener closeListener;

    public SlidingDrawer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int handle = 0;
        int content = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.handle, android.R.attr.content});
            try {
                handle = a.getResourceId(0, 0);
                content = a.getResourceId(1, 0);
            } finally {
                a.recycle();
            }
        }
        handleId = handle;
        contentId = content;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation. An id not found leaves null, and every use checks
        // for null.
        handle = handleId != 0 ? findViewById(handleId) : getChildAt(0);
        content = contentId != 0 ? findViewById(contentId) : getChildAt(1);
        if (content != null) {
            // opened is still false here, so the content starts hidden.
            content.setVisibility(opened ? VISIBLE : GONE);
        }
    }

    public void setOnDrawerOpenListener(@Nullable OnDrawerOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnDrawerCloseListener(@Nullable OnDrawerCloseListener listener) {
        this.closeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /** The distance in pixels from the drawer's top to the handle's top while open. */
    public int getExpandedOffset() {
        return expandedOffset;
    }

    public void setExpandedOffset(int expandedOffset) {
        this.expandedOffset = expandedOffset;
    }

    /** Lays the drawer out again for a changed expanded offset. */
    public void refreshOffset() {
        // setExpandedOffset only stores the value; the drawer moves when this is called.
        requestLayout();
        invalidate();
    }

    /** The handle no longer reacts to touches. */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /** Opens at once. */
    public void open() {
        // Cancelling first keeps a running animation from settling later into the other state.
        cancelAnimation();
        settle(true);
    }

    /** Closes at once. */
    public void close() {
        cancelAnimation();
        settle(false);
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    private int closedTop() {
        return getHeight() - (handle != null ? handle.getMeasuredHeight() : 0);
    }

    private int openedTop() {
        // Capped at the closed top: height 800, handle 100 and offset 1000 give 700, the same as
        // closed.
        return wrap ? 0 : Math.min(expandedOffset, closedTop());
    }

    private float currentTop() {
        return Float.isNaN(movingTop) ? (opened ? openedTop() : closedTop()) : movingTop;
    }

    private void animateTo(boolean open) {
        // Starting from the current top lets an interrupted drag or animation continue without a
        // jump.
        cancelAnimation();
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(currentTop(), open ? openedTop() : closedTop());
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(animation -> {
            movingTop = (float) animation.getAnimatedValue();
            // Layout places the children at movingTop, so each frame needs a layout pass.
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SlidingDrawer.this.animator = null;
                // onAnimationEnd also follows a cancel; then whoever cancelled has taken over, so
                // the state is left alone.
                if (!cancelled) {
                    settle(open);
                }
            }
        });
        this.animator = animator;
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** Ends any movement in the state and tells the listener when the state changed. */
    private void settle(boolean open) {
        // Listeners hear only real changes, so open() on an open drawer stays silent.
        boolean changed = opened != open;
        opened = open;
        movingTop = Float.NaN;
        if (content != null) {
            content.setVisibility(open ? VISIBLE : GONE);
        }
        requestLayout();
        invalidate();
        if (changed) {
            if (open && openListener != null) {
                openListener.onDrawerOpened();
            } else if (!open && closeListener != null) {
                closeListener.onDrawerClosed();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact height (a scrolling parent, a row below a bar) the drawer wraps its handle and its shown content.
        wrap = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        int handleHeight = 0;
        if (handle != null) {
            measureChild(handle, widthMeasureSpec, wrap ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            handleHeight = handle.getMeasuredHeight();
        }
        if (content != null) {
            // Room below the open handle: height 800, handle 100 and offset 200 give 500; an
            // offset past 700 gives 0.
            int contentHeight = Math.max(0, height - Math.min(expandedOffset, height - handleHeight) - handleHeight);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    wrap ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        if (wrap) {
            // Content counts only while visible, so a closed wrapping drawer is as tall as its
            // handle.
            height = handleHeight + (content != null && content.getVisibility() != GONE ? content.getMeasuredHeight() : 0);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = Math.round(currentTop());
        int handleHeight = 0;
        if (handle != null) {
            handleHeight = handle.getMeasuredHeight();
            handle.layout(0, top, handle.getMeasuredWidth(), top + handleHeight);
        }
        if (content != null) {
            content.layout(0, top + handleHeight, content.getMeasuredWidth(), top + handleHeight + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked || handle == null) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                touchDownY = y;
                touchDownTop = currentTop();
                // The down is never taken here, so children still receive taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag that started on the handle moves the drawer.
                if (touchDownY >= touchDownTop && touchDownY <= touchDownTop + handle.getHeight()
                        && Math.abs(y - touchDownY) > touchSlop) {
                    startDrag();
                    // The rest of the gesture goes to onTouchEvent with dragging already set.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || handle == null) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = y;
                touchDownTop = currentTop();
                dragging = false;
                // Only a down on the handle is kept; elsewhere the touch passes to views behind.
                return y >= touchDownTop && y <= touchDownTop + handle.getHeight();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(y - touchDownY) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    movingTop = Math.max(openedTop(), Math.min(closedTop(), touchDownTop + y - touchDownY));
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // Settles at the nearer end: open top 200 and closed top 700 put the midpoint
                    // at 450, so releasing at 400 opens.
                    animateTo(movingTop < (openedTop() + closedTop()) / 2f);
                } else {
                    // A touch that never passed the slop is a tap and toggles.
                    animateTo(!opened);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // opened does not change during a drag, so this returns to the earlier state.
                    animateTo(opened);
                }
                return true;
            default:
                return false;
        }
    }

    private void startDrag() {
        dragging = true;
        cancelAnimation();
        // Starts from the top at the down event, not where a cancelled animation had got to.
        movingTop = touchDownTop;
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
        if (getParent() != null) {
            // Keeps a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
