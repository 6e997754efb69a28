/*
 * A preference whose row layout holds a Button that shows the preference title and forwards clicks
 * to a listener set from outside. The preference itself is the button's click listener, so a
 * listener set or replaced after binding still receives later clicks. While no listener is set,
 * clicks do nothing.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zendelix.showcase.R;

public class ButtonPreference extends Preference implements View.OnClickListener {

    private View.OnClickListener clickListener;

    public ButtonPreference(Context context,
                            AttributeSet attrs,
                            int defStyleAttr,
                            int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonPreference(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonPreference(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);

        Button b = (Button) preferenceViewHolder.itemView.findViewById(R.id.preference_button);
        // A row layout without a preference_button leaves the row bound as a plain preference,
        // with no title on a button and no click handling.
        if (b != null) {
            b.setText(getTitle());
            // Binding this preference rather than the stored listener lets setClickListener change
            // the target without binding the row again.
            b.setOnClickListener(this);
        }
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // A null listener turns the click into a no-op instead of throwing.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
