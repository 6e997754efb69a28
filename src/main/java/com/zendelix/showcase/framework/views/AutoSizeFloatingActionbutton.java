package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that takes its size from the screen: the mini size on small screens,
 * the normal size otherwise.
 */
public class AutoSizeFloatingActionbutton extends FloatingActionButton {

    public AutoSizeFloatingActionbutton(Context context) {
        this(context, null);
    }

    public AutoSizeFloatingActionbutton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SIZE_AUTO is set after super so it overrides any fab size given in the layout
        // attributes.
        setSize(SIZE_AUTO);
    }
}
