/*
 * Shows a row of six circles beside a text label, tinting the first N circles with an active color
 * and the rest gray to display a classification from 0 to 6. By default it only displays a value
 * set through setClassification. Setting a listener switches it to an interactive mode, where
 * tapping a circle selects that value, notifies the listener and re-tints the row. The two modes
 * also swap the width weights of the label and the circle group.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.zendelix.framework.util.DisplayUtils;

import com.zendelix.showcase.R;

public class ClassificationView extends LinearLayout {

    /**
     * Receives the new value after a tap in interactive mode; the value is 0 when the selected
     * circle was tapped again.
     */
    public interface OnClassificationChangedListener {

        void onClassificationChanged(int size);

    }

    private ImageView[] circles;

    /**
     * Last accepted value from 0 to 6; circles whose 1-based position is at or below it use the
     * active color.
     */
    private int classification = 0;

    @ColorRes
    private int activeColor;

    private LinearLayout circleGroup;
    private TextView label;

    private boolean interactive = false;
    /**
     * Value chosen by taps, tracked apart from classification; it starts at -1 and
     * setClassification never changes it.
     */
    private int selectedIndex = -1;

    private OnClassificationChangedListener listener;

    public ClassificationView(Context context) {
        super(context);
        init(context, null);
    }

    public ClassificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_classification, this);

        circles = new ImageView[]{
                (ImageView) findViewById(R.id.circle_one),
                (ImageView) findViewById(R.id.circle_two),
                (ImageView) findViewById(R.id.circle_three),
                (ImageView) findViewById(R.id.circle_four),
                (ImageView) findViewById(R.id.circle_five),
                (ImageView) findViewById(R.id.circle_six)};
        activeColor = com.zendelix.showcase.R.color.customer_colors__group_b;
        circleGroup = (LinearLayout) findViewById(R.id.classification_view_circle_group);
        label = (TextView) findViewById(R.id.classification_view_text_label);
        // Non-interactive weights give the label 0.7 of the width and the circles 0.3; both widths
        // are zero so that the weights alone decide the split.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
        circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));

        // Reads only the standard android:text attribute, which is used for the label.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});

        CharSequence text = a.getText(0);
        if (text != null) {
            label.setText(text.toString());
        }

        a.recycle();
    }

    public void setActiveColor(@ColorRes int colorId) {
        activeColor = colorId;
    }

    public void setClassification(int classification) {
        // Out-of-range values hide every circle and keep the previous classification, so later
        // tinting still uses the old value.
        if (classification < 0 || classification > 6) {
            // Out of range: hide all circles
            for (ImageView circle : circles) {
                circle.setVisibility(View.GONE);
            }
            return;
        }

        this.classification = classification;

        int index = 0;

        // For classification 3, positions 1 to 3 get the active color and 4 to 6 the gray one; for
        // 0, all six are gray.
        for (int i = 0; i < circles.length; i++) {
            circles[i].setVisibility(View.VISIBLE);
            circles[i].setColorFilter(colorFor(++index), PorterDuff.Mode.MULTIPLY);
        }
    }

    private int colorFor(int index) {
        // Resolves the color resource again on every call.
        return ContextCompat.getColor(getContext(), index <= classification ? activeColor : R.color.oa_gray_e7);
    }

    public void setTextLabel(String label) {
        this.label.setText(label);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;

        if (interactive) {
            // Interactive mode flips the weights so that the circles get 0.7 of the width and the
            // label 0.3.
            LinearLayout.LayoutParams circlesParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
            circleGroup.setLayoutParams(circlesParams);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
            label.setLayoutParams(labelParams);

            int padding = DisplayUtils.dpToPx(getContext(), 14.0f);
            // Resets the active color in both modes, replacing any color given earlier through
            // setActiveColor.
            setActiveColor(com.zendelix.showcase.R.color.customer_colors__group_b);

            for (int i = 0; i < circles.length; i++) {
                final int next = i + 1;

                circles[i].setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the currently selected circle resets the value to 0, and any
                        // other tap selects that circle's 1-based position. Because selectedIndex
                        // ignores setClassification, tapping circle 3 after setClassification(3)
                        // selects 3 instead of clearing it.
                        selectedIndex = selectedIndex == next ? 0 : next;

                        if (listener != null) {
                            // The listener receives the new value before the circles are
                            // re-tinted.
                            listener.onClassificationChanged(selectedIndex);
                        }

                        setClassification(selectedIndex);
                    }

                });

                // Enlarges the touch area
                circles[i].setPadding(0, padding, 0, padding);
                circles[i].setColorFilter(colorFor(next), PorterDuff.Mode.MULTIPLY);
            }
            return;
        }

        // set label layout back
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
        circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
        setActiveColor(com.zendelix.showcase.R.color.customer_colors__group_b);

        for (int i = 0; i < circles.length; i++) {
            circles[i].setOnClickListener(null);
            circles[i].setColorFilter(colorFor(i + 1), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setListener(OnClassificationChangedListener listener) {
        // A non-null listener enables interaction and null disables it.
        setInteractive(listener != null);
        this.listener = listener;
    }

}
