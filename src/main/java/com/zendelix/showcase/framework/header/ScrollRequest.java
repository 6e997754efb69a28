package com.zendelix.showcase.framework.header;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.framework.DividerConfig;

/**
 * Item decoration drawing dividers of the configured width and color between the rows of a list.
 * In a vertical list (the config's default orientation) a line runs below every item (and above the
 * first one when the config shows a top line), inset from the start by the config's inset and start
 * offset and from the end by its end margin. In a horizontal list the line stands upright after every
 * item (and before the first one when the config shows a top line), inset the same way from the top
 * and the bottom.
 */
public class ScrollRequest extends RecyclerView.ItemDecoration {

    private final DividerConfig config;
    private final Paint paint = new Paint();
    /** The adapter position of the one item a divider stands before, or -1 for all items. */
    private final int index;

    public ScrollRequest(DividerConfig config) {
        this(config, -1);
    }

    /**
     * A single divider, before the item at the given adapter position (above it in a vertical
     * list), separating the items before it from the rest.
     */
    public ScrollRequest(DividerConfig config, int index) {
        this.config = config;
        this.index = index;
        paint.setColor(config.getColor());
        paint.setStyle(Paint.Style.FILL);
    }

    private boolean isHorizontal() {
        return config.getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The position can be NO_POSITION (-1) for a row being removed. That never equals a
        // non-negative index and is not 0, so such a row gets no leading space.
        int position = parent.getChildAdapterPosition(view);
        if (index >= 0) {
            // Only the item at index gets space, on its leading side: left in a horizontal list,
            // top in a vertical one.
            int size = position == index ? config.getWidthPx() : 0;
            outRect.set(isHorizontal() ? size : 0, isHorizontal() ? 0 : size, 0, 0);
            return;
        }
        // Example with width 2 px and a top line: item 0 gets 2 before and 2 after, while item 1
        // gets 0 before and 2 after.
        int before = config.isShowTop() && position == 0 ? config.getWidthPx() : 0;
        if (isHorizontal()) {
            outRect.set(before, 0, config.getWidthPx(), 0);
        } else {
            outRect.set(0, before, 0, config.getWidthPx());
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // When disabled, only drawing is skipped; getItemOffsets still reserves the space.
        if (!config.isEnabled()) {
            return;
        }
        if (index >= 0) {
            drawBeforeIndex(canvas, parent);
            return;
        }
        if (isHorizontal()) {
            drawVerticalLines(canvas, parent);
            return;
        }
        // Inset and start offset both move the line's start, while the end margin moves its end.
        // Example: width 360, padding 16 on each side, inset 8, start offset 4, end margin 0 gives
        // a line from 28 to 344.
        int left = parent.getPaddingLeft() + config.getInsetPx() + config.getStartOffsetPx();
        int right = parent.getWidth() - parent.getPaddingRight() - config.getEndMargin();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Translation is added so the line follows a row while it animates.
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            canvas.drawRect(left, bottom, right, bottom + config.getWidthPx(), paint);
            if (config.isShowTop() && parent.getChildAdapterPosition(child) == 0) {
                int top = child.getTop() + Math.round(child.getTranslationY());
                // This line fills the space getItemOffsets left above item 0.
                canvas.drawRect(left, top - config.getWidthPx(), right, top, paint);
            }
        }
    }

    /** Horizontal list: an upright line after every item, and before the first one with a top line. */
    private void drawVerticalLines(@NonNull Canvas canvas, @NonNull RecyclerView parent) {
        int top = parent.getPaddingTop() + config.getInsetPx() + config.getStartOffsetPx();
        int bottom = parent.getHeight() - parent.getPaddingBottom() - config.getEndMargin();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // This is the vertical case with x for y: the line starts at the row's right edge, in
            // the space reserved after it.
            int right = child.getRight() + Math.round(child.getTranslationX());
            canvas.drawRect(right, top, right + config.getWidthPx(), bottom, paint);
            if (config.isShowTop() && parent.getChildAdapterPosition(child) == 0) {
                int left = child.getLeft() + Math.round(child.getTranslationX());
                canvas.drawRect(left - config.getWidthPx(), top, left, bottom, paint);
            }
        }
    }

    /** The single divider before the item at {@link #index}, when that item is shown. */
    private void drawBeforeIndex(@NonNull Canvas canvas, @NonNull RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) != index) {
                continue;
            }
            if (isHorizontal()) {
                int left = child.getLeft() + Math.round(child.getTranslationX());
                // The line ends at the item's leading edge, inside the gap reserved before it.
                canvas.drawRect(left - config.getWidthPx(), parent.getPaddingTop() + config.getInsetPx() + config.getStartOffsetPx(),
                        left, parent.getHeight() - parent.getPaddingBottom() - config.getEndMargin(), paint);
            } else {
                int top = child.getTop() + Math.round(child.getTranslationY());
                canvas.drawRect(parent.getPaddingLeft() + config.getInsetPx() + config.getStartOffsetPx(), top - config.getWidthPx(),
                        parent.getWidth() - parent.getPaddingRight() - config.getEndMargin(), top, paint);
            }
        }
    }
}
