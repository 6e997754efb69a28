/*
 * Reserves a strip of height pixels below each row and paints a line in it. getItemOffsets pushes
 * the next row down so it never covers the line. onDraw paints the line between the list's left
 * and right padding, then paints over its start in the accent colour.
 */
package com.zendelix.showcase.framework.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.util.DisplayUtils;

/**
 * A one-dp divider line of the divider colour below every row of a vertical list, and a short
 * accent mark of the accent colour at the line's start.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint accentPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final int height;
    private final int accentWidth;

    public DividerItemDecoration(Context context, @ColorRes int accentColor, @ColorRes int dividerColor) {
        accentPaint.setColor(ContextCompat.getColor(context, accentColor));
        dividerPaint.setColor(ContextCompat.getColor(context, dividerColor));
        // The max keeps the strip at least 1 px even if the conversion yields 0, so offsets and
        // drawn lines never vanish.
        height = Math.max(1, DisplayUtils.dpToPx(context, 1f));
        accentWidth = DisplayUtils.dpToPx(context, 24f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int top = child.getBottom();
            canvas.drawRect(left, top, right, top + height, dividerPaint);
            // This is drawn after the divider so the accent covers its start. The min stops the
            // accent at the right edge, e.g. with left 0, right 20 and an accent width of 36, the
            // accent ends at 20.
            canvas.drawRect(left, top, Math.min(right, left + accentWidth), top + height, accentPaint);
        }
    }
}
