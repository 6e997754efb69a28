/*
 * Wraps one inflated row layout with a checkbox, a title and a subtitle, and exposes setters that
 * forward straight to those child views. The region id is only stored here, so a caller can read
 * it back from the row later, for example when the checkbox changes.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.framework.views.ViewBinder;

import com.zendelix.showcase.R;

/**
 * The view which represents a place from the list of all locations which can be defined as favorite.
 */
public class FavoritePlaceView extends LinearLayout {
    /**
     * Never shown on screen; it is kept only so it can be returned by getRegionId.
     */
    private String regionId;
    private CheckBox checkbox;
    private TextView title;
    private TextView subtitle;


    /**
     * Only a code-only constructor exists, so the row is built from code and inflated at once by
     * init.
     */
    public FavoritePlaceView(Context context) {
        super(context);
        init(context);
    }


    public String getRegionId() {
        return regionId;
    }


    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }


    /**
     * Sets the checked state directly; no listener is attached in this class.
     */
    public void setCheckbox(boolean selected) {
        this.checkbox.setChecked(selected);
    }


    public void setTitle(CharSequence text) {
        this.title.setText(text);
    }


    public void setSubtitle(CharSequence text) {
        this.subtitle.setText(text);
    }


    /**
     * Inflates the row layout into this view and caches the three children that the setters use;
     * it must run before any setter, which the constructor ensures.
     */
    private void init(Context context) {
        ViewBinder viewBinder = ViewBinder.inflate(R.layout.view_favorite_place, context, this);
        checkbox = (CheckBox) viewBinder.findView(R.id.checkbox);
        title = (TextView) viewBinder.findView(R.id.title);
        subtitle = (TextView) viewBinder.findView(R.id.subtitle);
    }

}
