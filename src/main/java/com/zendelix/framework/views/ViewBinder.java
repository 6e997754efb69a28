package com.zendelix.framework.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/**
 * Holds an inflated view hierarchy and looks views up in it.
 */
public class ViewBinder {

    private final View root;

    private ViewBinder(View root) {
        this.root = root;
    }

    /**
     * Inflates the layout with the container's layout params but without attaching it.
     */
    public static ViewBinder inflate(@LayoutRes int layoutRes, LayoutInflater inflater, @Nullable ViewGroup container) {
        return new ViewBinder(inflater.inflate(layoutRes, container, false));
    }

    public <T extends View> T findViewById(@IdRes int id) {
        return root.findViewById(id);
    }

    public View getRoot() {
        return root;
    }
}
