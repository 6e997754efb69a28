/*
 * Measures each attached page with unlimited height at the pager's inner width. The tallest page
 * plus vertical padding becomes an exact height spec for ViewPager's own measure. When the parent
 * already fixes the height, that spec passes through unchanged.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose height, unless fixed by its parent, is that of its tallest page (plus
 * vertical padding).
 */
public class HeightWrapViewPager extends ViewPager {

    public HeightWrapViewPager(Context context) {
        super(context);
    }

    public HeightWrapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // Pages are as wide as the pager minus its horizontal padding.
            int pageWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // The parent's width mode is kept, and the max clamps to 0 when padding exceeds the
            // width so the spec never gets a negative size.
            int pageWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(pageWidth, 0), MeasureSpec.getMode(widthMeasureSpec));

            int tallest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // UNSPECIFIED lets each page report its natural height. Only pages currently
                // attached as children count, so the result can change as pages are added.
                child.measure(pageWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }

            int height = tallest + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the height is capped, e.g. a tallest page of 500 plus 8 top and 8
                // bottom padding gives 516, which is limited to 400 when the parent allows 400.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // Made EXACTLY so the measure below takes this height as given.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
