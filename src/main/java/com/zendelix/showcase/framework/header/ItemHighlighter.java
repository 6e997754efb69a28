/*
 * Paints a translucent fill over the full bounds of the visible row whose adapter position equals
 * highlightedIndex. Callers set the index and the enabled flag, and the setters only store the
 * value, so the change shows on the list's next draw.
 */
package com.zendelix.showcase.framework.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.R;

/**
 * Draws a tinted background behind the row at the highlighted adapter position (-1: none) while
 * highlighting is enabled, e.g. the list entry of the object selected on the map.
 */
public class ItemHighlighter extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private int highlightedIndex = -1;
    private boolean enabled = true;

    public ItemHighlighter(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.customer_colors__group_b));
        // Called after setColor, so 48 of 255 replaces the colour's own alpha and row content
        // stays visible through the fill.
        paint.setAlpha(48);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setHighlightedIndex(int highlightedIndex) {
        this.highlightedIndex = highlightedIndex;
    }

    public int getHighlightedIndex() {
        return highlightedIndex;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!enabled || highlightedIndex < 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // This compares adapter positions, not child indexes, because visible children shift
            // while scrolling. A highlighted row that is off screen matches no child and draws
            // nothing.
            if (parent.getChildAdapterPosition(child) == highlightedIndex) {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), paint);
            }
        }
    }
}
