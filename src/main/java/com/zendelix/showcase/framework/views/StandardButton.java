package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;
import com.zendelix.showcase.R;

/**
 * The app's standard action button (a Material button in the theme's colours), in layouts (e.g. the
 * shared {@code standard_action_button} layout) and made in code.
 */
public class StandardButton extends MaterialButton {

    public StandardButton(Context context) {
        this(context, null);
    }

    public StandardButton(Context context, AttributeSet attrs) {
        // Passing the Material button style attribute keeps the theme's styling for buttons made
        // in code, where no attributes are given.
        this(context, attrs, com.google.android.material.R.attr.materialButtonStyle);
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set after super, so these win over whatever the style or layout says about caps and
        // minimum height.
        setAllCaps(false);
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.framework_button_min_height));
    }
}
