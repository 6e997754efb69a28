package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.showcase.R;
import com.zendelix.framework.util.DisplayUtils;
import androidx.core.content.ContextCompat;

/**
 * A {@link LinearLayout} that displays menu items vertically.
 * <p>
 * Items can optionally be checkable, in which case the checked item is highlighted.
 */
public class MenuLayout extends LinearLayout implements View.OnClickListener {

    private Menu menu;
    private boolean checkable;
    private NavigationView.OnNavigationItemSelectedListener listener;

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateMenu(context, attrs);
    }

    /**
     * Inflate a menu from xml resources specified in {@code attrs}.
     *
     * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   the attributes of the XML tag that is inflating the view.
     */
    private void inflateMenu(Context context,
        AttributeSet attrs) {

        if (attrs != null) {
            // Extract layout specific properties from the AttributeSet.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.checkable, R.attr.menu});

            // Indices 0 and 1 follow the order of the attribute array above, so that order must
            // not change.
            int defaultMenu = typedArray.getResourceId(1, 0);
            checkable = typedArray.getBoolean(0, false);
            typedArray.recycle();

            // If a menu is set in the attributes, then create the menu (and child views).
            if (defaultMenu != 0) {
                menu = new SpeedDialMenuBuilder(context).setMenuResId(defaultMenu).build();
                TypedValue typedValue = new TypedValue();
                context.getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    TextView view = new TextView(context);

                    // The view id equals the item id, which is how findMenuItem maps a clicked
                    // view back to its item. Items with duplicate ids resolve to whichever item
                    // findItem returns.
                    view.setId(menuItem.getItemId());

                    // The ripple drawable is resolved against the light theme, so it matches the
                    // fixed light background and black text.
                    view.setForeground(ContextCompat.getDrawable(
                        new ContextThemeWrapper(context, com.zendelix.showcase.R.style.AppThemeLight),
                        typedValue.resourceId));
                    view.setTextColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black));
                    view.setBackgroundResource(android.R.color.background_light);

                    view.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 32.0F));
                    final int edgeSize = DisplayUtils.dpToPx(context, 16.0F);
                    view.setPaddingRelative(edgeSize, edgeSize, edgeSize, edgeSize);
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    Typeface typeFace = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    if (typeFace != null) {
                        view.setTypeface(typeFace, Typeface.NORMAL);
                    }

                    Drawable icon = menuItem.getIcon();
                    if (icon != null) {
                        view.setCompoundDrawablesRelative(icon, null, null, null);
                    }

                    view.setOnClickListener(this);

                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    addView(view, layoutParams);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateItemViews();
    }

    /**
     * Overridden so that any invalidate() also refreshes title, icon, checked background and
     * visibility from the current menu state.
     */
    @Override
    public void invalidate() {
        updateItemViews();
        super.invalidate();
    }

    /**
     * Every child must be a TextView, because any other child view fails the cast. Items that are
     * hidden or disabled become GONE. The checked item gets the shadow background.
     */
    private void updateItemViews() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView view = (TextView) getChildAt(i);
            if (view != null) {
                MenuItem menuItem = findMenuItem(view);
                if (menuItem != null && menuItem.isVisible() && menuItem.isEnabled()) {
                    if (menuItem.isChecked()) {
                        view.setBackgroundResource(com.zendelix.showcase.R.color.oa_transparent_shadow);
                    } else {
                        view.setBackgroundResource(android.R.color.background_light);
                    }
                    view.setVisibility(VISIBLE);
                    view.setText(menuItem.getTitle());

                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(menuItem.getIcon(), null, null, null);
                    view.invalidate();
                } else {
                    view.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Returns the Menu of the MenuLayout.
     *
     * @return The menu of the MenuLayout.
     */
    public Menu getMenu() {
        return menu;
    }

    /**
     * Sets the listener to respond to the {@link MenuItem} selected events.
     *
     * @param listener The listener or {@code null} to clear the current one.
     */
    public void setOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Clicks are ignored entirely while no listener is set, so the checked state does not change
     * either.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            setSelectedItem(findMenuItem(v));
        }
    }

    /**
     * Sets the selected menu item by id.
     *
     * @param itemId The menu item ID of the item to be checked.
     */
    public void setSelectedItemId(int itemId) {
        setSelectedItem(menu != null ? menu.findItem(itemId) : null);
    }

    /**
     * Sets the selected menu item.
     * <p>
     * If applicable, additionally sets the item's checked state and calls the listener specified in
     * {@link #setOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener)}.
     *
     * @param item The menu item to be selected.
     */
    public void setSelectedItem(MenuItem item) {
        // An unknown id from setSelectedItemId arrives here as null and is ignored.
        if (item == null) {
            return;
        }

        // Set checked state
        if (checkable && menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem childItem = menu.getItem(i);
                if (childItem != null) {
                    childItem.setChecked(childItem.getItemId() == item.getItemId());
                }
            }

            updateItemViews();
        }

        // Call listener
        if (listener != null) {
            listener.onNavigationItemSelected(item);
        }
    }

    private MenuItem findMenuItem(View v) {
        return menu != null ? menu.findItem(v.getId()) : null;
    }
}
