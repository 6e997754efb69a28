package com.zendelix.showcase.framework.header;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.framework.DividerConfig;

/**
 * Item decoration of a vertical list: a line of the configured width and color below every item (and above
 * the first one when the config shows a top line), inset from the start by the config's inset and start
 * offset and from the end by its end margin.
 */
public class ScrollRequest extends RecyclerView.ItemDecoration {

    private final DividerConfig config;
    private final Paint paint = new Paint();

    public ScrollRequest(DividerConfig config) {
        this.config = config;
        paint.setColor(config.getColor());
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, config.isShowTop() && position == 0 ? config.getWidthPx() : 0, 0, config.getWidthPx());
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + config.getInsetPx() + config.getStartOffsetPx();
        int right = parent.getWidth() - parent.getPaddingRight() - config.getEndMargin();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            canvas.drawRect(left, bottom, right, bottom + config.getWidthPx(), paint);
            if (config.isShowTop() && parent.getChildAdapterPosition(child) == 0) {
                int top = child.getTop() + Math.round(child.getTranslationY());
                canvas.drawRect(left, top - config.getWidthPx(), right, top, paint);
            }
        }
    }
}
