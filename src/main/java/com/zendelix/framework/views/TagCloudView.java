/*
 * Arranges children in wrapped rows, with onMeasure and onLayout applying the same wrapping rule
 * so that they agree. Both passes skip GONE children, count margins as part of each child's width
 * and height, put the spacing between children in a row and between rows, and start a new row
 * before a child that would overflow unless it is first in its row. onMeasure reports the widest
 * row and the summed row heights plus padding. onLayout recomputes the rows from the width it is
 * given and mirrors positions in right-to-left layouts.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Lays its children out like words in a text: side by side in rows, starting a new row when the
 * next child does not fit (right to left in right-to-left layouts), with a small gap between
 * children and rows. Children's margins are kept.
 */
public class TagCloudView extends ViewGroup {

    private final int spacing;

    public TagCloudView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; at density 2.0 this gives 16 px.
        spacing = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, every child fits on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            // A child that is first in its row never wraps, so a child wider than maxWidth gets a
            // row of its own. Example: with maxWidth 100, spacing 16 and a row already 60 wide, a
            // 30-wide child needs 60+16+30=106, which exceeds 100, so it starts a new row.
            if (rowWidth > 0 && rowWidth + spacing + childWidth > maxWidth) {
                height += rowHeight + spacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? spacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            usedWidth = Math.max(usedWidth, rowWidth);
        }
        // The last row's height is added after the loop; with no visible children the height stays
        // 0.
        height += rowHeight;

        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // Rows are worked out again from the width actually laid out, so they match the measured
        // rows when that width equals the measured one.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            if (x > 0 && x + spacing + childWidth > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            if (x > 0) {
                x += spacing;
            }
            // In right-to-left layouts x counts from the right padding edge. Example: width 300,
            // right padding 10, x 0, childWidth 50 and left margin 5 give left = 300-10-0-50+5 =
            // 245.
            int left = rtl
                    ? r - l - getPaddingRight() - x - childWidth + params.leftMargin
                    : getPaddingLeft() + x + params.leftMargin;
            int top = y + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Both passes cast the children's params to MarginLayoutParams, so other params are
        // replaced.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are copied from MarginLayoutParams; other params keep only their width and
        // height, with zero margins.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
