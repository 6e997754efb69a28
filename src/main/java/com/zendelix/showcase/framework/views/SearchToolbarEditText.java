package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field of {@link SearchToolbar}: an edit text that hands key events to a listener before the
 * input method sees them (e.g. back while the keyboard is shown).
 */
public class SearchToolbarEditText extends AppCompatEditText {

    public interface OnKeyPreImeListener {
        /**
         * @return true when the event was handled and must not go further
         */
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private OnKeyPreImeListener onKeyPreImeListener;

    public SearchToolbarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        this.onKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener sees the key before the input method. Only a true result skips the default
        // handling, so without a listener the field acts as a plain edit text.
        if (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
