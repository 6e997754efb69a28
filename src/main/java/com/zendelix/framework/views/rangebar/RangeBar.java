package com.zendelix.framework.views.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * A horizontal bar with evenly spaced ticks and two thumbs that select a range of ticks. Dragging
 * a thumb moves it between the other thumb and the bar's end; it stands at the nearest tick, and
 * every change of a thumb's tick is reported to the listener. The left thumb may carry a short
 * label and the right thumb may be drawn as a bitmap.
 */
public class RangeBar extends View {

    /**
     * Three ticks by default, the thumbs on the first and the last.
     */
    private static final int DEFAULT_TICK_COUNT = 3;

    private int tickCount = DEFAULT_TICK_COUNT;
    private int leftIndex = 0;
    private int rightIndex = DEFAULT_TICK_COUNT - 1;

    private float tickHeight;
    private int barWeight;
    private int connectingLineWeight;
    private int thumbRadius;
    /**
     * 24 dp: a down farther than this from both thumbs is ignored; it also sets the minimum height
     * and width.
     */
    private final float touchRadius;

    @ColorInt
    private int barColor = Color.LTGRAY;
    @ColorInt
    private int connectingLineColor = Color.DKGRAY;
    @ColorInt
    private int thumbColorNormal = Color.DKGRAY;
    @ColorInt
    private int thumbColorPressed = Color.BLACK;

    private String thumbLabel;
    private Bitmap rightThumb;
    private boolean active;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect labelBounds = new Rect();

    /** The thumb being dragged (-1 none, 0 left, 1 right) and its finger position. */
    private int dragged = -1;
    private float dragX;

