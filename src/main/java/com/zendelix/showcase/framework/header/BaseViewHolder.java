/*
 * Base for list rows. The public constructor inflates the row layout and wraps the inflated root
 * in a ViewBinder, whose root becomes the holder's item view. Subclasses fill the row in bind and
 * show selection in bindSelection, while getContext and getString read from that item view.
 */
package com.zendelix.showcase.framework.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.sdk.GlideRequests;

/**
 * A list row inflated from its layout, which binds an item of type T and shows whether it is
 * selected.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    private final ViewBinder viewFinder;

    private GlideRequests imageLoader;

    protected BaseViewHolder(@LayoutRes int layoutRes, Context context, GlideRequests imageLoader, @Nullable ViewGroup parent) {
        // Passing false means the row is only measured against parent's layout params and not
        // added to it, because RecyclerView attaches rows itself.
        this(new ViewBinder(LayoutInflater.from(context).inflate(layoutRes, parent, false)));
        // Assigned after the chained constructor returns, because that constructor takes only the
        // binder.
        this.imageLoader = imageLoader;
    }

    private BaseViewHolder(ViewBinder viewFinder) {
        super(viewFinder.getRoot());
        this.viewFinder = viewFinder;
    }

    public ViewBinder getViewFinder() {
        return viewFinder;
    }

    public GlideRequests getImageLoader() {
        return imageLoader;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    public abstract void bind(T item);

    public abstract void bindSelection(T item, boolean isSelected);
}
