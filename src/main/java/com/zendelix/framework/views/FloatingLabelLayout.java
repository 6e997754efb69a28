package com.zendelix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A text field whose hint floats above the text once there is text, with the field's text as a
 * plain value.
 */
public class FloatingLabelLayout extends TextInputLayout {

    public FloatingLabelLayout(Context context) {
        super(context);
    }

    public FloatingLabelLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingLabelLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The field's text, empty without a field.
     */
    public String getTextValue() {
        // getEditText is null until an EditText child has been added.
        EditText editText = getEditText();
        return editText == null || editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * Sets the field's text (null empties it) and puts the cursor at its end.
     */
    public void setTextValue(@Nullable String text) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setText(text);
            // The cursor goes to the end of the new text (0 after null), so typing appends.
            editText.setSelection(editText.length());
        }
    }
}