    @Nullable
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        tickHeight = 4 * density;
        barWeight = Math.round(2 * density);
        connectingLineWeight = Math.round(4 * density);
        thumbRadius = Math.round(8 * density);
        touchRadius = 24 * density;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.WHITE);
    }

    public void setOnRangeBarChangeListener(@Nullable OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The number of ticks (at least 2); the thumbs move to the first and the last tick.
     */
    public void setTickCount(int tickCount) {
        // At least 2, since tickX divides by tickCount - 1.
        this.tickCount = Math.max(2, tickCount);
        setThumbIndices(0, this.tickCount - 1);
    }

    /**
     * Puts the thumbs at the ticks, each kept within the bar and the left one not beyond the right
     * one, and reports the indices to the listener.
     */
    public void setThumbIndices(int leftIndex, int rightIndex) {
        // The right is clamped first so it bounds the left: with 5 ticks, (3, 9) gives 3 and 4,
        // and (6, 2) gives 2 and 2. Listeners are told even when nothing changed.
        this.rightIndex = clamp(rightIndex, 0, tickCount - 1);
        this.leftIndex = clamp(leftIndex, 0, this.rightIndex);
        notifyListener();
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** The height of the tick marks in pixels, 0 for none. */
    public void setTickHeight(float tickHeight) {
        this.tickHeight = tickHeight;
        invalidate();
    }

    /** The thickness of the bar in pixels. */
    public void setBarWeight(int barWeight) {
        this.barWeight = barWeight;
        invalidate();
    }

    /** The thickness of the line between the thumbs in pixels. */
    public void setConnectingLineWeight(int connectingLineWeight) {
        this.connectingLineWeight = connectingLineWeight;
        invalidate();
    }

    /** The radius of the round thumbs in pixels. */
    public void setThumbRadius(int thumbRadius) {
        this.thumbRadius = thumbRadius;
        // The radius enters the measured height and the bar's inset.
        requestLayout();
        invalidate();
    }

    public void setBarColor(@ColorInt int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setConnectingLineColor(@ColorInt int connectingLineColor) {
        this.connectingLineColor = connectingLineColor;
        invalidate();
    }

    public void setThumbColorNormal(@ColorInt int thumbColorNormal) {
        this.thumbColorNormal = thumbColorNormal;
        invalidate();
    }

    public void setThumbColorPressed(@ColorInt int thumbColorPressed) {
        this.thumbColorPressed = thumbColorPressed;
        invalidate();
    }

    /**
     * A short text drawn centred on the left thumb in the colour.
     */
    public void setThumbLabel(@Nullable String label, @ColorInt int color) {
        this.thumbLabel = label;
        labelPaint.setColor(color);
        invalidate();
    }

    /**
     * Draws the right thumb as the bitmap (centred on its tick) instead of a circle; null for a
     * circle.
     */
    public void setRightThumb(@Nullable Bitmap rightThumb) {
        this.rightThumb = rightThumb;
        // The bitmap's size enters the measured height and the bar's inset.
        requestLayout();
        invalidate();
    }

    /**
     * An active bar draws both thumbs in the pressed colour, as if held.
     */
    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the touch area, the thumb and the bitmap: at density 2 the touch area
        // alone gives 96 px.
        int content = Math.max(Math.round(2 * touchRadius), 2 * thumbRadius);
        if (rightThumb != null) {
            content = Math.max(content, rightThumb.getHeight());
        }
        int height = resolveSize(content + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize(getSuggestedMinimumWidth() + 2 * Math.round(touchRadius), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float barLeft() {
        // Inset by the thumb's radius, or half the bitmap's width if larger, so thumbs at the end
        // ticks are not clipped.
        return getPaddingLeft() + inset();
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - inset();
    }

    private float inset() {
        float inset = thumbRadius;
        if (rightThumb != null) {
            inset = Math.max(inset, rightThumb.getWidth() / 2f);
        }
        return inset;
    }

    /** The x of a tick. */
    private float tickX(int index) {
        // Bar from 16 to 216 with 5 ticks: spacing 50, tick 2 at 116.
        return barLeft() + index * (barRight() - barLeft()) / (tickCount - 1);
    }

    /** The tick nearest to an x on the bar. */
    private int nearestIndex(float x) {
        float spacing = (barRight() - barLeft()) / (tickCount - 1);
        // A view narrower than its insets gives no positive spacing; index 0 avoids dividing by
        // it.
        if (spacing <= 0) {
            return 0;
        }
        // Rounds to the nearest tick; clamped for a finger off the bar's ends.
        return clamp(Math.round((x - barLeft()) / spacing), 0, tickCount - 1);
    }

    private float thumbX(int thumb) {
        if (thumb == dragged) {
            // The dragged thumb follows the finger and snaps to its tick only on release.
            return dragX;
        }
        return tickX(thumb == 0 ? leftIndex : rightIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        barPaint.setColor(barColor);
        barPaint.setStrokeWidth(barWeight);
        canvas.drawLine(barLeft(), y, barRight(), y, barPaint);
        if (tickHeight > 0) {
            for (int i = 0; i < tickCount; i++) {
                float x = tickX(i);
                canvas.drawLine(x, y - tickHeight / 2f, x, y + tickHeight / 2f, barPaint);
            }
        }

        float left = thumbX(0);
        float right = thumbX(1);
        barPaint.setColor(connectingLineColor);
        barPaint.setStrokeWidth(connectingLineWeight);
        // Drawn before the thumbs so they cover the line's ends.
        canvas.drawLine(left, y, right, y, barPaint);

        drawThumb(canvas, 0, left, y);
        drawThumb(canvas, 1, right, y);
    }

    private void drawThumb(Canvas canvas, int thumb, float x, float y) {
        if (thumb == 1 && rightThumb != null) {
            // A bitmap thumb ignores the pressed, active and normal colours.
            canvas.drawBitmap(rightThumb, x - rightThumb.getWidth() / 2f, y - rightThumb.getHeight() / 2f, null);
            return;
        }
        thumbPaint.setColor(active || dragged == thumb ? thumbColorPressed : thumbColorNormal);
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        if (thumb == 0 && thumbLabel != null) {
            // Text size follows the radius: 16 px gives 19.2 px.
            labelPaint.setTextSize(thumbRadius * 1.2f);
            labelPaint.getTextBounds(thumbLabel, 0, thumbLabel.length(), labelBounds);
            // Lowering the baseline by half the text's height puts the glyphs about centred on the
            // thumb.
            canvas.drawText(thumbLabel, x, y + labelBounds.height() / 2f, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float toLeft = Math.abs(x - tickX(leftIndex));
                float toRight = Math.abs(x - tickX(rightIndex));
                // With both thumbs on one tick, a touch right of it takes the right thumb.
                int nearest = toLeft < toRight || (toLeft == toRight && x < tickX(leftIndex)) ? 0 : 1;
                if (Math.min(toLeft, toRight) > touchRadius) {
                    return false;
                }
                dragged = nearest;
                // The drag starts at the thumb's tick, so the thumb does not jump to the finger on
                // down.
                dragX = tickX(nearest == 0 ? leftIndex : rightIndex);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) {
                    // Moves without a down on a thumb are not consumed.
                    return false;
                }
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged < 0) {
                    return false;
                }
                // Up and cancel alike keep the finger's last position; clearing dragged then snaps
                // the thumb to its tick.
                moveDragged(x);
                dragged = -1;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** Moves the dragged thumb to the finger, within the bar and the other thumb. */
    private void moveDragged(float x) {
        if (dragged == 0) {
            dragX = Math.max(barLeft(), Math.min(x, tickX(rightIndex)));
            // Capped at the right index so the thumbs may share a tick but never cross.
            int index = Math.min(nearestIndex(dragX), rightIndex);
            // The listener hears tick changes only, not every move.
            if (index != leftIndex) {
                leftIndex = index;
                notifyListener();
            }
        } else {
            dragX = Math.min(barRight(), Math.max(x, tickX(leftIndex)));
            int index = Math.max(nearestIndex(dragX), leftIndex);
            if (index != rightIndex) {
                rightIndex = index;
                notifyListener();
            }
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onIndexChangeListener(this, leftIndex, rightIndex);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
