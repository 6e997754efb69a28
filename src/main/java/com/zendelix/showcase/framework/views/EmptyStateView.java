package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.R;

/**
 * A card-like note over the map when a search has no results: a message and an optional action
 * button (e.g. "show all languages"), both set by the caller.
 */
public class EmptyStateView extends LinearLayout {

    private final TextView text;
    private final Button action;

    public EmptyStateView(Context context) {
        this(context, null);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white));
        // 16 dp in px, rounded; for example, density 2.5 gives 40 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(context, R.color.oa_black));
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        action = new Button(context);
        // The action stays hidden until a caller sets it up through getAction(); hide() returns it
        // to this state.
        action.setVisibility(View.GONE);
        addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getText() {
        return text;
    }

    public TextView getAction() {
        return action;
    }

    /** Whether a message is set. */
    public boolean isShowingContent() {
        // Only the message counts, so a visible action with an empty message reports false.
        return text.getText().length() > 0;
    }

    /** Clears the message and hides the action. */
    public void hide() {
        text.setText(null);
        action.setVisibility(View.GONE);
        // The listener is dropped too, so the hidden button holds no reference to the caller's
        // handler.
        action.setOnClickListener(null);
    }
}
