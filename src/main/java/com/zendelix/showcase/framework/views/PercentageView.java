package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.AppResources;

import com.zendelix.showcase.R;

/**
 * Custom view that displays an horizontal bar in two distinct colors, setting up the percentage of the first color.
 */
public class PercentageView extends LinearLayout {

    /**
     * Without attributes the bar starts at 0% and both parts use the default color resources.
     */
    public PercentageView(Context context) {
        super(context);
        init(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Initializes the view with the initial percentage, color of the first part and color of second part.
     *
     * @param context  the context
     * @param attrs    the attribute set containing the percentage, first color and second color
     *                 styleable attributes, may be null
     */
    private void init(Context context, AttributeSet attrs) {

        float percentage = 0;
        int colorOne = 0;
        int colorTwo = 0;

        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.PercentageView);
            // index 2: percentage, index 0: first color, index 1: second color
            percentage = Math.min(typedArray.getInt(2, 0), 100) / 100F;

            colorOne = typedArray.getColor(0, 0);
            colorTwo = typedArray.getColor(1, 0);
            typedArray.recycle();
        }

        // With a weight sum of 1, the two child weights are fractions of the width. For example,
        // 40 gives 0.4 to the first part and 0.6 to the second.
        setWeightSum(1);

        View first = new View(context);
        final LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0,
                                                                                    LinearLayout.LayoutParams.MATCH_PARENT, percentage);
        // A color of 0 counts as unset, so a fully transparent color from the attributes is
        // replaced by the default.
        if (0 != colorOne) {
            first.setBackgroundColor(colorOne);
        } else {
            first.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_one));
        }

        View second = new View(context);
        final LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0,
                                                                                     LinearLayout.LayoutParams.MATCH_PARENT, 1 - percentage);
        if (0 != colorTwo) {
            second.setBackgroundColor(colorTwo);
        } else {
            second.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_two));
        }

        // The first part must be child 0 and the second part child 1. setPercentage and the color
        // setters look them up by these indices.
        addView(first, firstParams);
        addView(second, secondParams);
    }

    /**
     * Values above 100 are capped at 100, which fills the whole bar with the first color.
     */
    public void setPercentage(int percentage) {
        final float toPercent = Math.min(percentage, 100) / 100F;

        final View firstView = getChildAt(0);
        final View secondView = getChildAt(1);

        final LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstView.getLayoutParams();
        final LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondView.getLayoutParams();

        firstParams.weight = toPercent;
        secondParams.weight = 1 - toPercent;

        firstView.setLayoutParams(firstParams);
        secondView.setLayoutParams(secondParams);
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setColorOne(int colorId) {
        getChildAt(0).setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
    }

    public void setColorTwo(int colorId) {
        getChildAt(1).setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
    }

}
