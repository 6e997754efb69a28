/*
 * Construction inflates the layout into this row, finds both buttons and sets their labels once;
 * callers get clicks only through the two setters, which hand each listener straight to its
 * button.
 */
package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zendelix.showcase.R;

/**
 * The button row at the bottom of a dialog: a negative and a positive button at the end side.
 * Their labels come from the layout ({@code dialogPositiveText}, {@code dialogNegativeText}),
 * "OK" and "Cancel" by default.
 */
public class DialogButtonBar extends LinearLayout {

    private final Button positiveButton;
    private final Button negativeButton;

    public DialogButtonBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Attached to this view, so the buttons become its children and the lookups below find
        // them; the layout must hold both ids, as the buttons are used without a null check.
        LayoutInflater.from(context).inflate(R.layout.view_dialog_button_bar, this, true);
        positiveButton = findViewById(R.id.dialog_button_bar_positive);
        negativeButton = findViewById(R.id.dialog_button_bar_negative);

        CharSequence positive = null;
        CharSequence negative = null;
        // attrs is null when the bar is built in code, leaving both labels null so the platform
        // defaults apply.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogButtonBar);
            try {
                positive = a.getText(R.styleable.DialogButtonBar_dialogPositiveText);
                negative = a.getText(R.styleable.DialogButtonBar_dialogNegativeText);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading a label
                // throws.
                a.recycle();
            }
        }
        positiveButton.setText(positive != null ? positive : context.getText(android.R.string.ok));
        negativeButton.setText(negative != null ? negative : context.getText(android.R.string.cancel));
    }

    /**
     * A null listener clears the one set before.
     */
    public void setPositiveButtonClickListener(@Nullable OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonClickListener(@Nullable OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }
}
