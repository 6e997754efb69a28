package com.zendelix.framework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

/**
 * Holds a view hierarchy and looks views up in it.
 */
public class ViewBinder {

    private final View root;

    /**
     * Binds an existing hierarchy.
     */
    public ViewBinder(View root) {
        this.root = root;
    }

    /**
     * Inflates the layout with the container's layout params but without attaching it (the
     * fragment or adapter adds the root itself).
     */
    public static ViewBinder inflate(@LayoutRes int layoutRes, LayoutInflater inflater, @Nullable ViewGroup container) {
        // The container supplies layout params for the root's layout attributes; with a null
        // container those attributes are not applied.
        return new ViewBinder(inflater.inflate(layoutRes, container, false));
    }

    /**
     * Inflates the layout into the parent, as compound views do with their own content; with a
     * null parent the layout's root is the root. With a parent, the parent is the root.
     */
    public static ViewBinder inflate(@LayoutRes int layoutRes, Context context, @Nullable ViewGroup parent) {
        return new ViewBinder(LayoutInflater.from(context).inflate(layoutRes, parent, parent != null));
    }

    /**
     * The view with the id in the hierarchy (the root included), null if there is none.
     */
    public <T extends View> T findView(@IdRes int id) {
        // Null when absent; the cast to T is unchecked, so a wrong type fails where the caller
        // assigns it.
        return root.findViewById(id);
    }

    public View getRoot() {
        return root;
    }
}
